/*
 * Replaces every filter touching the org or the book type with one "in" filter on the matching
 * ids, once VoucherQueryUtils can resolve them to a limited id set. Each property in COMMON_PROP
 * is handled in turn against the same shared list. The ids found are also stored in the values map
 * for later use.
 */
package kd.fi.bd.service.balance;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;

/**
 * 账簿类型，业务组织的过滤条件增强
 *
 */
public class BookFilterEnhancer implements IVoucherFilterEnhancer {

    /**
     * Processed in this order: org first, then book type.
     */
    private static final VoucherFilterProp[] COMMON_PROP = new VoucherFilterProp[]{
            VoucherFilterProp.ORG, VoucherFilterProp.BOOK_TYPE
    };

    @Override
    public void enhance(VoucherEnhancedFilters enhancedFilters) {
        List<QFilter> filters = enhancedFilters.getFilters();
        for (VoucherFilterProp prop : COMMON_PROP) {
            // 查询下面的所有key
            List<QFilter> filtersOnProp =
                    VoucherQueryUtils.getFilterMatchOrNestsAnyMatchFilterList(filters,
                            x->x.getProperty().startsWith(prop.getFullMainProp() + ".") ||
                                    x.getProperty().equalsIgnoreCase(prop.getFullMainProp()));

            // 转换公共过滤条件
            if (CollectionUtils.isNotEmpty(filtersOnProp)) {
                VoucherQueryUtils.tryGetMainPropIdsIfLimitedInVoucherFilters(
                        filtersOnProp
                        , prop.getEntity()
                        , prop.getFullMainProp()).ifPresent(propIds->{
                        // The matched filters are dropped before the replacement is added, so the
                        // condition appears once; if no ids resolve, the original filters are left
                        // untouched.
                        filters.removeAll(filtersOnProp);
                        filters.add(new QFilter(prop.getMainProp(), "in", propIds));
                        enhancedFilters.getValues().put(prop, new VoucherFilterValue<>(
                                    propIds.stream().map(x->Long.valueOf(x.toString())).collect(Collectors.toList())
                        ));
                });
            }
        }
    }
}
