/*
 * Holds one auxiliary-item entry of an account for migration: the item id, three flags, the item
 * name and a flex field. All six values are set once by the constructor and there are no setters,
 * so an instance keeps the values it was built with. Equality and hashing cover every field, so
 * two entries match only when the id, all three flags and both strings agree, which lets them
 * serve as set or map keys.
 */
package kd.fi.bd.vo.accountmigrate;

import java.util.Objects;

public class MigActAsstEntryInfo {

    private long assistItemId;
    // 是否勾选
    private boolean accheck;
    // 是否必录
    private boolean isRequire;
    // 是否明细核算
    private boolean isDetail;
    private String asstItemName;
    private String flexField;

    /**
     * The three booleans are adjacent, so passing them in the wrong order still compiles and
     * silently swaps the checked, required and detail meanings.
     */
    public MigActAsstEntryInfo(long assistItemId, boolean accheck, boolean isRequire, boolean isDetail, String asstItemName, String flexField) {
        this.assistItemId = assistItemId;
        this.accheck = accheck;
        this.isRequire = isRequire;
        this.isDetail = isDetail;
        this.asstItemName = asstItemName;
        this.flexField = flexField;
    }

    public long getAssistItemId() {
        return assistItemId;
    }

    public boolean isAccheck() {
        return accheck;
    }

    public boolean isRequire() {
        return isRequire;
    }

    public boolean isDetail() {
        return isDetail;
    }

    public String getAsstItemName() {
        return asstItemName;
    }

    public String getFlexField() {
        return flexField;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MigActAsstEntryInfo that = (MigActAsstEntryInfo) o;
        // Strings go through Objects.equals, so two entries whose name or flex field are both null
        // still count as equal.
        return assistItemId == that.assistItemId && accheck == that.accheck && isRequire == that.isRequire && isDetail == that.isDetail && Objects.equals(asstItemName, that.asstItemName) && Objects.equals(flexField, that.flexField);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping equal entries in the same hash
        // bucket.
        return Objects.hash(assistItemId, accheck, isRequire, isDetail, asstItemName, flexField);
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, so a null name prints as 'null' and an empty one
        // as ''.
        return "MigActAsstEntryInfo{" +
                "assistItemId=" + assistItemId +
                ", accheck=" + accheck +
                ", isRequire=" + isRequire +
                ", isDetail=" + isDetail +
                ", asstItemName='" + asstItemName + '\'' +
                ", flexField='" + flexField + '\'' +
                '}';
    }
}
