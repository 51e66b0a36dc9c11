/*
 * Voucher bill statuses as the voucher's billstatus field holds them, and the test whether a
 * filter asks only for vouchers that are saved but not yet submitted (those the temp-voucher index
 * keeps).
 */
package kd.fi.bd.consts;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.filter.QFilterBuilder;

public class VoucherStatus {

    /**
     * Saved, not yet submitted.
     */
    public static final String SAVED = "A";

    private static final String PROP_BILL_STATUS = "billstatus";

    private VoucherStatus() {
    }

    /**
     * True for a single condition on billstatus, without nests, that "=" or "in" limits to the
     * saved status alone (billstatus = 'A', billstatus in ('A')). Any other status among the
     * values, or any other operator, gives false.
     */
    public static boolean isFilterNotSubmittedVoucher(QFilter filter) {
        if (filter == null || !PROP_BILL_STATUS.equalsIgnoreCase(filter.getProperty())
                || !filter.getNests(false).isEmpty()) {
            return false;
        }
        if (!"=".equals(filter.getCP()) && !"in".equalsIgnoreCase(filter.getCP())) {
            return false;
        }
        List<Object> values = new ArrayList<>(2);
        QFilterBuilder.parseContainerValues(filter.getValue(), values::add);
        if (values.isEmpty()) {
            return false;
        }
        for (Object value : values) {
            if (!SAVED.equals(value.toString().trim())) {
                return false;
            }
        }
        return true;
    }
}
