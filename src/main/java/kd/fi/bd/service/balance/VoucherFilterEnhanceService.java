/*
 * Normalizes raw voucher filters and runs a chain of enhancers over them. enhancFilters first
 * recombines and de-duplicates the array, then passes the list to each enhancer in the order the
 * Builder added them.
 */
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 参数处理与上下文
 *
 */
public class VoucherFilterEnhanceService {

    private final List<IVoucherFilterEnhancer> enhancers;

    public VoucherFilterEnhanceService(List<IVoucherFilterEnhancer> enhancers) {
        this.enhancers = enhancers;
    }

    public VoucherEnhancedFilters enhancFilters(QFilter[] filters) {
        List<QFilter> recombineFilters = distinctRecombine(filters);
        return enhance(recombineFilters);
    }

    public List<QFilter> distinctRecombine(QFilter[] originalFilters) {
        // Keyed by each filter's string form, so textually equal filters collapse to one; a later
        // duplicate replaces the stored filter but keeps the first one's position.
        Map<String, QFilter> distinctBuffer = new LinkedHashMap<>(originalFilters.length);
        for (QFilter originalFilter : originalFilters) {
            // Null entries in the array are skipped.
            if (originalFilter == null) {
                continue;
            }
            // 需要把原始的过滤条件干掉，只应用新的的
            QFilter[] recombine = originalFilter.recombine();
            for (QFilter filter : recombine) {
                distinctBuffer.put(filter.toString(), filter);
            }
        }
        // Returns a fresh mutable list, since the enhancers add filters to it and remove them.
        return new LinkedList<>(distinctBuffer.values());
    }

    public VoucherEnhancedFilters enhance(List<QFilter> filters) {
        VoucherEnhancedFilters enhancedFilters = new VoucherEnhancedFilters();
        enhancedFilters.setFilters(filters);
        // Order matters: in the common chain, org and book type filters are rewritten before the
        // booked-date ones.
        enhancers.forEach(x->x.enhance(enhancedFilters));
        return enhancedFilters;
    }

    public static class Builder {

        public static Builder commonBuilder() {
            return new Builder()
                    .addEnhancer(new BookFilterEnhancer())
                    .addEnhancer(new BookDateFilterEnhancer());
        }

        private final List<IVoucherFilterEnhancer> enhancers = new ArrayList<>(10);

        public Builder addEnhancer(IVoucherFilterEnhancer enhancer) {
            this.enhancers.add(enhancer);
            return this;
        }

        public VoucherFilterEnhanceService build() {
            return new VoucherFilterEnhanceService(this.enhancers);
        }
    }


}
