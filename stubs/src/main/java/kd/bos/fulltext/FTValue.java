// Stand-in for the platform's full-text filter value: values of a data type, or texts of one language, or pinyin texts.
package kd.bos.fulltext;

import java.io.Serializable;
import java.util.Arrays;

public class FTValue implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The document variant (key of a map-valued field) that pinyin values are read from. */
    public static final String PINYIN = "pinyin";

    private final FTDataType dataType;
    private final String lang;
    private final boolean pinyin;
    private final Object[] values;

    private FTValue(FTDataType dataType, String lang, boolean pinyin, Object[] values) {
        this.dataType = dataType;
        this.lang = lang;
        this.pinyin = pinyin;
        this.values = values == null ? new Object[0] : values;
    }

    public static FTValue normal(FTDataType dataType, Object[] values) {
        return new FTValue(dataType, null, false, values);
    }

    public static FTValue lang(String lang, String[] values) {
        return new FTValue(FTDataType.STRING, lang, false, values);
    }

    public static FTValue pinyin(String[] values) {
        return new FTValue(FTDataType.STRING, null, true, values);
    }

    public boolean isLang() {
        return lang != null;
    }

    public boolean isPinyin() {
        return pinyin;
    }

    public String getLang() {
        return lang;
    }

    public FTDataType getDataType() {
        return dataType;
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        return (pinyin ? "pinyin" : lang != null ? lang : String.valueOf(dataType)) + Arrays.toString(values);
    }
}
