/*
 * Immutable value naming one common assist attribute by id, with its sequence and its balanced,
 * required and reciprocal flags. Equality and hashing cover all five fields, so two entries for
 * the same attribute at different sequences are distinct.
 */
package kd.fi.bd.vo;

import java.util.Objects;

public class CommonAssistVO {
    // 辅助属性 ID
    private long comAssistId;
    // 是否平衡
    private boolean isBalanced;
    // 是否必录
    private boolean isRequired;
    /**
     * Like the other fields, it has no setter, so the flags are fixed at construction.
     */
    private boolean isReciprocal;
    // 序号
    private int seq;

    /**
     * The argument order differs from the field order: seq comes second, ahead of the three flags.
     */
    public CommonAssistVO(long comAssistId, int seq, boolean isBalanced, boolean isRequired, boolean isReciprocal) {
        this.comAssistId = comAssistId;
        this.seq = seq;
        this.isBalanced = isBalanced;
        this.isRequired = isRequired;
        this.isReciprocal = isReciprocal;
    }


    public long getComAssistId() {
        return comAssistId;
    }

    public boolean isBalanced() {
        return isBalanced;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public boolean isReciprocal() {
        return isReciprocal;
    }

    public int getSeq() {
        return seq;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o != null && getClass() == o.getClass())) return false;
        CommonAssistVO that = (CommonAssistVO) o;
        return comAssistId == that.comAssistId &&
                isBalanced == that.isBalanced &&
                isRequired == that.isRequired &&
                isReciprocal == that.isReciprocal &&
                seq == that.seq;
    }

    @Override
    public int hashCode() {
        return Objects.hash(comAssistId, isBalanced, isRequired, isReciprocal, seq);
    }
}
