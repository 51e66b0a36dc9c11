// Stand-in for the platform's code-rule segment kinds: the two field-valued kinds the callers test for, each with its type text.
package kd.bos.coderule.api.enums;

public enum CodeRuleEntryTypeEnum {
    TYPE_DATE_FIELD("datefield"),
    TYPE_ITEM_FIELD("itemfield");

    private final String typeStr;

    CodeRuleEntryTypeEnum(String typeStr) {
        this.typeStr = typeStr;
    }

    public String getTypeStr() {
        return typeStr;
    }
}
