/*
 * Renders values for trace logs: arrays and collections element by element (nested ones too),
 * maps as key=value pairs, anything else through its own toString.
 */
package kd.fi.bd.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DebugTraceHelper {

    private DebugTraceHelper() {
    }

    /**
     * Every level of the recursion writes into this one builder, so nested values never build
     * strings of their own.
     */
    public static String toString(Object value) {
        StringBuilder sb = new StringBuilder();
        append(sb, value);
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value.getClass().isArray()) {
            // Reflection lets primitive arrays through too: each element comes back boxed and is
            // rendered again, so new int[]{1, 2} gives "[1, 2]" and nested arrays give nested
            // brackets.
            int length = Array.getLength(value);
            sb.append('[');
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                append(sb, Array.get(value, i));
            }
            sb.append(']');
        } else if (value instanceof Collection) {
            sb.append('[');
            // Elements appear in the collection's own iteration order, which for a hash-based set
            // can differ from insertion order.
            Iterator<?> it = ((Collection<?>) value).iterator();
            boolean first = true;
            while (it.hasNext()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                append(sb, it.next());
            }
            sb.append(']');
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            // Keys and values are rendered recursively as well, so a map from "a" to a list of 1
            // and 2 gives "{a=[1, 2]}".
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                append(sb, entry.getKey());
                sb.append('=');
                append(sb, entry.getValue());
            }
            sb.append('}');
        } else {
            // Null was handled first, so this branch only calls the value's own toString.
            sb.append(value);
        }
    }
}
