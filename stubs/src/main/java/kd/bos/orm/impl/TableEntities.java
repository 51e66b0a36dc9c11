// Stand-in for the platform's ORM (internal part): entities whose rows live in a database table, so that the ORM and raw SQL see the same rows. schema.sql
// binds one with "COMMENT ON TABLE <table> IS 'entity:<name>'"; column f<prop> holds property <prop> (fid holds id), or f<prop>id
// when the table has no f<prop> (a reference property). The store reloads such an entity from its table before each read and writes each saved or removed row back.
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.impl.H2;
import kd.bos.exception.KDException;

final class TableEntities {
    // entity name -> table name; read from the schema's table comments on first use
    private static volatile Map<String, String> bindings;
    // table name -> its column names (lower case); read on the first push to the table
    private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();

    private TableEntities() {
    }

    private static Map<String, String> bindings() {
        Map<String, String> b = bindings;
        if (b == null) {
            b = new HashMap<>();
            try (Connection c = H2.connection(); PreparedStatement ps = c.prepareStatement(
                "select table_name, remarks from information_schema.tables where remarks like 'entity:%'");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    b.put(rs.getString(2).substring("entity:".length()).trim().toLowerCase(Locale.ENGLISH),
                        rs.getString(1).toLowerCase(Locale.ENGLISH));
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot read entity tables: " + e.getMessage(), e);
            }
            bindings = b;
        }
        return b;
    }

    static String tableOf(String entity) {
        return entity == null ? null : bindings().get(entity.toLowerCase(Locale.ENGLISH));
    }

    // Makes the store's rows of the entity equal to the table's rows (properties the table has no column for are kept).
    static void pull(String entity, String table, Map<Object, DynamicObject> rows) {
        Set<Object> seen = new HashSet<>();
        try {
            DB.query(DBRoute.base, "select * from " + table, rs -> {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Object key = EntityStore.key(rs.getObject("fid"));
                    seen.add(key);
                    DynamicObject o = rows.get(key);
                    if (o == null) {
                        o = new DynamicObject(EntityStore.type(entity));
                        rows.put(key, o);
                    }
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String col = md.getColumnLabel(i).toLowerCase(Locale.ENGLISH);
                        if (col.startsWith("f") && col.length() > 1) {
                            o.set(col.substring(1), rs.getObject(i));
                            String ref = col.substring(1, col.length() - 2);
                            if (col.endsWith("id") && !ref.isEmpty() && o.valueMap().containsKey(ref)) {
                                o.set(ref, rs.getObject(i)); // keeps reference property x in step with column fxid
                            }
                        }
                    }
                    o.getDataEntityState().setFromDatabase(true);
                    o.getDataEntityState().clearDirty();
                }
                return null;
            });
        } catch (KDException e) {
            throw new IllegalStateException("cannot read " + table + ": " + e.getCause().getMessage(), e.getCause());
        }
        rows.keySet().retainAll(seen);
    }

    // Inserts or updates the object's row with the properties the table has columns for; columns it leaves out keep
    // their value (or get their default on insert).
    static void push(String table, DynamicObject o) {
        try {
            Set<String> cols = COLUMNS.computeIfAbsent(table, t -> DB.query(DBRoute.base, "select * from " + t + " where 1 = 0", rs -> {
                Set<String> c = new HashSet<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    c.add(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ENGLISH));
                }
                return c;
            }));
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Iterator<Map.Entry<String, Object>> it = o.valueMap().entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Object> e = it.next();
                String col = "f" + e.getKey().toLowerCase(Locale.ENGLISH);
                if (!cols.contains(col)) {
                    col = col + "id"; // a reference property x lives in column fxid
                }
                if (cols.contains(col) && e.getValue() != null && !names.contains(col)) { // x and its column twin xid fill one column once
                    names.add(col);
                    Object v = Values.idOf(e.getValue());
                    values.add(v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
                }
            }
            StringBuilder sql = new StringBuilder("merge into ").append(table).append(" (")
                .append(String.join(",", names)).append(") key (fid) values (");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            DB.update(DBRoute.base, sql.append(')').toString(), values.toArray());
        } catch (KDException e) {
            throw new IllegalStateException("cannot write " + table + ": " + e.getCause().getMessage(), e.getCause());
        }
    }

    static void delete(String table, Object key) {
        try {
            DB.update(DBRoute.base, "delete from " + table + " where fid = ?", new Object[] {key});
        } catch (KDException e) {
            throw new IllegalStateException("cannot write " + table + ": " + e.getCause().getMessage(), e.getCause());
        }
    }
}
