// Stand-in for the platform's multi-language string: a map locale -> text; the default locale is zh_CN.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(DEFAULT_LOCALE, value);
    }

    public LocaleString(Map<String, String> values) {
        putAll(values);
    }

    public String getLocaleValue() {
        String v = get(DEFAULT_LOCALE);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
