/*
 * Small value helpers: replacing a name in a text without regard to case, and turning an array of
 * values into an array of one type.
 */
package kd.fi.bd.util.data;

import java.lang.reflect.Array;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IDataValueUtil {

    private IDataValueUtil() {
    }

    /**
     * Replaces each occurrence of target, in any case, that stands as a whole name: one not joined
     * to a letter, digit, '_' or '$' on either side. So replacing "t_gl_voucher" leaves
     * "t_gl_voucherentry" and "t_gl_voucher$2" alone. A null source gives null.
     */
    public static String replaceIgnoreCase(String src, String target, String replacement) {
        if (src == null || target == null || target.isEmpty()) {
            return src;
        }
        Pattern pattern = Pattern.compile("(?<![\\w$])" + Pattern.quote(target) + "(?![\\w$])",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return pattern.matcher(src).replaceAll(Matcher.quoteReplacement(replacement == null ? "" : replacement));
    }

    /**
     * An array of the given type with each value converted: kept when it already is of the type,
     * its text for String, null kept; any other value of a wrong type fails with
     * ClassCastException. A null array gives an empty one.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] enumerateObjectToArray(Object[] values, Class<T> type) {
        int length = values == null ? 0 : values.length;
        T[] result = (T[]) Array.newInstance(type, length);
        for (int i = 0; i < length; i++) {
            Object value = values[i];
            if (value == null || type.isInstance(value)) {
                result[i] = (T) value;
            } else if (type == String.class) {
                result[i] = (T) value.toString();
            } else {
                result[i] = type.cast(value);
            }
        }
        return result;
    }
}
