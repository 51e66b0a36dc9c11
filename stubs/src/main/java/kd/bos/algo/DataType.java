// Stand-in for the platform's DataType: the value type of a DataSet field.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class DataType {
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType StringType = new DataType("String");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    // The type of a Java value (AnyType for null or unknown classes).
    public static DataType of(Object v) {
        if (v instanceof Long) return LongType;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
        if (v instanceof String) return StringType;
        if (v instanceof BigDecimal) return BigDecimalType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof Double || v instanceof Float) return DoubleType;
        if (v instanceof java.sql.Timestamp) return TimestampType;
        if (v instanceof Date) return DateType;
        if (v instanceof java.math.BigInteger) return LongType;
        return AnyType;
    }

    // The type of a JDBC column.
    public static DataType ofSql(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT: return LongType;
            case java.sql.Types.INTEGER: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: return IntegerType;
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: return BigDecimalType;
            case java.sql.Types.DOUBLE: case java.sql.Types.FLOAT: case java.sql.Types.REAL: return DoubleType;
            case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: return BooleanType;
            case java.sql.Types.DATE: return DateType;
            case java.sql.Types.TIMESTAMP: case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: return TimestampType;
            case java.sql.Types.VARCHAR: case java.sql.Types.CHAR: case java.sql.Types.NVARCHAR:
            case java.sql.Types.NCHAR: case java.sql.Types.LONGVARCHAR: case java.sql.Types.CLOB: return StringType;
            default: return AnyType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
