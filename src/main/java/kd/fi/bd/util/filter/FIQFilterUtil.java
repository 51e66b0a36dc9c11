/*
 * Filter-list helpers. recombine flattens AND chains: a filter whose direct nests are all joined
 * with "and" is split into its own head condition and each nested filter (flattened the same
 * way), so single conditions can be read one by one. A filter with any "or" nest stays whole.
 */
package kd.fi.bd.util.filter;

import java.util.ArrayList;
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
                flatten(filter, result);
            }
        }
        return result;
    }

    private static void flatten(QFilter filter, List<QFilter> result) {
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        if (nests == null || nests.isEmpty()) {
            result.add(filter);
            return;
        }
        for (QFilter.QFilterNest nest : nests) {
            if (!nest.isAnd()) {
                result.add(filter);
                return;
            }
        }
        result.add(filter.__copy(false));
        for (QFilter.QFilterNest nest : nests) {
            flatten(nest.getFilter(), result);
        }
    }
}
