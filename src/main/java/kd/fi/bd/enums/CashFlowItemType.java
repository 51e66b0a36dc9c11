/*
 * The two kinds of cash-flow item: items of the cash-flow statement's main table and items of its
 * supplementary table (a voucher entry carries one of each, fmaincfitemid and fsuppcfitemid). The
 * code is what gl_cashflowitem keeps in its type property.
 */
package kd.fi.bd.enums;

public enum CashFlowItemType {

    MAIN("0"),
    SUPPLEMENT("1");

    private final String code;

    CashFlowItemType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The type of a stored code, or null for an unknown or empty code.
     */
    public static CashFlowItemType of(String code) {
        for (CashFlowItemType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
