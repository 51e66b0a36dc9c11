/*
 * How an account-table reference is being switched off for an org. deleteRecord means the
 * reference record itself goes away; realDisable means the reference really stops (rather than
 * being kept for history). A null DisableParam stands for enabling the reference.
 */
package kd.fi.bd.accounttableref;

import java.io.Serializable;

public class DisableParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否删除记录 */
    private final boolean deleteRecord;
    /** 是否真正停用 */
    private final boolean realDisable;

    public DisableParam(boolean deleteRecord, boolean realDisable) {
        this.deleteRecord = deleteRecord;
        this.realDisable = realDisable;
    }

    public boolean isDeleteRecord() {
        return deleteRecord;
    }

    public boolean isRealDisable() {
        return realDisable;
    }
}
