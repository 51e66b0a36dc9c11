/*
 * Holds one organization's inputs for an account table reference change and lazily works out what
 * the change involves. The reference record is looked up once by master id, effective date and the
 * org's base data filter. It is then converted into an AccountTableRef that also depends on the
 * disable parameter. The two change flags are recomputed from the record on every call and keep
 * their field defaults when no record exists.
 */
package kd.fi.bd.accounttableref;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.QFBuilder;

public class SingleOrgExcuteParam implements Serializable {


    private static final long serialVersionUID = -8203182660042724402L;
    /** 业务组织 */
    private final long orgId;
    /** 生效日期 */
    private final Date excuteDate;
    /** 附属账簿引用主单据 id */
    private final long accountTableRefMasterId;
    /** 附属账簿引用DO, 职责同上 */
    private DynamicObject accountTableRefDO;
    /** 附属账簿引用, 用于分析 此次修改行为 */
    private AccountTableRef accountTableRef;
    /** 是否有科目切换 */
    private boolean isRefChanged = false;
    /** 是否有账簿切换 */
    private boolean isAccountTableChanged = true;
    /** 停用参数, 可空 */
    private DisableParam disableParam;


    protected SingleOrgExcuteParam(long orgId, Date excuteDate, long accountTableRefMasterId, DisableParam disableParam) {
        this.orgId = orgId;
        this.excuteDate = excuteDate;
        this.accountTableRefMasterId = accountTableRefMasterId;
        this.disableParam = disableParam;
    }

    public static SingleOrgExcuteParam create(long orgId, Date excuteDate, long accountTableRefMasterId, DisableParam disableParam) {
        return new SingleOrgExcuteParam(orgId, excuteDate, accountTableRefMasterId,  disableParam);
    }

    protected static  SingleOrgExcuteParam create(long orgId, Date excuteDate, long accountTableRefMasterId, DisableParam disableParam, DynamicObject accountTableRefDO) {
        SingleOrgExcuteParam singleOrgExcuteParam = new SingleOrgExcuteParam(orgId, excuteDate, accountTableRefMasterId,  disableParam);
        singleOrgExcuteParam.setAccountTableRefDO(accountTableRefDO);
        return singleOrgExcuteParam;
    }


    public long getOrgId() {
        return orgId;
    }

    protected Date getExcuteDate() {
        return excuteDate;
    }

    protected long getAccountTableRefMasterId() {
        return accountTableRefMasterId;
    }

    /**
     * Set after the first lookup so that a lookup that found nothing is not repeated on later
     * calls; a record supplied through the setter skips the lookup entirely.
     */
    private boolean isQuery = false;

    protected void setAccountTableRefDO(DynamicObject accountTableRefDO) {
        this.accountTableRefDO = accountTableRefDO;
    }

    public DynamicObject getAccountTableRefDO() {

        if (!isQuery && Objects.isNull(accountTableRefDO)) {

            QFBuilder masterFilter = new QFBuilder("masterid", "=", accountTableRefMasterId);
            masterFilter.add("enabledate", "=", excuteDate);
            masterFilter.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId));

            // The filter requires the enable date to equal the execution date exactly, not merely
            // to fall on or before it.
            accountTableRefDO = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttableref", masterFilter.toArray());

            isQuery = true;
        }

        return accountTableRefDO;
    }

    public AccountTableRef getAccountTableRef() {

        if (!Objects.isNull(getAccountTableRefDO()) && Objects.isNull(accountTableRef)) {
            // Built once from the record, date, org and disable parameter, and cached until
            // setDisableParam clears it.
            accountTableRef = AccountTableRefCastUtils.castFromDynamicObject(getAccountTableRefDO(), excuteDate, orgId, getDisableParam());
        }

        return accountTableRef;
    }

    protected DisableParam getDisableParam() {
        return disableParam;
    }

    protected void setDisableParam(DisableParam disableParam) {
        this.disableParam = disableParam;

        // 同时重置
        this.accountTableRef = null;
    }

    protected boolean isRefChanged() {

        if (!Objects.isNull(getAccountTableRefDO())) {
            // True as soon as any mapping entry is flagged ischange; with no record the default
            // false stands.
            isRefChanged = getAccountTableRefDO().getDynamicObjectCollection("mappingentry").stream().anyMatch(x->x.getBoolean("ischange"));
        }

        return isRefChanged;
    }

    protected boolean isAccountTableChanged() {

        if (!Objects.isNull(getAccountTableRefDO())) {
            // The table counts as changed when the entry flag is set, when there is no disable
            // parameter, or when the disable parameter deletes the record; with no record the
            // default true stands.
            isAccountTableChanged = getAccountTableRefDO().getBoolean("isentrychange") || null == getDisableParam() || getDisableParam().isDeleteRecord();
        }

        return isAccountTableChanged ;
    }
}
