/*
 * Moves search texts between the wildcard forms of a database "like" ('%') and of a full-text
 * wildcard query ('*'): trimWildcardKeys strips the wildcards at the given position from a filter
 * value (each element of a collection or an array), addOrRemoveWildcard puts the full-text wildcard
 * there or takes every wildcard away.
 */
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WildcardMatcher {

    /**
     * The wildcard a full-text wildcard query takes for any run of characters.
     */
    public static final char FULLTEXT_WILDCARD = '*';

    private static final String WILDCARD_KEYS = "%*";

    private WildcardMatcher() {
    }

    /**
     * The value without the wildcards at the position: "%abc%" gives "abc"; a collection or an
     * array gives a list of its elements so trimmed; other values (numbers, null) are kept.
     */
    public static Object trimWildcardKeys(WildcardPositionEnum position, Object value) {
        if (value instanceof String) {
            return trim(position, (String) value);
        }
        if (value instanceof Collection) {
            List<Object> result = new ArrayList<>(((Collection<?>) value).size());
            for (Object item : (Collection<?>) value) {
                result.add(trimWildcardKeys(position, item));
            }
            return result;
        }
        if (value instanceof Object[]) {
            List<Object> result = new ArrayList<>(((Object[]) value).length);
            for (Object item : (Object[]) value) {
                result.add(trimWildcardKeys(position, item));
            }
            return result;
        }
        return value;
    }

    /**
     * The text of the value with the full-text wildcard put at the position ("abc" gives "*abc*"),
     * or with the wildcards there taken away; null gives an empty text.
     */
    public static String addOrRemoveWildcard(WildcardPositionEnum position, boolean add, Object value) {
        String text = trim(position, value == null ? "" : value.toString());
        if (!add) {
            return text;
        }
        switch (position) {
            case Pre_Suffix:
                return FULLTEXT_WILDCARD + text + FULLTEXT_WILDCARD;
            default:
                throw new IllegalArgumentException("unknown wildcard position: " + position);
        }
    }

    private static String trim(WildcardPositionEnum position, String text) {
        switch (position) {
            case Pre_Suffix: {
                int begin = 0;
                int end = text.length();
                while (begin < end && WILDCARD_KEYS.indexOf(text.charAt(begin)) >= 0) {
                    begin++;
                }
                while (end > begin && WILDCARD_KEYS.indexOf(text.charAt(end - 1)) >= 0) {
                    end--;
                }
                return text.substring(begin, end);
            }
            default:
                throw new IllegalArgumentException("unknown wildcard position: " + position);
        }
    }
}
