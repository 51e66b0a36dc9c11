/*
 * Mutable header record for one account entered during account migration. It holds the account's
 * codes, name, table, level, direction, control level, currency and a group of boolean options,
 * plus sets of assist entries and currency ids. It is filled through setters after being
 * constructed with only an id. Its equality is built from the scalar fields alone and leaves both
 * sets out.
 */
package kd.fi.bd.vo.accountmigrate;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 科目数据录入表头信息
 */
public class AccountMigrateHeaderInfo {
    /**
     * 数据ID
     */
    private long id;
    /**
     * 源科目ID
     */
    private String srcAccountId;
    /**
     * 科目编码
     */
    private String number;
    /**
     * 科目长编码
     */
    private String longNumber;
    /**
     * 基础资料-科目表 Id -> bd_accounttable
     */
    private long accountTableId;
    /**
     * 科目级次
     */
    private int level;

    /**
     * 科目名称
     */
    private String name;
    /**
     * 借贷方向
     */
    private String dc;
    /**
     * 组织控制等级
     */
    private int orgControlLevel;
    /**
     * 科目币别
     */
    private String acctCurrency;
    /**
     * 创建组织
     */
    private long createOrgId;
    /**
     * 是否登日记账
     */
    private boolean isJournal;
    /**
     * isChangeCurrency, isAcNotice and isAllowCa, like isManual below, have plain getter and
     * setter pairs and take part in equals and hashCode.
     */
    private boolean isChangeCurrency;
    private boolean isAcNotice;
    private boolean isAllowCa;
    /**
     * 现金科目
     */
    private boolean isCash;
    /**
     * 银行科目
     */
    private boolean isBank;
    /**
     * 是否是现金等价物
     */
    private boolean isCashEquivalent;
    private boolean isManual;
    /**
     * 启用数量核算
     */
    private boolean isQty;
    /**
     * 核算维度信息
     */
    private Set<MigActAsstEntryInfo> assistEntryInfo = new HashSet<>(8);

    /**
     * 账户方向
     */
    private String accrualdirection;
    /**
     * 币别Id 信息
     */
    private Set<Long> currencyIds = new HashSet<>(8);

    /**
     * Only id is set here. Strings stay null, numbers 0 and flags false until their setters run,
     * while both sets start empty rather than null.
     */
    public AccountMigrateHeaderInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSrcAccountId() {
        return srcAccountId;
    }

    public void setSrcAccountId(String srcAccountId) {
        this.srcAccountId = srcAccountId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public boolean isJournal() {
        return isJournal;
    }

    /**
     * The boolean setters drop the is prefix, as setJournal does for isJournal, while their
     * getters keep it.
     */
    public void setJournal(boolean journal) {
        isJournal = journal;
    }

    public boolean isChangeCurrency() {
        return isChangeCurrency;
    }

    public void setChangeCurrency(boolean changeCurrency) {
        isChangeCurrency = changeCurrency;
    }

    public boolean isAcNotice() {
        return isAcNotice;
    }

    public void setAcNotice(boolean acNotice) {
        isAcNotice = acNotice;
    }

    public boolean isAllowCa() {
        return isAllowCa;
    }

    public void setAllowCa(boolean allowCa) {
        isAllowCa = allowCa;
    }

    public boolean isCash() {
        return isCash;
    }

    public void setCash(boolean cash) {
        isCash = cash;
    }

    public boolean isBank() {
        return isBank;
    }

    public void setBank(boolean bank) {
        isBank = bank;
    }

    public boolean isCashEquivalent() {
        return isCashEquivalent;
    }

    public void setCashEquivalent(boolean cashEquivalent) {
        isCashEquivalent = cashEquivalent;
    }

    public boolean isManual() {
        return isManual;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    public boolean isQty() {
        return isQty;
    }

    public void setQty(boolean qty) {
        isQty = qty;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }


    public int getOrgControlLevel() {
        return orgControlLevel;
    }

    public void setOrgControlLevel(int orgControlLevel) {
        this.orgControlLevel = orgControlLevel;
    }

    public String getAcctCurrency() {
        return acctCurrency;
    }

    public void setAcctCurrency(String acctCurrency) {
        this.acctCurrency = acctCurrency;
    }

    public String getAccrualdirection() {
        return accrualdirection;
    }

    public void setAccrualdirection(String accrualdirection) {
        this.accrualdirection = accrualdirection;
    }

    /**
     * Returns the live set, so entries a caller adds land in this header. Because it is a HashSet,
     * entries that are equal under MigActAsstEntryInfo equality are kept once.
     */
    public Set<MigActAsstEntryInfo> getAssistEntryInfo() {
        return assistEntryInfo;
    }

    /**
     * Replaces the set reference outright; passing null makes later getter calls return null.
     */
    public void setAssistEntryInfo(Set<MigActAsstEntryInfo> assistEntryInfo) {
        this.assistEntryInfo = assistEntryInfo;
    }

    /**
     * The same live-set behaviour applies: a currency id added twice is stored once.
     */
    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    /**
     * Stores the given set as is, without copying it.
     */
    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    /**
     * Every scalar field must match, while assistEntryInfo and currencyIds are ignored. Two
     * headers that differ only in assist entries or currencies are therefore equal, and an
     * instance of a subclass never equals one of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o != null && getClass() == o.getClass())) return false;
        AccountMigrateHeaderInfo that = (AccountMigrateHeaderInfo) o;
        // Primitive fields are compared with ==, and strings with Objects.equals, so two null
        // names count as equal.
        return id == that.id &&
                createOrgId == that.createOrgId &&
                isJournal == that.isJournal &&
                isChangeCurrency == that.isChangeCurrency &&
                isAcNotice == that.isAcNotice &&
                isAllowCa == that.isAllowCa &&
                isCash == that.isCash &&
                isBank == that.isBank &&
                isCashEquivalent == that.isCashEquivalent &&
                isManual == that.isManual &&
                isQty == that.isQty &&
                level == that.level &&
                accountTableId == that.accountTableId &&
                orgControlLevel == that.orgControlLevel &&
                Objects.equals(srcAccountId, that.srcAccountId) &&
                Objects.equals(number, that.number) &&
                Objects.equals(longNumber, that.longNumber) &&
                Objects.equals(name, that.name) &&
                Objects.equals(dc, that.dc) &&
                Objects.equals(acctCurrency, that.acctCurrency) &&
                Objects.equals(accrualdirection, that.accrualdirection);
    }

    /**
     * Hashes exactly the fields that equals compares. Since each of them has a setter, changing
     * one on a header held in a HashSet or used as a map key makes that header unreachable.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, srcAccountId, number, longNumber, name, createOrgId, isJournal, isChangeCurrency, isAcNotice, isAllowCa, isCash, isBank, isCashEquivalent, isManual, isQty, level, accountTableId, dc, orgControlLevel, acctCurrency, accrualdirection);
    }
}
