/*
 * Gathers the values of filters by property (operator and value of each filter, in the order
 * added) so that a set of related filters can be logged as one line.
 */
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterValueMergeContainer {

    private final Map<String, List<String>> valuesByProperty;

    public FilterValueMergeContainer(int initialCapacity) {
        this.valuesByProperty = new LinkedHashMap<>(Math.max(initialCapacity, 1));
    }

    /**
     * Null filters are left out.
     */
    public void addFilter(QFilter filter) {
        if (filter == null) {
            return;
        }
        valuesByProperty.computeIfAbsent(filter.getProperty(), k -> new ArrayList<>(2))
                .add(filter.getCP() + " " + filter.getValue());
    }

    @Override
    public String toString() {
        return "FilterValueMergeContainer" + valuesByProperty;
    }
}
