// Stand-in for the platform's Row: one row of a DataSet, read by field name or index.
package kd.bos.algo;

import java.util.Date;

public interface Row {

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

    Date getDate(String field);
}
