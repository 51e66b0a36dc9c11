// Stand-in for the platform's query filter: "property cp value" plus and/or nests, evaluated in memory by the entity store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();
    private boolean expressValue;
    // joinSQL filters: entity, join clause and its parameters
    private String joinEntity;
    private String joinSql;
    private Object[] joinParams;

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = normalizeCp(cp);
        this.value = value;
        if (("is null".equals(this.cp) || "is not null".equals(this.cp)) && value == null) {
            this.value = QEmptyValue.value;
        }
    }

    private QFilter() {
    }

    private static String normalizeCp(String cp) {
        if (cp == null) {
            return null;
        }
        String c = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        return "==".equals(c) ? "=" : c;
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    // The nests in order (and/or with a filter each); the flag is accepted for the callers' signature.
    public List<QFilterNest> getNests(boolean includeChildren) {
        return Collections.unmodifiableList(nests);
    }

    // A copy of this condition; with nests copied too when asked.
    public QFilter __copy(boolean withNests) {
        QFilter f = new QFilter();
        f.property = property;
        f.cp = cp;
        f.value = value;
        f.expressValue = expressValue;
        f.joinEntity = joinEntity;
        f.joinSql = joinSql;
        f.joinParams = joinParams;
        if (withNests) {
            for (QFilterNest n : nests) {
                f.nests.add(new QFilterNest(n.op, n.filter.__copy(true)));
            }
        }
        return f;
    }

    public QFilter copy() {
        return __copy(true);
    }

    // An AND chain split into its parts; a filter with any OR nest stays whole.
    public QFilter[] recombine() {
        for (QFilterNest n : nests) {
            if (!n.isAnd()) {
                return new QFilter[] {this};
            }
        }
        List<QFilter> parts = new ArrayList<>();
        parts.add(__copy(false));
        for (QFilterNest n : nests) {
            parts.addAll(Arrays.asList(n.filter.recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public boolean isJoinFilter() {
        return false;
    }

    public boolean isExistsFilter() {
        return false;
    }

    public boolean isParseExistsValue() {
        return false;
    }

    public boolean isOnMetaJoinPropertyFilter() {
        return false;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    public boolean isJoinSQLFilter() {
        return joinSql != null;
    }

    // Path of a join filter's entity; this stand-in has no join filters (joinSQL filters are not join filters).
    public String getJoinEntityPath() {
        return null;
    }

    public String getJoinSQL() {
        return joinSql;
    }

    public Object[] getJoinSQLParams() {
        return joinParams == null ? new Object[0] : joinParams.clone();
    }

    // A filter whose rows must have a partner in the joined table: "inner join T a on a.col = entity.fid [and ...]".
    public static QFilter joinSQL(String entityName, String joinSql, Object... params) {
        QFilter f = new QFilter();
        f.property = "id";
        f.cp = "joinsql";
        f.joinEntity = entityName;
        f.joinSql = joinSql;
        f.joinParams = params == null ? new Object[0] : params;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, QEmptyValue.value);
    }

    // ---- QFilter.of: "prop op ?" conditions joined by and/or; literals (numbers, 'text') and "1 != 1" work too.
    private static final Pattern ATOM = Pattern.compile(
        "(?i)^\\s*([\\w.]+)\\s*(is\\s+not\\s+null|is\\s+null|not\\s+in|in|not\\s+like|like|ftlike|match|!=|<>|>=|<=|=|>|<)\\s*(.*?)\\s*$");

    public static QFilter of(String expression, Object... params) {
        List<String> parts = new ArrayList<>();
        List<String> ops = new ArrayList<>();
        splitTopLevel(expression, parts, ops);
        int[] next = {0};
        Object[] ps = params == null ? new Object[0] : params;
        QFilter head = null;
        for (int i = 0; i < parts.size(); i++) {
            QFilter atom = parseAtom(parts.get(i), ps, next);
            if (head == null) {
                head = atom;
            } else if ("or".equals(ops.get(i - 1))) {
                head.or(atom);
            } else {
                head.and(atom);
            }
        }
        return head;
    }

    private static void splitTopLevel(String expr, List<String> parts, List<String> ops) {
        Matcher m = Pattern.compile("(?i)\\s+(and|or)\\s+").matcher(expr);
        int start = 0;
        while (m.find()) {
            String before = expr.substring(0, m.start());
            if (count(before, '\'') % 2 == 1 || count(before, '(') != count(before, ')')) {
                continue;
            }
            parts.add(expr.substring(start, m.start()));
            ops.add(m.group(1).toLowerCase());
            start = m.end();
        }
        parts.add(expr.substring(start));
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    private static QFilter parseAtom(String text, Object[] params, int[] next) {
        String t = text.trim();
        while (t.startsWith("(") && t.endsWith(")") && count(t, '(') == count(t, ')') && !t.toLowerCase().contains(" in ")) {
            t = t.substring(1, t.length() - 1).trim();
        }
        Matcher m = ATOM.matcher(t);
        if (!m.matches()) {
            throw new IllegalArgumentException("QFilter.of cannot read: " + text);
        }
        String prop = m.group(1);
        String cp = m.group(2);
        String rhs = m.group(3);
        QFilter f;
        if (cp.toLowerCase().startsWith("is")) {
            f = new QFilter(prop, cp, QEmptyValue.value);
        } else if (rhs.startsWith("(") && rhs.endsWith(")")) {
            List<Object> list = new ArrayList<>();
            for (String item : rhs.substring(1, rhs.length() - 1).split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(literal(item.trim(), params, next));
                }
            }
            f = new QFilter(prop, cp, list);
        } else {
            f = new QFilter(prop, cp, literal(rhs, params, next));
        }
        f.expressValue = prop.matches("[-\\d.]+");
        return f;
    }

    private static Object literal(String s, Object[] params, int[] next) {
        if ("?".equals(s)) {
            if (next[0] >= params.length) {
                throw new IllegalArgumentException("QFilter.of: too few parameters");
            }
            return params[next[0]++];
        }
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        if (s.matches("-?\\d+")) {
            return Long.valueOf(s);
        }
        if (s.matches("-?\\d*\\.\\d+")) {
            return new java.math.BigDecimal(s);
        }
        return s;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (joinSql != null) {
            sb.append(joinEntity).append(' ').append(joinSql).append(' ').append(Arrays.toString(joinParams));
        } else {
            sb.append(property).append(' ').append(cp).append(' ');
            if (value instanceof Object[]) {
                sb.append(Arrays.deepToString((Object[]) value));
            } else if (value instanceof String) {
                sb.append('\'').append(value).append('\'');
            } else {
                sb.append(value);
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QFilter && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(toString());
    }
}
