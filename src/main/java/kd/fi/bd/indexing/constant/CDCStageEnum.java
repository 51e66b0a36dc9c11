/*
 * The stages a data block passes through in the change-capture pipeline, each with an int code
 * that the block keeps in an atomic. Completed and Canceled are final.
 */
package kd.fi.bd.indexing.constant;

public enum CDCStageEnum {
    Waiting_Start(0), Completed(1), Canceled(2);

    private final int value;

    CDCStageEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CDCStageEnum getCDCStageEnum(int value) {
        for (CDCStageEnum stage : values()) {
            if (stage.value == value) {
                return stage;
            }
        }
        throw new IllegalArgumentException("unknown CDC stage code: " + value);
    }
}
