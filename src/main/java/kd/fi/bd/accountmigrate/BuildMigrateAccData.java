/*
 * Loads the accounts to be migrated for an organization tree and an account table, and shapes them
 * into account trees and task dependency trees, one per first-level number. The full constructor
 * runs its steps in a fixed order. First a loader queries account headers and their currency and
 * check-item entries, and packageHeaderProp fills the header, org-number and grouping maps. Unless
 * in check mode, collectAccountInfoByOrg then builds the org-number-to-account-id table,
 * buildAccountTreeNode turns each group into a tree, and buildOrgAccNode pairs each tree with the
 * org tree. The instance passes itself into those trees, so task contexts later read the same maps
 * through the getters, which return the live collections.
 */
package kd.fi.bd.accountmigrate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.accountmigrate.consts.AccountMigrate;
import kd.fi.bd.business.service.account.migrate.AccountMigrateCheckAdapter;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateQueryService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.OrgVO;
import kd.fi.bd.vo.accountmigrate.AccountMigrateHeaderInfo;
import kd.fi.bd.vo.accountmigrate.AccountMigrateVO;
import kd.fi.bd.vo.accountmigrate.MigActAsstEntryInfo;

/**
 *
 * 封装需要迁移的科目信息，将科目构建成树形结构
 *
 */
public class BuildMigrateAccData {
    // 组织树
    private BiTreeNode<Long, OrgVO> orgTreeNode;
    // 科目表
    private long accountTableId;
    // 需要迁移的科目编码
    private Set<String> accountNumbers = new HashSet<>(8);
    // 组织-源科目编码映射 orgId-srcAccountNumber
    private Map<Long, Set<String>> orgToSrcAccNumMap = new HashMap<>(8);
    // 源科目ID-科目头信息映射 srcAccountId->AccountMigrateHeaderInfo
    private Map<String, AccountMigrateHeaderInfo> srcAccIdToDyMap = new HashMap<>(8);
    // 组织-科目编码-源科目ID映射 orgId-accountNumber-srcAccountId
    private Table<Long, String, String> orgToAccInfoTable =
            HashBasedTable.create();
    // 编码序列科目树，用于异步处理 key:start number value:需要处理的源科目集合
    private Map<String, LinkedHashSet<AccountMigrateHeaderInfo>> accNumSeriesMap =
            new HashMap<>(8);
    // 异步编码序列科目树 key:start number value:科目树
    private Map<String, BiTreeNode<String, AccountMigrateVO>> allAccountTreeNodeMap =
            new HashMap<>(8);
    // 任务上下文依赖树
    private Map<String, DependBiTreeNode<TaskContext>> taskContextDependBiTreeNodeMap = new HashMap<>(8);
    //组织-科目编码-科目ID orgId-number-accountId
    private Table<Long, String, Long> orgAccNumberToAccIdTable =
            HashBasedTable.create();
    // 校验辅助项
    private Map<String, Set<MigActAsstEntryInfo>> migActAsstEntryInfoMap = new HashMap<>(8);

    // 校验币别
    private Map<String, Set<Long>> migActCurrencyIdMap = new HashMap<>(8);

    // 是否仅校验，为 false 时收集组织-科目关联关系
    private boolean isCheck;

    /**
     * Runs the loading steps in the order later steps need: buildAccountTreeNode reads
     * accNumSeriesMap filled by the loader, and buildOrgAccNode reads allAccountTreeNodeMap filled
     * by buildAccountTreeNode. A non-empty accountNumbers selects initMigrateAccounts, which loads
     * every enabled account of the table created by the chosen organizations; otherwise only
     * accounts whose long number starts with rootAccNumber are loaded.
     */
    public BuildMigrateAccData(BiTreeNode<Long, OrgVO> orgTreeNode, long accountTableId, boolean isCheck,
                               String rootAccNumber, Set<String> accountNumbers) {
        this.orgTreeNode = orgTreeNode;
        this.accountTableId = accountTableId;
        this.isCheck =isCheck;
        if (!CollectionUtils.isEmpty(accountNumbers)){
            this.initMigrateAccounts();
            // accountNumbers is assigned after the load because initMigrateAccounts does not read
            // it; collectAccountInfoByOrg below uses it as its number filter.
            this.accountNumbers = accountNumbers;
        }else {
            // 查找出以rootAccNumber为开头的科目
            this.initCurrSerisAccount(rootAccNumber);
        }
        // 刷新页面的时候不需要在这一步校验是否有关联关系的科目，后台处理迁移的时候需要校验
        if (!isCheck) {
            // 根据组织查询科目关系表，排除没有关联关系的科目
            this.collectAccountInfoByOrg();
        }
        // 构建用于异步查找的科目树
        this.buildAccountTreeNode();
        // 构建执行任务的依赖树（准备数据）
        this.buildOrgAccNode(orgTreeNode);
    }

    /**
     *  BuildMigrateAccData 业务参数为空时使用不需要校验
     * @param orgTreeNode  组织树
     * @param accountTableId 科目表Id
     */
    public BuildMigrateAccData(BiTreeNode<Long, OrgVO> orgTreeNode, long accountTableId){
        // Sets only the org tree and table id, so no query runs, every map and table stays empty
        // and isCheck stays false.
        this.orgTreeNode = orgTreeNode;
        this.accountTableId = accountTableId;
    }

    /**
     * 查找出长编码以baseAccNumber开头的科目和编码序列，过滤的编码序列基础数据为启用状态
     *
     * @param baseAccNumber 科目的基础编码
     */
    protected void initCurrSerisAccount(String baseAccNumber) {
        QFilterBuilder filters = new QFilterBuilder();
        // 初始化组织树
        Map<Long, BiTreeNode<Long, OrgVO>> orgNodeMap = BiTreeNode.toMap(orgTreeNode);
        // The key set is copied into a new set so the parent id can be added without touching the
        // map returned by BiTreeNode.toMap.
        Set<Long> orgIds = new HashSet<>(orgNodeMap.keySet());
        BiTreeNode<Long, OrgVO> orgTreeNodeParent = orgTreeNode.getParent();
        // The parent of the selected root is added only when it exists and has a positive id, so
        // accounts created by that parent are loaded too.
        if (orgTreeNodeParent!=null && orgTreeNodeParent.getId()>0){
            orgIds.add(orgTreeNodeParent.getId());
        }
        // Example: with baseAccNumber "1001" the pattern "1001%" matches long numbers such as
        // "1001", "1001_01" and also "10011", but not "2001".
        filters.add(new QFilter("longnumber", "like", baseAccNumber + "%"));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("createorg", "in", orgIds));
        IAccountMigrateQueryService queryService =
                BDGLServiceFactory.getService(IAccountMigrateQueryService.class);
        DataSet dataSet = queryService.queryAccountMigrate(filters, AccountMigrate.MIGRATE_CHECK_FIELDS, "level");
        // Each row builds one header, and packageHeaderProp registers it in the shared maps, so
        // the local object needs no further handling here.
        try(DataSet ds = dataSet){
            // 可迁移的科目ID集合
            Set<Long> migActIdSet = new HashSet<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                long id = row.getLong("id");
                migActIdSet.add(id);
                AccountMigrateHeaderInfo migAccInfo  =  new AccountMigrateHeaderInfo(id);
                packageHeaderProp(row,migAccInfo);
            }
            // 封装分录信息
            packageEntryInfo(migActIdSet);
        }
    }

    /**
     * 封装分录信息
     * @param migActIdSet 科目id集合
     */
    protected void packageEntryInfo(Set<Long> migActIdSet){
        IAccountMigrateQueryService queryService =
                BDGLServiceFactory.getService(IAccountMigrateQueryService.class);
        // With no account ids no query is made and the currency and check-item maps stay as they
        // are.
        if (!CollectionUtils.isEmpty(migActIdSet)){
            // 可迁移的科目分录信息
            QFilterBuilder idFilters = new QFilterBuilder();
            idFilters.add("id","in",migActIdSet);
            // Entry data is keyed back to the header through srcaccount rather than id, matching
            // the keys of srcAccIdToDyMap; one account can appear on many rows, and the
            // per-account sets below gather them.
            DataSet entryDataSet = queryService.queryAccountMigrate(idFilters, AccountMigrate.MIGRATE_CHECK_ENTRY_FIELDS, null);
            try(DataSet ds = entryDataSet){
                while (ds.hasNext()) {
                    Row row = ds.next();
                    String srcAccountId = row.getString("srcaccount");
                    // 币别
                    if ("descurrency".equals(row.getString("acctcurrency"))){
                        migActCurrencyIdMap.computeIfAbsent(srcAccountId,k->new HashSet<>(8))
                                .add(row.getLong("currencyentry.currency"));
                    }
                    // 辅助项
                    Long assistItemId = row.getLong("checkitementry.asstactitem");
                    // An account without check items reads null here, and an id of zero or less
                    // means the row carries no check item; either way nothing is added.
                    if (assistItemId != null && assistItemId>0) {
                        MigActAsstEntryInfo asstEntryInfo = new MigActAsstEntryInfo
                                (assistItemId,row.getBoolean("checkitementry.enaccheck"),
                                        row.getBoolean("checkitementry.isrequire"),row.getBoolean("checkitementry.isdetail"),
                                        row.getString("checkitementry.asstactitem.name"),
                                        row.getString("checkitementry.asstactitem.flexfield"));
                        migActAsstEntryInfoMap.computeIfAbsent(srcAccountId, x -> new HashSet<>(8))
                                .add(asstEntryInfo);
                    }
                }
            }
        }
    }

    /**
     * 根据组织，收集业务的科目数据，先查询科目关系，组织-科目
     * 采集的科目为可迁移的科目
     */
    protected void collectAccountInfoByOrg() {

        // Here the parent is included when getParentId is non-null and not zero, reading the id
        // rather than the parent node.
        Map<Long, BiTreeNode<Long, OrgVO>> treeNodeMap = BiTreeNode.toMap(orgTreeNode);
        Set<Long> allOrgIds = new HashSet<>(treeNodeMap.keySet());
        //同时考虑上级组织的关联关系
        Long parentId = orgTreeNode.getParentId();
        if (parentId!=null && !parentId.equals(0L)){
            allOrgIds.add(parentId);
        }
        //按创建组织收集orgID-科目ID映射
        Set<Long> accountIds = new HashSet<>(8);
        // accountIds gathers every account id seen by both lookups, including create-org rows
        // outside allOrgIds, while orgToAccountMap keeps only pairs for the chosen organizations.
        Map<Long, Set<Long>> orgToAccountMap = getAccountInfoByCreateOrgs
                (accountTableId,accountNumbers,allOrgIds,accountIds);
        //按使用组织关系补充orgID-科目ID映射
        getUseRelationShipByUseOrgs(allOrgIds,orgToAccountMap,accountIds);
        // Account ids are turned into numbers in one batched pass, and ids missing from the
        // current version of this table get no number and are dropped below. Example: org 100 uses
        // account 5001, but 5001 belongs to another table, so no number is found and org 100 gets
        // no row for it.
        if (accountIds.size()>0){
            //根据科目Id查询科目的编码
            Map<Long,String> idToNumberMap = new HashMap<>(8);
            QFilter tableFilter = new QFilter("accounttable_id","=",accountTableId);
            // BatchProcessUtil hands groups of ids to the lambda, which builds each group's query
            // with the same table filter and version end date.
            DataSet dataSet = BatchProcessUtil.batchQueryDataSet(accountIds,(ids)->{
                QFilter filter = new QFilter("id","in",ids).and(tableFilter);
                filter.and("enddate","=",AccountVersionUtil.getEndDate());
                return QueryServiceHelper.queryDataSet("queryAccountNumberById",
                        "bd_accountview","id, number",filter.toArray(), null,-1);
            });
            try(DataSet ds = dataSet){
                while (ds.hasNext()){
                    Row row = ds.next();
                    idToNumberMap.put(row.getLong("id"),row.getString("number"));
                }
            }
            // Fills orgAccNumberToAccIdTable as org, number, id; a second account id with the same
            // org and number overwrites the first.
            orgToAccountMap.entrySet().stream().forEach(entry->{
                Long orgId = entry.getKey();
                entry.getValue().stream().forEach(accountId->{
                    String accountNumber = idToNumberMap.get(accountId);
                    if (idToNumberMap.get(accountId)!=null){
                        orgAccNumberToAccIdTable.put(orgId,accountNumber,accountId);
                    }
                });
            });
        }

    }

    /**
     * 使用组织作为 创建组织，查询可迁移的科目信息
     * @param tableId 科目表ID
     * @param accountNumberSet 科目编码
     * @param allOrgIds 所有选择的组织Ids
     * @param accountIds 所有选择的组织的科目Ids
     * @return 组织ID-科目ID集合映射
     */
    protected Map<Long,Set<Long>> getAccountInfoByCreateOrgs(
            long tableId,Set<String> accountNumberSet, Set<Long> allOrgIds,Set<Long> accountIds){
        // 创建orgId-accountIds的映射
        Map<Long, Set<Long>> orgToAccountMap = new HashMap<>(8);
        // Rows are limited to this table, enabled accounts, the given numbers and the version
        // whose enddate equals AccountVersionUtil.getEndDate().
        QFilter filter = new QFilter("accounttable","in",tableId);
        filter.and(new QFilter("enable","=","1"));
        filter.and(new QFilter("number","in",accountNumberSet));
        filter.and(new QFilter("enddate","=", AccountVersionUtil.getEndDate()));
        //只查询需要的字段
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryCurrOrgAccount",
                "bd_accountview","id,createorg",
                filter.toArray(),null,-1);
        try(DataSet ds = dataSet){
            while (ds.hasNext()){
                Row row = ds.next();
                long orgId = row.getLong("createorg");
                long accountId = row.getLong("id");
                // 收集科目ID，用于查询科目编码
                accountIds.add(accountId);
                // Only pairs whose creating organization is among allOrgIds enter the map; the id
                // was already added to accountIds either way.
                if (allOrgIds.contains(orgId)){
                    orgToAccountMap.computeIfAbsent(orgId,k->new HashSet<>(8)).add(accountId);
                }
            }
        }
        return orgToAccountMap;
    }

    /**
     * 使用组织作为 使用组织，查询可迁移的科目信息
     * @param allOrgIds 所有选择的组织Ids
     * @param orgToAccountMap 存储科目的map
     * @param accountIds 所有选择的组织的科目Ids
     */
    protected void getUseRelationShipByUseOrgs(Set<Long> allOrgIds, Map<Long, Set<Long>> orgToAccountMap,Set<Long> accountIds) {
        // Reads the use relation directly from t_bd_account_u on the gl route. Rows are not
        // filtered by table, enable state or number, so ids of other tables are removed only by
        // the number lookup in collectAccountInfoByOrg.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select fdataid,b.fuseorgid from ");
        sqlBuilder.append(" t_bd_account_u b where ");
        sqlBuilder.appendIn(" fuseorgid ",new ArrayList<>(allOrgIds));
        DataSet dataSet = DB.queryDataSet("", DBRoute.of("gl"), sqlBuilder);
        try(DataSet ds = dataSet){
            while (ds.hasNext()){
                Row row = ds.next();
                long useOrgId = row.getLong("fuseorgid");
                long accountId = row.getLong("fdataid");
                accountIds.add(accountId);
                // Use organizations merge into the same map as creating organizations, so an org's
                // set holds both created and used account ids.
                orgToAccountMap.computeIfAbsent(useOrgId,k->new HashSet<>(8)).add(accountId);
            }
        }
    }

    /**
     * 按一级编码构建科目-组织任务依赖树
     * @param orgTreeNode 业务组织树
     */
    protected void buildOrgAccNode(BiTreeNode<Long, OrgVO> orgTreeNode){
        // Each first-level tree gets its own dependency tree under the same key, and this instance
        // is handed over so the TaskContext nodes can reach the loaded maps.
        for (Map.Entry<String, BiTreeNode<String, AccountMigrateVO>> accTreeEntry : allAccountTreeNodeMap.entrySet()) {
            String firstLevelNumber = accTreeEntry.getKey();
            BiTreeNode<String,AccountMigrateVO> accountTreeNode =  accTreeEntry.getValue();
            DependBiTreeNode<TaskContext> taskContextDependBiTreeNode =
                    AccountMigrateCheckAdapter.buildAccOrgTree(orgTreeNode, accountTreeNode,this);
            taskContextDependBiTreeNodeMap.put(firstLevelNumber, taskContextDependBiTreeNode);
        }
    }

    /**
     * 构建科目树
     */
    protected void buildAccountTreeNode() {
        // One account tree is built per first-level number from that group's headers, and the
        // result map uses the same keys as accNumSeriesMap.
        IAccountMigrateQueryService accountMigrateQueryService =
                (IAccountMigrateQueryService) BDGLServiceFactory.getService("IAccountMigrateQueryService");
        for (Map.Entry<String, LinkedHashSet<AccountMigrateHeaderInfo>> numSeries : accNumSeriesMap.entrySet()) {
            // 科目编码的第一级编码
            String firstLevelNumer = numSeries.getKey();
            LinkedHashSet<AccountMigrateHeaderInfo> headerInfos =  numSeries.getValue();
            BiTreeNode<String, AccountMigrateVO> accountTreeNode =
                    accountMigrateQueryService.buildAccountTreeNode(headerInfos);
            allAccountTreeNodeMap.put(firstLevelNumer,accountTreeNode);
        }
    }

    /**
     * 收集业务的科目数据
     */
    protected void initMigrateAccounts(){
        // Builds the same organization set as initCurrSerisAccount: the tree ids plus a positive
        // parent id.
        Map<Long, BiTreeNode<Long, OrgVO>> treeNodeMap = BiTreeNode.toMap(orgTreeNode);
        Set<Long> orgIds = new HashSet<>(treeNodeMap.keySet());
        BiTreeNode<Long, OrgVO> orgTreeNodeParent = orgTreeNode.getParent();
        if (orgTreeNodeParent!=null && orgTreeNodeParent.getId()>0){
            orgIds.add(orgTreeNodeParent.getId());
        }
        QFilterBuilder filters = new QFilterBuilder();
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("enable", "=", "1"));
        // If the org set were empty the createorg filter would be left out, and accounts of every
        // organization in the table would be loaded.
        if (kd.bos.util.CollectionUtils.isNotEmpty(orgIds)) {
            filters.add(new QFilter("createorg", "in", orgIds));
        }
        IAccountMigrateQueryService accountMigrateQueryService =
                (IAccountMigrateQueryService) BDGLServiceFactory.getService("IAccountMigrateQueryService");
        // 可迁移的科目ID集合
        Set<Long> migActIdSet = new HashSet<>(8);
        DataSet dataSet = accountMigrateQueryService.queryAccountMigrate(filters, AccountMigrate.MIGRATE_CHECK_FIELDS, "level");
        try(DataSet ds = dataSet){
            while (ds.hasNext()) {
                Row row = ds.next();
                long id = row.getLong("id");
                migActIdSet.add(id);
                AccountMigrateHeaderInfo migAccInfo  =  new AccountMigrateHeaderInfo(id);
                packageHeaderProp(row,migAccInfo);
            }
        }
        // Entries are loaded by a second query after the header dataset is closed, using the ids
        // collected above.
        packageEntryInfo(migActIdSet);
    }

    /**
     * These getters return the live collections, so a caller's changes are seen by every
     * TaskContext sharing this instance.
     */
    public Set<String> getAccountNumbers() {
        return accountNumbers;
    }

    public BiTreeNode<Long, OrgVO> getOrgTreeNode() {
        return orgTreeNode;
    }

    public void setOrgTreeNode(BiTreeNode<Long, OrgVO> orgTreeNode) {
        this.orgTreeNode = orgTreeNode;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Map<String, DependBiTreeNode<TaskContext>> getTaskContextDependBiTreeNodeMap() {
        return taskContextDependBiTreeNodeMap;
    }

    public Map<Long, Set<String>> getOrgToSrcAccNumMap() {
        return orgToSrcAccNumMap;
    }

    public Table<Long, String, String> getOrgToAccInfoTable() {
        return orgToAccInfoTable;
    }

    public Table<Long, String, Long> getOrgAccNumberToAccIdTable() {
        return orgAccNumberToAccIdTable;
    }

    /**
     * True means the full constructor never filled orgAccNumberToAccIdTable.
     */
    public boolean isCheck() {
        return isCheck;
    }

    public Map<String, AccountMigrateHeaderInfo> getSrcAccIdToDyMap() {
        return srcAccIdToDyMap;
    }

    public  Map<String, Set<MigActAsstEntryInfo>> getMigActAsstEntryInfoMap() {
        return migActAsstEntryInfoMap;
    }

    public Map<String, Set<Long>> getMigActCurrencyIdMap() {
        return migActCurrencyIdMap;
    }

    public Map<String, LinkedHashSet<AccountMigrateHeaderInfo>> getAccNumSeriesMap() {
        return accNumSeriesMap;
    }

    public Map<String, BiTreeNode<String, AccountMigrateVO>> getAllAccountTreeNodeMap() {
        return allAccountTreeNodeMap;
    }

    /**
     * 设置科目属性
     * @param row 科目行数据
     * @param migAccInfo 科目信息
     */
    protected void packageHeaderProp(Row row,AccountMigrateHeaderInfo migAccInfo){
        // Registers one header in three maps: create org to numbers, create org and number to
        // source id, and source id to header. In the last two a repeated key replaces the earlier
        // value.
        long createOrgId = row.getLong("createorg");
        String srcAccountId = row.getString("srcaccount");
        String accountNumber = row.getString("number");
        // 创建组织-科目编码
        orgToSrcAccNumMap.computeIfAbsent(createOrgId,k->new HashSet<>(8)).add(accountNumber);
        String longNumber = row.getString("longnumber");
        // 迁入科目
        orgToAccInfoTable.put(createOrgId,accountNumber,srcAccountId);
        // The first-level number is the part of the long number before the first "_", else before
        // the first "!", else the whole long number: "1001_01_02" gives "1001", "6602!01" gives
        // "6602", and "1122" stays "1122".
        String firstNumber = longNumber.contains("_")?longNumber.split("_")[0] :
                (longNumber.contains("!")? longNumber.split("!")[0] : longNumber);
        migAccInfo.setSrcAccountId(srcAccountId);
        migAccInfo.setNumber(accountNumber);
        migAccInfo.setLongNumber(longNumber);
        migAccInfo.setName(row.getString("name"));
        migAccInfo.setCreateOrgId(createOrgId);
        migAccInfo.setJournal(row.getBoolean("isjournal"));
        migAccInfo.setChangeCurrency(row.getBoolean("ischangecurrency"));
        migAccInfo.setAcNotice(row.getBoolean("acnotice"));
        migAccInfo.setAllowCa(row.getBoolean("isallowca"));
        migAccInfo.setCash(row.getBoolean("iscash"));
        migAccInfo.setBank(row.getBoolean("isbank"));
        migAccInfo.setCashEquivalent(row.getBoolean("iscashequivalent"));
        migAccInfo.setManual(row.getBoolean("ismanual"));
        migAccInfo.setQty(row.getBoolean("isqty"));
        migAccInfo.setLevel(row.getInteger("level"));
        // The table id comes from this instance, not from the row.
        migAccInfo.setAccountTableId(accountTableId);
        migAccInfo.setDc(row.getString("dc"));
        migAccInfo.setOrgControlLevel(row.getInteger("orgcontrollevel"));
        migAccInfo.setAcctCurrency(row.getString("acctcurrency"));
        migAccInfo.setAccrualdirection(row.getString("accrualdirection"));
        srcAccIdToDyMap.put(srcAccountId, migAccInfo);
        // Groups headers by first-level number, and the LinkedHashSet keeps the order in which
        // rows arrived, which buildAccountTreeNode receives unchanged.
        accNumSeriesMap.computeIfAbsent(firstNumber, k -> new LinkedHashSet<>(8)).add(migAccInfo);
    }

}
