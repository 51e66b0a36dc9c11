// Stand-in for the platform's sharding hint condition: a field, an operator and a value (a collection for "in").
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    private final String field;
    private final String op;
    private final Object value;

    public HintCondition(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public HintCondition(String field, FilterType type, Object value) {
        this(field, type.getOp(), value);
    }

    @Override
    public String toString() {
        return field + " " + op + " " + value;
    }
}
