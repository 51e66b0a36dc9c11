/*
 * Serializable, immutable description of one account to migrate: its codes, name, level, table,
 * organization, and source account and parent ids. The two-argument constructor fills only number
 * and orgId, leaving the other strings null and the numbers 0. Equality and hashing cover all
 * eight fields.
 */
package kd.fi.bd.vo.accountmigrate;

import java.io.Serializable;
import java.util.Objects;

public class AccountMigrateVO implements Serializable {

    private String number; // 编码
    private String name; // 名称
    private String longNumber; // 分层级的长编码
    private long orgId;
    private String srcAccountId; // 源科目ID
    private int level;
    private long accountTableId;
    private String srcParentAccId;

    /**
     * Because equality covers every field, an instance from this constructor equals only another
     * whose name, long number, source ids, level and table are likewise unset.
     */
    public AccountMigrateVO(String number, long orgId) {
        this.number = number;
        this.orgId = orgId;
    }

    /**
     * Values are stored as given. srcAccountId and srcParentAccId are strings, unlike the long
     * orgId and accountTableId.
     */
    public AccountMigrateVO(String number, String name, String longNumber, long orgId, String srcAccountId, int level, long accountTableId, String srcParentAccId) {
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
        this.orgId = orgId;
        this.srcAccountId = srcAccountId;
        this.level = level;
        this.accountTableId = accountTableId;
        this.srcParentAccId = srcParentAccId;
    }


    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getSrcAccountId() {
        return srcAccountId;
    }

    public int getLevel() {
        return level;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public String getSrcParentAccId() {
        return srcParentAccId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o != null && getClass() == o.getClass())) return false;
        AccountMigrateVO that = (AccountMigrateVO) o;
        // Primitives are compared with ==, and strings through Objects.equals, so null strings on
        // both sides match.
        return orgId == that.orgId &&
                level == that.level &&
                accountTableId == that.accountTableId &&
                Objects.equals(number, that.number) &&
                Objects.equals(name, that.name) &&
                Objects.equals(longNumber, that.longNumber) &&
                Objects.equals(srcAccountId, that.srcAccountId) &&
                Objects.equals(srcParentAccId, that.srcParentAccId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, name, longNumber, orgId, srcAccountId, level, accountTableId, srcParentAccId);
    }

    /**
     * Prints every field; a null string appears as null inside its quotes.
     */
    @Override
    public String toString() {
        return "AccountMigrateVO{" +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", longNumber='" + longNumber + '\'' +
                ", orgId=" + orgId +
                ", srcAccountId='" + srcAccountId + '\'' +
                ", level=" + level +
                ", accountTableId=" + accountTableId +
                ", srcParentAccId='" + srcParentAccId + '}';
    }
}
