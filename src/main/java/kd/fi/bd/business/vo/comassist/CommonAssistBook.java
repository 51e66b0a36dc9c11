/*
 * Persistent entity mapped to the T_BD_ACCOUNTBOOKS table on the fibd route, with its entry rows
 * held as a CommonAssistEntry collection. The SimplePropertyAttribute on each getter names the
 * column and SQL type used for that property, and the setters only assign fields, so the whole
 * mapping sits on the getters. The boolean bizUnit flag is declared with a CHAR column.
 */
package kd.fi.bd.business.vo.comassist;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 核算维度底表实体 -- 映射主表和分录
 */
@DataEntityTypeAttribute(tableName = "T_BD_ACCOUNTBOOKS", dbRouteKey = "fibd")
public class CommonAssistBook implements Serializable {

    private static final long serialVersionUID = -45414517727056964L;

    private long id;
    private long orgId;
    private long bookTypeId;
    /** 编码 */
    private String number;
    /** 是否为业务单元维度 */
    private boolean bizUnit;

    /**
     * Starts as an empty list, so getEntries never returns null on a fresh object, although
     * setEntries can replace it with any list, including null.
     */
    private List<CommonAssistEntry> entries = new ArrayList<>(2);

    /**
     * FID is the primary key, and id stays 0 until it is set.
     */
    @SimplePropertyAttribute(alias = "FID", dbType = Types.BIGINT, isPrimaryKey = true)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FOrgId", dbType = Types.BIGINT)
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    @SimplePropertyAttribute(alias = "FBooksTypeId", dbType = Types.BIGINT)
    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    @SimplePropertyAttribute(alias = "FNumber", dbType = Types.VARCHAR)
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @SimplePropertyAttribute(alias = "FIsBizUnit", dbType = Types.CHAR)
    public boolean isBizUnit() {
        return bizUnit;
    }

    public void setBizUnit(boolean bizUnit) {
        this.bizUnit = bizUnit;
    }

    /**
     * Entry rows are described by CommonAssistEntry's own table annotation. The getter returns the
     * live list, so a caller that adds to it changes this entity.
     */
    @CollectionPropertyAttribute(collectionItemPropertyType = CommonAssistEntry.class)
    public List<CommonAssistEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<CommonAssistEntry> entries) {
        this.entries = entries;
    }
}
