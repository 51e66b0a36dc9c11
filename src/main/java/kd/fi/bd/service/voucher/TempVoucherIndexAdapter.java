/*
 * Answers voucher queries that ask for saved, not yet submitted vouchers from the temp-voucher
 * index (t_gl_tempvoucher_index: one row per voucher, org, period and account), which holds
 * exactly those vouchers. The voucher filters on org, period, account and voucher id that are
 * plain "=" or "in" conditions narrow the index rows; all other filters are left to the voucher
 * query itself, so the ids found may be more than the query keeps but never fewer.
 */
package kd.fi.bd.service.voucher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.filter.QFilterBuilder;

public class TempVoucherIndexAdapter {

    private static final DBRoute ROUTE_FI = DBRoute.of("fi");

    /**
     * Voucher filter property (lower case) -> index column.
     */
    private static final Map<String, String> FILTER_COLUMNS = new LinkedHashMap<>(8);

    static {
        FILTER_COLUMNS.put("id", "fvoucherid");
        FILTER_COLUMNS.put("org", "forgid");
        FILTER_COLUMNS.put("org.id", "forgid");
        FILTER_COLUMNS.put("period", "fperiodid");
        FILTER_COLUMNS.put("period.id", "fperiodid");
        FILTER_COLUMNS.put("entries.account", "faccountid");
        FILTER_COLUMNS.put("entries.account.id", "faccountid");
    }

    private TempVoucherIndexAdapter() {
    }

    /**
     * The ids of the indexed vouchers that meet the voucher filters on org, period, account and
     * id; empty when there are more than threshold of them.
     */
    public static Optional<Set<Long>> tryGetTempIdsByVoucherQueryFilter(List<QFilter> filters, int threshold) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct fvoucherid from t_gl_tempvoucher_index where 1 = 1");
        if (filters != null) {
            for (QFilter filter : filters) {
                appendCondition(sql, filter);
            }
        }
        Set<Long> ids = DB.query(ROUTE_FI, sql, rs -> {
            Set<Long> found = new HashSet<>();
            while (rs.next() && found.size() <= threshold) {
                found.add(rs.getLong(1));
            }
            return found;
        });
        return ids.size() > threshold ? Optional.empty() : Optional.of(ids);
    }

    private static void appendCondition(SqlBuilder sql, QFilter filter) {
        if (filter == null || filter.getProperty() == null || !filter.getNests(false).isEmpty()) {
            return;
        }
        String column = FILTER_COLUMNS.get(filter.getProperty().toLowerCase());
        if (column == null || !("=".equals(filter.getCP()) || "in".equalsIgnoreCase(filter.getCP()))
                || filter.getValue() == null || filter.getValue() instanceof QEmptyValue) {
            return;
        }
        List<Long> values = new ArrayList<>(4);
        boolean[] allIds = {true};
        QFilterBuilder.parseContainerValues(filter.getValue(), v -> {
            try {
                values.add(Long.valueOf(v.toString().trim()));
            } catch (NumberFormatException e) {
                allIds[0] = false;
            }
        });
        // A value that is not an id cannot be matched against the index; the voucher query keeps
        // that condition anyway.
        if (allIds[0]) {
            sql.append(" and");
            sql.appendIn(column, values.toArray());
        }
    }
}
