/*
 * Flex (assist) field lookups: each flex field name of an assist type (bd_asstacttype) maps to a
 * FlexProperty whose id is the assist type's id, the assist item id that accounts keep in their
 * assist entries.
 */
package kd.fi.bd.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexUtils {

    private static final String ENTITY_ASSIST_TYPE = "bd_asstacttype";

    private FlexUtils() {
    }

    /**
     * The flex property of each given flex field name that an assist type carries; unknown names
     * are left out of the map.
     */
    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        Map<String, FlexProperty> result = new LinkedHashMap<>(flexFields == null ? 0 : flexFields.length * 2);
        if (flexFields == null || flexFields.length == 0) {
            return result;
        }
        Set<String> names = new LinkedHashSet<>(Arrays.asList(flexFields));
        names.remove(null);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_ASSIST_TYPE, "id,flexfield",
                new QFilter[]{new QFilter("flexfield", "in", names)}, "id")) {
            String flexField = row.getString("flexfield");
            if (!result.containsKey(flexField)) {
                result.put(flexField, new FlexProperty(row.getLong("id"), flexField));
            }
        }
        return result;
    }
}
