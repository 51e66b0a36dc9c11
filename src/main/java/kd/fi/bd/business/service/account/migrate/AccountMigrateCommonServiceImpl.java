/*
 * Shared helpers for account migration: building the org tree a migration works on, turning
 * assist-item change records into dated versions or entry rows, and writing assignment and
 * migration-status rows straight to the gl database. The check service uses the tree builder to
 * limit which orgs and accounts it examines. The database writers each wrap their statements in a
 * new transaction, marking it for rollback and rethrowing on any error, so their changes commit
 * apart from the caller's transaction.
 */
package kd.fi.bd.business.service.account.migrate;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateCommonService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

public class AccountMigrateCommonServiceImpl implements IAccountMigrateCommonService {

    @Override
    public BiTreeNode<Long, OrgVO> buildOrgTreeNode(long rootOrgId, boolean isIncludeChildOrg, long accountTableId) {
        DynamicObject accountTable = BusinessDataServiceHelper.loadSingleFromCache(accountTableId, "bd_accounttable", "org.id");
        long accountTableOrgId = accountTable.getLong("org.id");

        //科目表创建组织向下的组织树
        BiTreeNode<Long, OrgVO> orgTreeNode = BDUtil.buildSubTreeByOrgId(10, Optional.of(accountTableOrgId));
        //将组织转换成Map
        Map<Long, BiTreeNode<Long, OrgVO>> treeNodeMap = BiTreeNode.toMap(orgTreeNode);
        //根据rootOrgId找到对应这个组织作为根节点的子树
        BiTreeNode<Long, OrgVO> treeNode = treeNodeMap.get(rootOrgId);
        // Rejects an org outside the creating org's subtree with IllegalArgumentException.
        Preconditions.checkArgument(treeNode != null, ResManager.loadKDString("请选择科目表的创建组织或它的下级组织进行操作。", "AccountMigrateCommonServiceImpl_0", "fi-bd-common"));

        //定义返回值
        BiTreeNode<Long, OrgVO> rootOrgNode = null;
        //如果含下级组织，直接用查到的节点树作为返回值
        if (isIncludeChildOrg) {
            rootOrgNode = treeNode;
        } else {//如果不含下级，只保留指定组织节点
            // Without children, a new lone node that holds only the org id and name is returned
            // instead of the subtree.
            rootOrgNode = new BiTreeNode<>(treeNode.getId(), new OrgVO(treeNode.getData().getName()));
        }

        //获取指定组织的父组织
        BiTreeNode<Long, OrgVO> treeNodeParent = treeNode.getParent();
        if (treeNodeParent != null) {
            // The parent is attached as a new node with only its id and name, so callers can see
            // who the parent is but cannot walk its other children.
            BiTreeNode<Long, OrgVO> superOrgNode = new BiTreeNode<>(treeNodeParent.getId(), new OrgVO(treeNodeParent.getData().getName()));
            rootOrgNode.setParent(superOrgNode);
        }
        return rootOrgNode;
    }

    @Override
    public List<Tuple<Date, String>> parseVersionRecords(List<DynamicObject> assistItemsList) {
        Date defaultStartDate = AccountVersionUtil.getInitBeginDate();//起始版本
        List<Tuple<Date, String>> versionDateToAssInfos = new ArrayList<>(8);
        for (int i = 0; i < assistItemsList.size(); i++) {
            DynamicObject assistChangeDy = assistItemsList.get(i);
            String assistInfo = assistChangeDy.getString("beforeassistinfo");
            // Each record's before-info is valid from the previous record's start date. For
            // records A (starting d1) and B (starting d2), the output is (initial date, A.before),
            // (d1, B.before), (d2, B.after).
            Date startDate = (i == 0) ? defaultStartDate : assistItemsList.get(i - 1).getDate("startdate");

            versionDateToAssInfos.add(Tuple.create(startDate, assistInfo));
            //最新版本
            if (i == assistItemsList.size() - 1) {
                versionDateToAssInfos.add(Tuple.create(assistChangeDy.getDate("startdate"), assistChangeDy.getString("afterassistinfo")));
            }
        }
        return versionDateToAssInfos;
    }

    @Override
    public void buildAssignRelationShip(Long parentOrgCurrAccId, Long parentOrgId, Long useOrgId) {
        DynamicObject parentOrgAcc = QueryServiceHelper.queryOne("bd_accountview", "id,ctrlstrategy,createorg.id", new QFilter[]{new QFilter("id", "=",
                parentOrgCurrAccId)});
        // An unknown account id does nothing and writes nothing.
        if (parentOrgAcc == null) {
            return;
        }
        //先删除 把已有的删除
        try (TXHandle tx = TX.requiresNew("MigrateAccountSaveServiceImpl.buildAssignRelationShip")) {
            try {
                long createOrgId = parentOrgAcc.getLong("createorg.id");
                Object[] delParams = {parentOrgCurrAccId, createOrgId, useOrgId};
                // Deleting the matching row first lets a repeated call replace the registration
                // instead of adding a duplicate.
                DB.execute(DBRoute.of("gl"), "delete from t_bd_accountusereg where fdataid = ? and fcreateorgid = ? and fuseorgid = ?", delParams);
                //插入使用登记（分配关系）
                String ctrlstrategy = parentOrgAcc.getString("ctrlstrategy");
                String insertUseRegSql = "insert into t_bd_accountusereg(fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid) values(?,?,?,?,?,?,?)";
                // The creating org also becomes the admin org, the row is flagged as assigned
                // ("1"), and parentOrgId is recorded as the assigning org.
                Object[] useRegParams = {useOrgId, parentOrgCurrAccId, createOrgId, createOrgId, ctrlstrategy, "1", parentOrgId};
                DB.execute(DBRoute.of("gl"), insertUseRegSql, useRegParams);

                //t_bd_account_u
                Object[] accountUseParams = {parentOrgCurrAccId, useOrgId};
                // The same parameters drive both the delete and the insert, so after a call
                // exactly one use row exists for this account and use org.
                DB.execute(DBRoute.of("gl"), "delete from t_bd_account_u where fdataid = ? and fuseorgid = ?", accountUseParams);
                DB.execute(DBRoute.of("gl"), "insert into t_bd_account_u(fdataid,fuseorgid) values(?,?)", accountUseParams);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    @Override
    public void assItemChangeInfoTransferToAssItemEntry(String assItemChangeInfo, DynamicObject account) {
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");  //核算项目
        if (StringUtils.isEmpty(assItemChangeInfo)) {
            // An empty change string clears all existing entry rows.
            if (!CollectionUtils.isEmpty(assistEntry)) {
                assistEntry.clear();
            }
            return;
        }
        List<Map> assistItemChangeInfo = JSONArray.parseArray(assItemChangeInfo, Map.class);
        Set<Long> assistItemIds = assistItemChangeInfo.stream().filter(x -> null != x.get("assistitemid")).map(x -> Long.parseLong(x.get("assistitemid").toString()))
                .collect(Collectors.toSet());
        // If no change item has an assistitemid, the existing entries are left untouched.
        if (CollectionUtils.isEmpty(assistItemIds)) {
            return;
        }

        Map<Object, DynamicObject> asstactTypeMap = BusinessDataServiceHelper.loadFromCache(assistItemIds.toArray(), "bd_asstacttype");
        List<DynamicObject> assistItems = new ArrayList<>(8);
        for (Map map : assistItemChangeInfo) {
            if (null == map.get("assistitemid")) {
                continue;
            }
            // addNew appends to the live collection; the later clear removes these new rows
            // together with the old ones, and addAll puts back only the new ones, so the result
            // holds just the parsed items.
            DynamicObject dynamicObject = assistEntry.addNew();
            long assistitemid = Long.parseLong(map.get("assistitemid").toString());
            dynamicObject.set("asstactitem", asstactTypeMap.get(assistitemid));
            // Only the string "1" enables the check; isaccheck must be present, or equals throws
            // NullPointerException.
            dynamicObject.set("enaccheck", map.get("isaccheck").equals("1"));
            Object seq = map.get("srcseq");
            if (Objects.nonNull(seq)) {
                dynamicObject.set("seq", Integer.parseInt(map.get("srcseq").toString()));
            }
            // Every rebuilt entry is marked as required and as detail, whatever the change info
            // contained.
            dynamicObject.set("isrequire", true);
            dynamicObject.set("isdetail", true);
            assistItems.add(dynamicObject);
        }
        assistEntry.clear();
        assistEntry.addAll(assistItems);
    }

    @Override
    public void writeOutIntegratedStatus(LinkedHashSet<Map<String, Object>> saveResVOS) {
        // Runs on a background thread and returns right away, so the set must not be changed after
        // it is passed in.
        ThreadService.execute(() -> {
            List<Object[]> resultParams = new ArrayList<>(8);
            for (Map<String, Object> saveResVO : saveResVOS) {
                boolean isSuccess = Boolean.parseBoolean(saveResVO.get("isSuccess").toString());
                // Status "1" with result "success" means success; status "2" stores the row's
                // errorMessage instead.
                String migrateStatus = isSuccess ? "1" : "2";
                Object migrateResult = isSuccess ? "success" : saveResVO.get("errorMessage");
                resultParams.add(new Object[]{migrateStatus, migrateResult, saveResVO.get("srcAccId")});
            }

            String updateMigrateStatusSql = "update t_bd_account_migrate set fmigratestatus = ?, fmigrateresult = ? where fsrcaccountid = ? ;";
            // Updates go in batches of 500, each batch in its own transaction, so a failing batch
            // rolls back only its own rows and leaves earlier batches committed.
            BatchProcessUtil.batchProcess(500, resultParams, batchParams -> {
                try (TXHandle tx = TX.requiresNew("MigrateAccountSaveServiceImpl.writeOutIntegratedStatus")) {
                    try {
                        DB.executeBatch(DBRoute.of("gl"), updateMigrateStatusSql, batchParams);
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
                return null;
            });
        }, TaskType.FIBD_ACCOUNT_HEALTH_CHECK_TASK);
    }
}
