/*
 * Filter-list helpers. recombine flattens AND chains with QFilter.recombine: a filter whose direct
 * nests are all joined with "and" is split into its own head condition and each nested filter
 * (flattened the same way), so single conditions can be read one by one. A filter with any "or"
 * nest stays whole.
 */
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FIQFilterUtil {

    private FIQFilterUtil() {
    }

    public static List<QFilter> recombine(List<QFilter> filters) {
        List<QFilter> result = new ArrayList<>(filters == null ? 0 : filters.size());
        if (filters == null) {
            return result;
        }
        for (QFilter filter : filters) {
            if (filter != null) {
                result.addAll(Arrays.asList(filter.recombine()));
            }
        }
        return result;
    }
}
