/*
 * Turns bounds on the booked date into bounds on accounting periods. When these narrow down to a
 * set of period ids, it appends a period "in" filter and records those ids. Range filters on
 * bookeddate are mapped onto period begin or end dates, merged with any filters already on period,
 * and resolved through VoucherQueryUtils. The bookeddate filters themselves are never removed;
 * this enhancer only adds to the shared list.
 */
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;

/**
 * 记账日期过滤条件增强
 *
 */
public class BookDateFilterEnhancer implements IVoucherFilterEnhancer {
    @Override
    public void enhance(VoucherEnhancedFilters enhancedFilters) {
        // This is the same list object held by enhancedFilters, so adding to it changes what later
        // enhancers and the caller see.
        List<QFilter> filters = enhancedFilters.getFilters();

        // 转换记账日期关键字
        List<QFilter> bookDateFilters =
                VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(filters,
                x->x.getProperty().equalsIgnoreCase(VoucherFilterProp.BOOK_DATE.getFullMainProp())
                        && (">=".equalsIgnoreCase(x.getCP()) ||
                        ">".equalsIgnoreCase(x.getCP()) ||
                        "<=".equalsIgnoreCase(x.getCP()) ||
                        "<".equalsIgnoreCase(x.getCP())));
        List<QFilter> periodFilters = new ArrayList<>(1);


        if (CollectionUtils.isNotEmpty(bookDateFilters)) {
            periodFilters.addAll(VoucherQueryUtils.transFilterList(bookDateFilters,
                    x->{
                        QFilter filter = x.__copy(false);
                        String property=VoucherFilterProp.PERIOD.getFullMainProp() + "." + "begindate";
                        // Lower bounds test the period's end date and upper bounds its begin date,
                        // so every period overlapping the range is kept: bookeddate >= D becomes
                        // period.enddate >= D, and bookeddate < D becomes period.begindate < D.
                        if (">=".equalsIgnoreCase(x.getCP()) || ">".equalsIgnoreCase(x.getCP())) {
                            property=VoucherFilterProp.PERIOD.getFullMainProp() + "." + "enddate";
                        }
                        filter.__setProperty(property);
                        return filter;
                    }));
        }

        // Existing filters on period or on any period.* field join the derived ones, so both
        // limits apply together when the ids are resolved.
        periodFilters.addAll(VoucherQueryUtils.getFilterMatchAndNestsAllMatchFilterList(filters, x->x
                .getProperty().equalsIgnoreCase(VoucherFilterProp.PERIOD.getFullMainProp()) ||
                (x.getProperty().startsWith(VoucherFilterProp.PERIOD.getFullMainProp() + ".")
        )));

        // 转换期间过滤条件
        if (CollectionUtils.isNotEmpty(periodFilters)) {
            VoucherQueryUtils.tryGetMainPropIdsIfLimitedInVoucherFilters(
                    periodFilters
                    , VoucherFilterProp.PERIOD.getEntity()
                    , VoucherFilterProp.PERIOD.getFullMainProp()).ifPresent(periodIds->{
                filters.add(new QFilter(VoucherFilterProp.PERIOD.getFullMainProp(), "in", periodIds));
                // Ids are stored as Long values parsed from their string form, whatever type the
                // lookup returned.
                enhancedFilters.getValues().put(VoucherFilterProp.PERIOD, new VoucherFilterValue<>(
                        periodIds.stream().map(x->Long.valueOf(x.toString())).collect(Collectors.toList())
                ));
            });
        }
    }
}
