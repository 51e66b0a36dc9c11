/*
 * Checks, before any withdrawal, which accounts in each organization must stay assigned because
 * business already exists on them. For every organization in the context it reads the account
 * use-registration rows for the chosen account numbers. For each number with rows it asks
 * BizHappenUtils, and the tenant helper when multi-tenancy applies, whether later-period business
 * exists. A used account locks its parent accounts in that organization and the same numbers in
 * every ancestor organization of the assign tree. It records an error message both on the
 * OrgAccountInfo and in the context's error list.
 */
package kd.fi.bd.assign.unassign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.ctsy.CtsyAccountHelper;
import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BizHappenUtils;
import kd.fi.bd.vo.AssignOrgTreeNode;

/**
 * 校验反分配支持环境
 */
public class CheckUnAssignRes {

    private static final Log LOGGER = LogFactory.getLog(CheckUnAssignRes.class);
    /**
     * Looked up once per instance; its flags decide both whether tenant-side usage is checked and
     * which message wording is used.
     */
    private CtsyCommonService ctsyCommonService = BDGLServiceFactory.getService(CtsyCommonService.class);

    /**
     * Always returns true; callers learn the outcome from the ref flags and messages written into
     * assignCtx, or from a KDBizException when an organization no longer exists.
     */
    public boolean process(UnAssignCtx assignCtx) {

        checkRef(assignCtx);

        return true;
    }

    /**
     * Numbers with no use-registration row never appear in useRegRowsByNumber, so they are never marked
     * as referenced here.
     */
    private void checkRef(UnAssignCtx ctx) {
        Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = ctx.getOrgAndDatas();

        // 循环组织
        for(Map.Entry<Long,Map<String, OrgAccountInfo>> orgAndDatasEntry :orgAndDatas.entrySet()){
            long useOrgId = orgAndDatasEntry.getKey();
            Map<String, OrgAccountInfo> datasMap = orgAndDatasEntry.getValue();
            Set<String> numbers = datasMap.keySet();
            // Skipping empty sets also protects the SQL builder, which would otherwise produce an
            // IN list with no placeholders.
            if(null == numbers || numbers.size() == 0){
                continue;
            }
            // 获取科目使用登记
            Map<String, List<Object[]>> useRegRowsByNumber = getUseRegDataByAcctAndOrg(ctx, numbers, useOrgId);
            // 循环每个科目
            for(Map.Entry<String, List<Object[]>> useRegEntry : useRegRowsByNumber.entrySet()){
                String number = useRegEntry.getKey();
                List<Object[]> useRegRows = useRegEntry.getValue();
                // Only the first row that shows business is reported, so the tenant in the message
                // is the first one found, not a full list.
                AccountReferenceResult referenceResult = isAccountUsed(useRegRows);
                if(referenceResult.referenced){
                    // 上级父级数据全部被引用
                    unDisParentAndSelfAcct(datasMap, number);
                    // 处理科目上级父级组织下的科目被引用
                    unDisParentAndSelfOrgAcct(ctx, datasMap, number, useOrgId);
                    // 当前组织中的科目如果被使用了，不允许取消
                    // 核算组织
                    DynamicObject targetOrg = BusinessDataServiceHelper.loadSingleFromCache(useOrgId,
                                                                                                "bos_org", "id,number,name");
                    // Reached only when the organization cache lookup fails; this aborts the whole
                    // check instead of marking the account.
                    if (null == targetOrg) {
                        throw new KDBizException(String.format(ResManager.loadKDString("核算组织（ID=%s）已经不存在，要先清除脏数据才能继续操作。", "UnAssignHandle_11", "fi-bd-common", new Object[0]), useOrgId));
                    } else {
                        // 组织“ %1$s ”的科目“ %2$s ”已经发生业务，不允许取消分配。
                        String msg = String.format(ResManager.loadKDString("组织“%1$s ”的科目“%2$s ”已经发生业务，不允许取消分配。", "CheckUnAssignRes_0", "fi-bd-common", new Object[0]), targetOrg.getString("name"), number);
                        // With multi-tenancy on, the tenant-aware message replaces the default,
                        // using the tenant label carried in referenceResult.
                        if (ctsyCommonService.isCtsyEnabled()) {
                            // %1$s租户：组织名称：%2$s 科目编码：%3$s 已经发生业务，不允许取消分配。
                            msg = String.format(ResManager.loadKDString("%1$s租户：组织名称：%2$s 科目编码：%3$s 已经发生业务，不允许取消分配。", "CheckUnAssignRes_1", "fi-bd-common", new Object[0]), referenceResult.tenantName, targetOrg.getString("name"), number);
                        }
                        // 设置科目信息
                        OrgAccountInfo orgAccountInfo = datasMap.get(number);
                        // The entry exists because number came from datasMap's own key set via the
                        // SQL filter.
                        orgAccountInfo.setMsg(msg);
                        // 设置提示消息
                        ctx.getAcctCheckErrMsg().add(msg);
                    }
                }
            }

        }

    }

    /**
     * 处理科目父组织关联的科目父科目
     * @param ctx
     * @param datasMap
     * @param number
     * @param useOrgId
     */
    private void unDisParentAndSelfOrgAcct(UnAssignCtx ctx, Map<String, OrgAccountInfo> datasMap, String number, long useOrgId) {
        // 取消分配的组织树
        Map<Long, AssignOrgTreeNode> treeMap = ctx.getAssignOrgTreeNodeMap();
        // 获取所有组织的科目
        Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = ctx.getOrgAndDatas();
        // 设置上级的组织科目引用信息
        setParentOrgAcctRef(number, useOrgId, treeMap, orgAndDatas);

    }

    /**
     * Recurses upward one tree level per call and stops when the node is missing from treeMap, the
     * parent id is null or not positive, or the parent organization has no account data in this
     * withdrawal.
     */
    private void setParentOrgAcctRef(String number, long useOrgId,
                                     Map<Long, AssignOrgTreeNode> treeMap,
                                     Map<Long, Map<String, OrgAccountInfo>> orgAndDatas) {
        AssignOrgTreeNode treeNode = treeMap.get(useOrgId);
        if(treeNode == null){
            return;
        }
        Long parentOrgId = treeNode.getParentId();
        // A parent id of 0 or below is treated as the tree root, ending the walk.
        if(null!=parentOrgId && Long.compare(parentOrgId, 0L) > 0 ){
            Map<String, OrgAccountInfo> orgAccount = orgAndDatas.get(parentOrgId);
            if(null != orgAccount){
                // 设置上级组织科目引用状态
                if (orgAccount.containsKey(number)) {
                    orgAccount.get(number).setRef(true);
                }
                // 处理该组织下 科目的父级科目
                unDisParentAndSelfAcct(orgAccount, number);
                // 继续找上级组织
                setParentOrgAcctRef(number, parentOrgId, treeMap, orgAndDatas);
            }
        }
    }

    /**
     * 不允许取消分配组织的父级科目及其父级科目
     * @param datasMap
     * @param number
     */
    private void unDisParentAndSelfAcct(Map<String, OrgAccountInfo> datasMap, String number) {
        // Any key that number starts with is marked, so the account itself and prefix parents
        // are locked; for number "100201", keys "1002" and "100201" match, while "0201" does not.
        for(Map.Entry<String, OrgAccountInfo> datasEntry : datasMap.entrySet()){
            String acctNum = datasEntry.getKey();
            if(number.startsWith(acctNum)){
                // 上级及自身不允许取消
                OrgAccountInfo parentAndSelfAccountInfo = datasMap.get(acctNum);
                parentAndSelfAccountInfo.setRef(true);
            }
        }
    }

    /**
     * 根据科目编码查询当前组织 的科目使用登记记录
     *
     * @param ctx
     * @param orgId
     * @param numbers
     * @return key:number, list<0:accountId, 1:useOrgId, 2: number>
     */
    protected Map<String, List<Object[]>> getUseRegDataByAcctAndOrg(UnAssignCtx ctx, Set<String> numbers, Long orgId) {
        // Builds a parameterized query: organization id, account table id, then one placeholder
        // per number in iteration order of the set.
        List<Object> useregSqlParams = new ArrayList<>(10);
        StringBuilder useRegSqlByNumber = new StringBuilder();
        useRegSqlByNumber.append(
                " select reg.fdataid fdataid, reg.fuseorgid fuseorgid, acct.fmasterid fmasterid, acct.fnumber ");
        useRegSqlByNumber.append(" from T_BD_AccountUseReg reg ");
        useRegSqlByNumber.append(" left join t_bd_account acct on reg.FDATAID = acct.fid ");
        useRegSqlByNumber.append(" where reg.fuseorgid = ? ");
        useregSqlParams.add(orgId);
        useRegSqlByNumber.append(" and acct.faccounttableid = ? ");
        useregSqlParams.add(ctx.getAccountTableId());
        useRegSqlByNumber.append(" and acct.fnumber in( ");
        numbers.forEach(k -> {
            useRegSqlByNumber.append("?,");
        });
        useregSqlParams.addAll(numbers);
        // Drops the trailing comma from the last placeholder; with numbers {"1001","1002"} the
        // clause becomes "in( ?,? )" with params [orgId, tableId, "1001", "1002"].
        useRegSqlByNumber.deleteCharAt(useRegSqlByNumber.length() - 1).append(" ) ");

        // Runs against the gl route and groups rows by account number, since one number may have
        // several registration rows (different account ids) for the organization.
        return DB.query(DBRoute.of("gl"),
                useRegSqlByNumber.toString(), useregSqlParams.toArray(), rs -> {
                    Map<String, List<Object[]>> rsParams = new HashMap<>(16);
                    while (rs.next()) {
                        Object[] paramsNew = new Object[3];
                        Long fdataid = rs.getLong("fdataid");
                        Long fuseorgid = rs.getLong("fuseorgid");
                        String fnumber = rs.getString("fnumber");
                        paramsNew[0] = fdataid;
                        paramsNew[1] = fuseorgid;
                        paramsNew[2] = fnumber;
                        // Each array keeps the order documented above: account id, use
                        // organization id, number; isAccountUsed casts positions 0 and 1 as Long.
                        rsParams.computeIfAbsent(fnumber, k -> new ArrayList<>(10)).add(paramsNew);
                    }
                    // 未关联返回空对象
                    return rsParams;
                });
    }

    /**
     * 判断科目在使用组织下是否已发生业务
     *
     * @param useRegRows
     * @return referenced 为 true：已发生业务
     */
    private AccountReferenceResult isAccountUsed(List<Object[]> useRegRows) {
        //科目id
        final Set<Long> accIds = useRegRows.stream().map(x -> (Long)x[0]).collect(Collectors.toSet());
        //科目id和启用日期
        final DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "id,startdate",
                new QFilter("id", "in", accIds).toArray());
        // Start dates are keyed by account id so each registration row can look up the date from
        // which later-period business is counted.
        final Map<Long, Date> idDateMap = accounts.stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getDate("startdate")));

        //遍历其中的组织
        for (Object[] objects : useRegRows) {
            long accId = (Long)objects[0];
            Long useOrgId = (Long)objects[1];
            final Date date = idDateMap.get(accId);
            // A missing account only logs an error; the loop still goes on and passes that null
            // date to the checks below.
            if (date == null) {
                LOGGER.error("failed to find account:" + accId);
            }
            //（不考虑数据范围）检查是否使用
            if (BizHappenUtils.existOnLaterPeriods(accId, Collections.singleton(useOrgId), date)) {
                return new AccountReferenceResult(true, ResManager.loadKDString("当前", "CheckUnAssignRes_7", "fi-bd-common", new Object[0]));
            }
            //启用ctsy且为主租户时，检查组织对应租户下的使用情况
            CtsyTenant ctsyTenant;
            // Tenant-side usage is checked only from the main tenant, and only when the
            // organization maps to a tenant; the tenant id then becomes the label shown in the
            // message.
            if (ctsyCommonService.isCtsyEnabled() && ctsyCommonService.isMainTenant()) {
                if ((ctsyTenant = BDUtil.getCtsyTenant(useOrgId)) != null) {
                    if (new CtsyAccountHelper(ctsyTenant).existBizOnLaterPeriods(accId, useOrgId, date)) {
                        return new AccountReferenceResult(true, ctsyTenant.getTenantId());
                    }
                }
            }
        }
        // No row showed business, so the flag is false; the label is unused by checkRef in that
        // case.
        return new AccountReferenceResult(false, ResManager.loadKDString("当前", "CheckUnAssignRes_7", "fi-bd-common", new Object[0]));
    }

    /**
     * Pairs the used flag with the tenant label that fills the first slot of the multi-tenant
     * message.
     */
    private static class AccountReferenceResult {

        private final boolean referenced;

        private final String tenantName;

        public AccountReferenceResult(boolean referenced, String tenantName) {
            this.referenced = referenced;
            this.tenantName = tenantName;
        }
    }

    /**
     * Alternative check based on account comparison rather than business records: any account id
     * that AccountRefUtils reports as enabled for the organization is locked with its own message.
     */
    private void checkTableEnable(UnAssignCtx ctx) {
        // 循环每个组织，判断该组织下科目是否被关联了。
        Map<Long, Map<String, OrgAccountInfo>> orgAndDatas = ctx.getOrgAndDatas();
        for(Map.Entry<Long,Map<String, OrgAccountInfo>> orgAndDatasEntry :orgAndDatas.entrySet()){
            long useOrgId = orgAndDatasEntry.getKey();
            Map<String, OrgAccountInfo> datasMap = orgAndDatasEntry.getValue();
            List<Long> dataIds = new ArrayList<>(10);
            for(Map.Entry<String, OrgAccountInfo> datasEntry : datasMap.entrySet()){
                // All account ids of every selected number are sent in one call per organization.
                dataIds.addAll(datasEntry.getValue().getAccountIds());
            }
            // key:accountid value:该科目下的ref状态
            Map<Long, Boolean> isEnableMap = AccountRefUtils.isAccountTableRefEnabled(useOrgId, dataIds);
            // The map is keyed by account id, so the number is recovered from the account record
            // before matching datasMap.
            for(Map.Entry<Long, Boolean> isEnableEntry : isEnableMap.entrySet()){
                if(isEnableEntry.getValue()){
                    // 查找科目
                    DynamicObject accountObj = BusinessDataServiceHelper.loadSingleFromCache(isEnableEntry.getKey(), "bd_accountview", "number");
                    if(accountObj != null){
                        // Accounts whose number is not among this organization's selections are
                        // ignored even if a comparison exists.
                        if(!datasMap.containsKey(accountObj.getString("number"))){
                            continue;
                        }
                        String number = accountObj.getString("number");
                        OrgAccountInfo orgAccountInfo = datasMap.get(number);
                        orgAccountInfo.setRef(true);
                        // 编码为“%1$s”的科目在组织“%2$s”已经做了科目对照，不允许取消分配。
                        String msg = String.format(ResManager.loadKDString(
                                "编码为“%1$s”的科目在组织“%2$s”已经做了科目对照，不允许取消分配。", "CheckUnAssignRes_6", "fi-bd-common", new Object[0]),
                                number, orgAccountInfo.getOrgName());
                        orgAccountInfo.setMsg(msg);
                        ctx.getAcctCheckErrMsg().add(msg);
                    }
                }
            }
        }
    }

}
