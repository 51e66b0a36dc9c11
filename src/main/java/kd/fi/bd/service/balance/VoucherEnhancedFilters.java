/*
 * Shared state passed through the enhancers: a mutable filter list that they rewrite, and a map of
 * the ids each one resolved per property.
 */
package kd.fi.bd.service.balance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class VoucherEnhancedFilters {
    private List<QFilter> filters;

    /**
     * Keyed by the constant VoucherFilterProp instances; a second put for the same prop replaces
     * the first.
     */
    private final Map<VoucherFilterProp, VoucherFilterValue<?>> values = new HashMap<>(8);

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public Map<VoucherFilterProp, VoucherFilterValue<?>> getValues() {
        return values;
    }
}
