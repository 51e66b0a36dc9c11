// Stand-in for the platform's DataSet expressions: the small language of DataSet select/addField/filter strings
// (field names, literals such as '' or -1L, comparisons, and/or/not, is null).
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.orm.impl.Values;

public abstract class Expr {
    public abstract Object eval(Object[] row);

    // The declared type when known without evaluating (field or literal), else null.
    public DataType type() {
        return null;
    }

    /**
     * Only field names, literals, comparisons, and/or/not and is null are parsed here, so an
     * arithmetic or function expression such as fqty * fprice or concat(a, b) fails with an
     * IllegalArgumentException ("Unexpected '*'" or "Field not found") in this stub, while the
     * platform's DataSet expressions evaluate both.
     */
    public static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.or();
        if (p.peek() != null) {
            throw new IllegalArgumentException("Unexpected '" + p.peek() + "' in expression: " + text);
        }
        return e;
    }

    // Splits a list such as "a, b as c, 'x,y' d" at commas outside quotes and parentheses.
    public static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (!last.isEmpty() || !parts.isEmpty()) parts.add(last);
        return parts;
    }

    // Splits "expr as alias" (or "expr alias" after a plain field) into {expr, alias}; alias is null when absent.
    public static String[] splitAlias(String item) {
        String s = item.trim();
        int quoteEnd = s.lastIndexOf('\'');
        String tail = s.substring(quoteEnd + 1);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\s+as\\s+([\\w.]+)\\s*$").matcher(tail);
        if (m.find()) {
            return new String[] {s.substring(0, quoteEnd + 1 + m.start()).trim(), m.group(1)};
        }
        m = java.util.regex.Pattern.compile("^([\\w.]+)\\s+([\\w.]+)$").matcher(s);
        if (m.find() && !isKeyword(m.group(2))) {
            return new String[] {m.group(1), m.group(2)};
        }
        return new String[] {s, null};
    }

    private static boolean isKeyword(String w) {
        String l = w.toLowerCase(Locale.ROOT);
        return l.equals("asc") || l.equals("desc") || l.equals("null");
    }

    static boolean truth(Object v) {
        return v != null && AbstractRow.toBoolean(v);
    }

    static final class Const extends Expr {
        final Object value;

        Const(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Object[] row) {
            return value;
        }

        @Override
        public DataType type() {
            return value == null ? null : DataType.of(value);
        }
    }

    static final class FieldRef extends Expr {
        final int index;
        final DataType dataType;

        FieldRef(int index, DataType dataType) {
            this.index = index;
            this.dataType = dataType;
        }

        @Override
        public Object eval(Object[] row) {
            return row[index];
        }

        @Override
        public DataType type() {
            return dataType;
        }
    }

    static final class Op extends Expr {
        final String op;
        final Expr left;
        final Expr right;

        Op(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object eval(Object[] row) {
            switch (op) {
                case "and":
                    return truth(left.eval(row)) && truth(right.eval(row));
                case "or":
                    return truth(left.eval(row)) || truth(right.eval(row));
                case "not":
                    return !truth(left.eval(row));
                case "isnull":
                    return left.eval(row) == null;
                default:
                    break;
            }
            Object a = left.eval(row);
            Object b = right.eval(row);
            switch (op) {
                case "=":
                    return a != null && b != null && Values.compare(a, b) == 0;
                case "!=":
                    return a != null && b != null && Values.compare(a, b) != 0;
                case "<":
                    return a != null && b != null && Values.compare(a, b) < 0;
                case "<=":
                    return a != null && b != null && Values.compare(a, b) <= 0;
                case ">":
                    return a != null && b != null && Values.compare(a, b) > 0;
                case ">=":
                    return a != null && b != null && Values.compare(a, b) >= 0;
                default:
                    throw new IllegalStateException(op);
            }
        }
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final RowMeta meta;
        private final String text;
        private int pos;

        Parser(String text, RowMeta meta) {
            this.text = text;
            this.meta = meta;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int j = i + 1;
                    StringBuilder sb = new StringBuilder("'");
                    while (j < text.length()) {
                        if (text.charAt(j) == '\'') {
                            if (j + 1 < text.length() && text.charAt(j + 1) == '\'') {
                                sb.append('\'');
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(text.charAt(j++));
                    }
                    tokens.add(sb.toString());
                    i = j + 1;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                    int j = i;
                    while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) j++;
                    tokens.add(text.substring(i, j));
                    i = j;
                } else {
                    String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                    if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
                        tokens.add(two);
                        i += 2;
                    } else {
                        tokens.add(String.valueOf(c));
                        i++;
                    }
                }
            }
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        boolean accept(String word) {
            String t = peek();
            if (t != null && t.equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) throw new IllegalArgumentException("Expected '" + word + "' in expression: " + text);
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) e = new Op("or", e, and());
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and")) e = new Op("and", e, not());
            return e;
        }

        Expr not() {
            if (accept("not")) return new Op("not", not(), null);
            return cmp();
        }

        Expr cmp() {
            Expr e = unary();
            String t = peek();
            if (t == null) return e;
            String l = t.toLowerCase(Locale.ROOT);
            if (l.equals("=") || l.equals("==")) {
                pos++;
                return new Op("=", e, unary());
            }
            if (l.equals("!=") || l.equals("<>")) {
                pos++;
                return new Op("!=", e, unary());
            }
            if (l.equals("<") || l.equals("<=") || l.equals(">") || l.equals(">=")) {
                pos++;
                return new Op(l, e, unary());
            }
            if (accept("is")) {
                boolean negate = accept("not");
                expect("null");
                Expr r = new Op("isnull", e, null);
                return negate ? new Op("not", r, null) : r;
            }
            return e;
        }

        Expr unary() {
            if (accept("-")) {
                Expr inner = primary();
                Object v = inner instanceof Const ? ((Const) inner).value : null;
                if (v instanceof Long) return new Const(-(Long) v);
                if (v instanceof Integer) return new Const(-(Integer) v);
                if (v instanceof BigDecimal) return new Const(((BigDecimal) v).negate());
                if (v instanceof Double) return new Const(-(Double) v);
                throw new IllegalArgumentException("Unsupported '-' in expression: " + text);
            }
            return primary();
        }

        Expr primary() {
            String t = peek();
            if (t == null) throw new IllegalArgumentException("Unexpected end of expression: " + text);
            pos++;
            if (t.equals("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (t.startsWith("'")) return new Const(t.substring(1));
            char c = t.charAt(0);
            if (Character.isDigit(c) || (c == '.' && t.length() > 1)) return new Const(number(t));
            String l = t.toLowerCase(Locale.ROOT);
            if (l.equals("null")) return new Const(null);
            if (l.equals("true")) return new Const(Boolean.TRUE);
            if (l.equals("false")) return new Const(Boolean.FALSE);
            int i = meta.getFieldIndex(t, false);
            if (i < 0) throw new IllegalArgumentException("Field not found: " + t + " in expression: " + text);
            return new FieldRef(i, meta.getField(i).getDataType());
        }

        private Object number(String t) {
            char last = Character.toUpperCase(t.charAt(t.length() - 1));
            String body = Character.isLetter(last) ? t.substring(0, t.length() - 1) : t;
            if (last == 'L') return Long.valueOf(body);
            if (last == 'D' || last == 'F') return Double.valueOf(body);
            if (body.contains(".")) return new BigDecimal(body);
            long v = Long.parseLong(body);
            return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
        }
    }
}
