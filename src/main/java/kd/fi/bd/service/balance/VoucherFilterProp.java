/*
 * Describes a filterable voucher property: the entity its ids come from, the property name used in
 * new filters, and the full name matched against existing ones. The four constants are the only
 * instances the shown enhancers use.
 */
package kd.fi.bd.service.balance;

/**
 * 公共过滤属性
 *
 */
public class VoucherFilterProp {
    public final static VoucherFilterProp ORG = new VoucherFilterProp("bos_org","org","org");
    public final static VoucherFilterProp BOOK_TYPE = new VoucherFilterProp("bd_accountbookstype",
            "booktype", "booktype");
    /**
     * Has no entity because booked date is only matched by name and mapped onto periods, never
     * resolved to ids itself.
     */
    public final static VoucherFilterProp BOOK_DATE = new VoucherFilterProp(null,
            "bookeddate","bookeddate");
    public final static VoucherFilterProp PERIOD = new VoucherFilterProp("bd_period","period",
            "period");

    private final String entity;
    private final String mainProp;
    private final String fullMainProp;

    public VoucherFilterProp(String entity, String mainProp, String fullMainProp) {
        this.entity = entity;
        this.mainProp = mainProp;
        this.fullMainProp = fullMainProp;
    }

    public String getEntity() {
        return entity;
    }

    public String getMainProp() {
        return mainProp;
    }

    public String getFullMainProp() {
        return fullMainProp;
    }
}
