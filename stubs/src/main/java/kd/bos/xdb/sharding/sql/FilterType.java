// Stand-in for the platform's sharding filter types: the one the module uses, a value set (in).
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range("in");

    private final String op;

    FilterType(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
