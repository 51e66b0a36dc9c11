/*
 * Turns an accounting period ID held in a LONG sharding field into a string routing value. The
 * cutting rule is an enum constant chosen once at construction from the "formatter" entry of the
 * parameter map. mapValue rejects non-LONG types and null values, sends IDs shorter than nine
 * characters to route "0", and hands every other decimal string to the chosen function, which cuts
 * it at fixed offsets from its end.
 */
package kd.fi.bd.business.service.xdb.sharding.mapper;

import java.util.Map;
import java.util.function.Function;

import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.strategy.map.mapper.AbstractValueMapper;

/**
 * 将会计期间ID按配置的格式映射为字符串路由值
 * <p>会计期间ID有以下几种形式:
 * <ol>
 * <li>YYYYNNN</li>
 * <li>YYYYNNNA</li>
 * <li>TYYYYNNN</li>
 * <li>TYYYYNNNA</li>
 * </ol>
 *
 * @see PeriodIdFormatter
 */
public class PeriodIdMapper extends AbstractValueMapper{

    private final PeriodIdFormatter formatter;

    public PeriodIdMapper(Map<String, String> paramMap) {
        super(paramMap);
        // Enum valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the key is missing, so a bad configuration fails when the
        // mapper is built rather than when a value is mapped.
        this.formatter = PeriodIdFormatter.valueOf(paramMap.get("formatter"));
    }

    /**
     * 将会计期间ID格式化为路由字段
     * @param fieldIndex 字段index
     * @param fieldName 字段名
     * @param fieldType 字段类型, 必须为{@link FieldType#LONG}
     * @param value 字段值
     * @return 字段路由值
     */
    @Override
    public Object mapValue(int fieldIndex, String fieldName, FieldType fieldType, Object value) {
        if (fieldType != FieldType.LONG) {
            throw new IllegalArgumentException("FieldType must be LONG");
        }
        if (value == null){
            throw new IllegalArgumentException("Value is null");
        }

        String id = value.toString();
        // 不足9位的id没有年度信息, 固定路由到"0"
        if (id.length() < 9) {
            return "0";
        }
        // For the nine-character id 120240010, YYYY gives "2024", YYYYNNN gives "2024001",
        // YYYYNNNA gives "20240010", TYYYYNNN gives "12024001" and TYYYYNNNA gives the whole
        // string.
        return formatter.getPeriodIdFormatter().apply(id);
    }

    /**
     * The first three constants count back eight characters from the end, so they need at least
     * eight characters; the nine-character check in mapValue guarantees that.
     */
    enum PeriodIdFormatter{

        /** 取末8位中的4位年度 */
        YYYY(id -> id.substring(id.length() - 8, id.length() - 4)),
        /** 取末8位并去掉末1位 */
        YYYYNNN(id -> id.substring(id.length() - 8, id.length() - 1)),
        /** 取末8位 */
        YYYYNNNA(id -> id.substring(id.length() - 8)),
        /** 去掉末1位 */
        TYYYYNNN(id -> id.substring(0, id.length() - 1)),
        /** 不做任何处理 */
        TYYYYNNNA(id -> id);

        private final Function<String, String> periodIdFormatter;

        PeriodIdFormatter(Function<String, String> periodIdFormatter) {
            this.periodIdFormatter = periodIdFormatter;
        }

        public Function<String, String> getPeriodIdFormatter() {
            return periodIdFormatter;
        }
    }
}
