// Stand-in for the platform's report filter: keeps the filter items (field -> value) in the order set.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String field, Object value) {
        items.put(field, value);
    }

    public Map<String, Object> getFilterItems() {
        return items;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
