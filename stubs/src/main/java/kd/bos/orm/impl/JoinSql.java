// Stand-in for the platform's ORM (internal part): evaluates a QFilter.joinSQL clause ("inner join T a on a.col = entity.fxxx [and cond]") on the database:
// it runs "select a.col from T a where cond" with the filter's parameters; a row matches when its property for fxxx
// (fid -> id, fname -> name) is among the values found.
package kd.bos.orm.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

final class JoinSql {
    private static final Pattern JOIN = Pattern.compile("(?is)^\\s*inner\\s+join\\s+(\\w+)\\s+(\\w+)\\s+on\\s+(.+?)\\s*$");
    private static final Pattern EQ = Pattern.compile("(?i)(\\w+)\\.(\\w+)\\s*=\\s*(\\w+)\\.(\\w+)");

    final String property;
    final Set<Object> keys;

    private JoinSql(String property, Set<Object> keys) {
        this.property = property;
        this.keys = keys;
    }

    static JoinSql evaluate(QFilter f) {
        Matcher m = JOIN.matcher(f.getJoinSQL());
        if (!m.matches()) {
            throw new IllegalArgumentException("joinSQL form not supported: " + f.getJoinSQL());
        }
        String table = m.group(1);
        String alias = m.group(2);
        String on = m.group(3);
        Matcher eq = EQ.matcher(on);
        String joinCol = null;
        String entityCol = null;
        int start = -1;
        int end = -1;
        while (eq.find()) {
            if (eq.group(1).equalsIgnoreCase(alias) && !eq.group(3).equalsIgnoreCase(alias)) {
                joinCol = eq.group(2);
                entityCol = eq.group(4);
            } else if (eq.group(3).equalsIgnoreCase(alias) && !eq.group(1).equalsIgnoreCase(alias)) {
                joinCol = eq.group(4);
                entityCol = eq.group(2);
            } else {
                continue;
            }
            start = eq.start();
            end = eq.end();
            break;
        }
        if (joinCol == null) {
            throw new IllegalArgumentException("joinSQL without a join condition on the entity: " + f.getJoinSQL());
        }
        String rest = (on.substring(0, start) + " " + on.substring(end)).trim();
        rest = rest.replaceAll("(?i)^and\\s+", "").replaceAll("(?i)\\s+and$", "").trim();
        String sql = "select " + alias + "." + joinCol + " from " + table + " " + alias + (rest.isEmpty() ? "" : " where " + rest);
        Set<Object> keys = DB.query(DBRoute.of("fi"), sql, f.getJoinSQLParams(), rs -> {
            Set<Object> out = new HashSet<>();
            while (rs.next()) {
                Object v = rs.getObject(1);
                if (v != null) {
                    out.add(EntityStore.key(v));
                }
            }
            return out;
        });
        String prop = "fid".equalsIgnoreCase(entityCol) ? "id" : entityCol.replaceFirst("^[fF]", "");
        return new JoinSql(prop, keys);
    }
}
