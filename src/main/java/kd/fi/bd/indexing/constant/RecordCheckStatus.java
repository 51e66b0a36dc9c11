/*
 * What a check of matching records found: not checked yet, none, some within the limit, or more
 * than the limit. parse reads the count codes of a record check (0 none, 1 within, 2 beyond).
 */
package kd.fi.bd.indexing.constant;

public enum RecordCheckStatus {
    UnCheck(-1), No_Record(0), Within_Limit(1), Exceed_Limit(2);

    private final int value;

    RecordCheckStatus(int value) {
        this.value = value;
    }

    public static RecordCheckStatus parse(int value) {
        for (RecordCheckStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        throw new IllegalArgumentException("unknown record check status: " + value);
    }
}
