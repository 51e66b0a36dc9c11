// Stand-in for the platform's string helpers: emptiness checks and joins.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    // Joins the items of an array (of objects or primitives) or a collection.
    public static String join(Object items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (items instanceof Collection) {
            boolean first = true;
            for (Object o : (Collection<?>) items) {
                if (!first) {
                    sb.append(separator);
                }
                first = false;
                sb.append(o);
            }
            return sb.toString();
        }
        if (!items.getClass().isArray()) {
            return String.valueOf(items);
        }
        int n = Array.getLength(items);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(Array.get(items, i));
        }
        return sb.toString();
    }

    public static String join(Object items, char separator) {
        return join(items, String.valueOf(separator));
    }
}
