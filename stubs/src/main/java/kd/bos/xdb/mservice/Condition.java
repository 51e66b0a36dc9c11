// Stand-in for the platform's sharding metadata condition: a field, an operator ("=" or "in") and a value.
package kd.bos.xdb.mservice;

public class Condition {
    private final String field;
    private final String op;
    private final Object value;

    public Condition(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getOp() {
        return op;
    }

    public Object getValue() {
        return value;
    }
}
