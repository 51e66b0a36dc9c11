/*
 * Entity for one entry row of T_BD_ACCOUNTBOOKS_CAE on the fibd route. It holds an accounting
 * dimension's position (seq), the property it refers to, and three flags. It appears as an element
 * of CommonAssistBook's entries collection. The column mapping is declared on the getters, with
 * FEntryId as the primary key.
 */
package kd.fi.bd.business.vo.comassist;

import java.io.Serializable;
import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 核算维度底表实体 -- 映射分录
 */
@DataEntityTypeAttribute(tableName = "T_BD_ACCOUNTBOOKS_CAE", dbRouteKey = "fibd")
public class CommonAssistEntry implements Serializable {

    private static final long serialVersionUID = -5974602313892628926L;

    private long entryId;
    /** 核算维度顺序 */
    private int seq;
    private long propertyId;
    private boolean balanced;
    private boolean required;
    private boolean reciprocal;

    @SimplePropertyAttribute(alias = "FEntryId", dbType = Types.BIGINT, isPrimaryKey = true)
    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    @SimplePropertyAttribute(alias = "FSeq", dbType = Types.INTEGER)
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * The field is called propertyId but its column is FCOMASSISTID, so SQL written directly
     * against the table must use the column name.
     */
    @SimplePropertyAttribute(alias = "FCOMASSISTID", dbType = Types.BIGINT)
    public long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }

    /**
     * The three boolean flags are declared as CHAR columns, and each defaults to false on a new
     * object.
     */
    @SimplePropertyAttribute(alias = "FIsBalanced", dbType = Types.CHAR)
    public boolean isBalanced() {
        return balanced;
    }

    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    @SimplePropertyAttribute(alias = "FIsRequired", dbType = Types.CHAR)
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @SimplePropertyAttribute(alias = "FIsReciprocal", dbType = Types.CHAR)
    public boolean isReciprocal() {
        return reciprocal;
    }

    public void setReciprocal(boolean reciprocal) {
        this.reciprocal = reciprocal;
    }
}
