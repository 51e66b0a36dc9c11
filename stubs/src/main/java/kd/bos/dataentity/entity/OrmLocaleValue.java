// Stand-in for the platform's stored multi-language value: a LocaleString held by a locale property.
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public OrmLocaleValue(Map<String, String> values) {
        super(values);
    }
}
