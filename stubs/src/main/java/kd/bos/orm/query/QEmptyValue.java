// Stand-in for the platform's "no value" marker of a filter (used by is null / is not null).
package kd.bos.orm.query;

public final class QEmptyValue implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "";
    }
}
