// Stand-in for the platform's Row: one row of a DataSet, read by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    RowMeta getRowMeta();

    int size();

    Object get(int index);

    Object get(String field);

    Long getLong(int index);

    Long getLong(String field);

    Integer getInteger(int index);

    Integer getInteger(String field);

    String getString(int index);

    String getString(String field);

    Boolean getBoolean(int index);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);

    Double getDouble(int index);

    Double getDouble(String field);

    Date getDate(int index);

    Date getDate(String field);

    java.sql.Timestamp getTimestamp(int index);

    java.sql.Timestamp getTimestamp(String field);
}
