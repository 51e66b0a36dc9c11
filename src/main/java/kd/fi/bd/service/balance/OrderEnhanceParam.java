/*
 * Carries the filters, order-by text and entry-select flag of a voucher query, and answers
 * questions about them that steer ordering decisions. The checks walk the filter array through
 * VoucherQueryUtils. They look either at property name prefixes or at plain = and in conditions on
 * org and period. Only forceEnhancers can change after construction.
 */
package kd.fi.bd.service.balance;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

public class OrderEnhanceParam {

    private final QFilter[] filters;

    private final String orderBy;

    private final boolean existsEntrySelect;

    /**
     * Null until setForceEnhancers is called; the getter returns whatever array was last set.
     */
    private VoucherOrderbyEnhancer.OrderEnhancerEnum[] forceEnhancers;

    public OrderEnhanceParam(QFilter[] filters, String orderBy, boolean existsEntrySelect) {
        this.filters = filters;
        this.orderBy = orderBy;
        this.existsEntrySelect = existsEntrySelect;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public boolean isExistsEntrySelect() {
        return existsEntrySelect;
    }

    public boolean isDefaultOrder() {
        // Exact string match only, so a variant such as "id DESC" or "id desc, entries.seq" counts
        // as not default.
        return "id desc".equals(orderBy)
                || "id desc,entries.seq".equals(orderBy);
    }

    public boolean isVoucherDefaultFilter() {
        // True when no filter lies outside entries, org, booktype, period and bookeddate; because
        // these are prefix tests, a property such as "orgx" also counts as one of them.
        return VoucherQueryUtils.getFilterMatchOrNestsAnyMatchFilterList(Arrays.asList(filters), x->
                (!x.getProperty().startsWith("entries"))
                        && (!x.getProperty().startsWith("org"))
                        && (!x.getProperty().startsWith("booktype"))
                        && (!x.getProperty().startsWith("period"))
                        && (!x.getProperty().startsWith("bookeddate"))
        ).isEmpty();
    }

    /**
     * 过滤条件存在的地方，不能是很深的地方，所以只需要看or下面的filter就行了
     */
    public boolean hasBookDateFilter() {
        List<QFilter> dtFilters = VoucherQueryUtils.getFilterMatchOrNestsAnyMatchFilterList(Arrays.asList(getFilters()),
                x -> x.getProperty().startsWith("bookeddate"));
        return !dtFilters.isEmpty();
    }

    public Set<Object> getOrgIdFromFilters() {
        // Only leaf filters using = or in on org or org.id are read; their values are flattened
        // into a set, so repeated ids appear once.
        List<QFilter> orgFilters = VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(Arrays.asList(filters)
                , x-> x.getNests(false).isEmpty()
                        && ("org".equals(x.getProperty()) || "org.id".equals(x.getProperty()))
                        && ("in".equalsIgnoreCase(x.getCP()) || "=".equalsIgnoreCase(x.getCP())));
        // Returns an empty set, not null, when there is no such filter.
        if (orgFilters.isEmpty()) {
            return Collections.emptySet();
        }
        return orgFilters.stream().flatMap(x->VoucherQueryUtils.convertFilterValue(x.getValue()).stream())
                .collect(Collectors.toSet());
    }

    public Set<Object> getPeriodIdFromFilters() {
        // Same rule as for org, applied to period and period.id.
        List<QFilter> periodFilters = VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(Arrays.asList(filters),
                x-> x.getNests(false).isEmpty() && ("period".equals(x.getProperty())
                        || "period.id".equals(x.getProperty()))
                        && ("in".equalsIgnoreCase(x.getCP()) || "=".equalsIgnoreCase(x.getCP())));
        if (periodFilters.isEmpty()) {
            return Collections.emptySet();
        }
        return periodFilters.stream().flatMap(x->VoucherQueryUtils.convertFilterValue(x.getValue()).stream())
                .collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        return "OrderEnhanceParam{" +
                "filters=" + VoucherQueryUtils.formatFilterAsString(Arrays.stream(filters)) +
                ", orderBy='" + orderBy + '\'' +
                ", existsEntrySelect=" + existsEntrySelect +
                '}';
    }

    public VoucherOrderbyEnhancer.OrderEnhancerEnum[] getForceEnhancers() {
        return forceEnhancers;
    }

    public void setForceEnhancers(VoucherOrderbyEnhancer.OrderEnhancerEnum[] forceEnhancers) {
        this.forceEnhancers = forceEnhancers;
    }

    public boolean isBillNoOrder() {
        // A null orderBy returns false instead of throwing.
        return Objects.nonNull(orderBy)
                && orderBy.startsWith("billno");
    }
}
