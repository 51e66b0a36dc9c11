/*
 * Immutable snapshot of one account row, read once from a kd.bos.algo Row in the constructor and
 * then exposed only through getters. Column positions come from a caller-supplied map from field
 * name to column position, so one map serves every row of the same result, and the row's position
 * is passed in separately as index.
 */
package kd.fi.bd.interfaces.service.account.imc.model;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.Row;

/**
 * 会计科目行数据
 */
public class AccountDTO {

    private static final String TRUE_STR = "1";

    /**
     * 会计科目ID
     */
    private final long accountId;

    private final long masterId;

    /**
     * Index
     */
    private final int index;

    /**
     * Number
     */
    private final String number;

    /**
     * LongNumber
     */
    private final String longNumber;

    /**
     * 控制策略
     */
    private final String ctrlStrategy;

    /**
     * 层级
     */
    private final int level;

    /**
     * 创建组织
     */
    private final long createOrgId;

    /**
     * 开始日期
     */
    private final Date startDate;

    /**
     * 结束日期
     */
    private final Date endDate;

    /**
     * 是否明細賬戶
     */
    private final boolean leaf;

    /**
     * 是否启用
     */
    private final boolean enable;

    /**
     * 是否日記賬
     */
    private final boolean journal;

    /**
     * 是否银行科目
     */
    private final boolean bank;

    /**
     * 是否现金科目
     */
    private final boolean cash;

    /**
     * 是否现金等价物科目
     */
    private final boolean cashEquivalent;

    /**
     * 是否禁止手工录单
     */
    private final boolean manual;

    /**
     * Every field except number is read by column position looked up in fieldIndexMap by its field
     * name; number is read from the row by its column name instead.
     */
    public AccountDTO(Row row, int index, Map<String, Integer> fieldIndexMap) {
        // These (Long) casts unbox into primitive long fields, so a null id, masterid or createorg
        // value throws NullPointerException while the object is being built.
        this.accountId = (Long) row.get(fieldIndexMap.get("id"));
        this.masterId = (Long) row.get(fieldIndexMap.get("masterid"));
        // The index is not read from the row; it is whatever position the caller assigns to this
        // row.
        this.index = index;
        this.number = (String) row.get("number");
        this.longNumber = (String) row.get(fieldIndexMap.get("longnumber"));
        this.ctrlStrategy = (String) row.get(fieldIndexMap.get("ctrlstrategy"));
        this.level = row.getInteger(fieldIndexMap.get("level"));
        this.createOrgId = (Long) row.get(fieldIndexMap.get("createorg"));
        // Dates are kept as the same Date objects the row returned, and may be null because the
        // fields are reference types.
        this.startDate = (Date) row.get(fieldIndexMap.get("startdate"));
        this.endDate = (Date) row.get(fieldIndexMap.get("enddate"));
        this.leaf = row.getBoolean(fieldIndexMap.get("isleaf"));
        this.enable = row.getBoolean(fieldIndexMap.get("enable"));
        this.journal = row.getBoolean(fieldIndexMap.get("isjournal"));
        this.bank = row.getBoolean(fieldIndexMap.get("isbank"));
        this.cash = row.getBoolean(fieldIndexMap.get("iscash"));
        this.cashEquivalent = row.getBoolean(fieldIndexMap.get("iscashequivalent"));
        this.manual = row.getBoolean(fieldIndexMap.get("ismanual"));
    }

    public long getAccountId() {
        return accountId;
    }

    public long getMasterId() {
        return masterId;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public int getLevel() {
        return level;
    }

    public long getCreateOrgId() {
        return createOrgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isJournal() {
        return journal;
    }

    public boolean isBank() {
        return bank;
    }

    public boolean isCash() {
        return cash;
    }

    public boolean isCashEquivalent() {
        return cashEquivalent;
    }

    public boolean isManual() {
        return manual;
    }
}
