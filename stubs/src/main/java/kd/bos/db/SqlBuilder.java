// Stand-in for the platform's SqlBuilder: SQL text with its parameters, appended piece by piece.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    // " prefix IN (?,?,...)" with one parameter per value; no values give IN (NULL), which matches nothing.
    public SqlBuilder appendIn(String prefix, Object[] values) {
        sql.append(' ').append(prefix).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String prefix, Collection<?> values) {
        return appendIn(prefix, values == null ? null : values.toArray());
    }

    // Appends another builder's text and parameters; null appends nothing.
    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        if (other != null) {
            sql.append(other.sql);
            params.addAll(other.params);
        }
        return this;
    }

    public boolean isEmpty() {
        return sql.length() == 0;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
