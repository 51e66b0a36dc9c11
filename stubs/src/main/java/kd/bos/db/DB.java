// Stand-in for the platform's DB: runs SQL on the one in-memory H2 database (whatever the route), with values bound as parameters,
// inside the thread's current transaction when there is one.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.db.impl.H2;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.XDBConfig;

public class DB {
    private static final ErrorCode SQL_ERROR = new ErrorCode("bos.db.sqlError", "%s");

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = H2.connection(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw fail(e, sql);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    // The whole result read into an in-memory DataSet; fields are the column labels.
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // The algoKey is ignored in this stub, and the whole result is read into memory before the
        // connection closes.
        return query(route, sql, params, DB::toDataSet);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection c = H2.connection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = H2.connection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        try (Connection c = H2.connection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static boolean isSharded(String tableName) {
        return XDBConfig.getShardingConfigProvider().getConfig(tableName) != null;
    }

    public static boolean isDatabaseSharded(String tableName) {
        return isSharded(tableName);
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Character) {
                v = v.toString();
            } else if (v instanceof Enum) {
                v = ((Enum<?>) v).name();
            }
            ps.setObject(i + 1, v);
        }
    }

    private static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            String label = md.getColumnLabel(i + 1);
            fields[i] = new Field(label == null || label.isEmpty() ? "col" + (i + 1) : label, DataType.ofSql(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = rs.getObject(i + 1);
            }
            rows.add(values);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    private static KDException fail(Exception e, String sql) {
        if (e instanceof KDException) {
            return (KDException) e;
        }
        return new KDException(e, SQL_ERROR, e.getMessage() + " [SQL: " + sql + "]");
    }
}
