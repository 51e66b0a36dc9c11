/*
 * Reads account migration records and turns them into a tree. The two load overloads share one
 * filter path: the number-based one builds an optional number filter and hands it to the
 * builder-based one. That one adds account table, enabled flag and optional creating-org
 * conditions, then loads bd_account_migrate. buildAccountTreeNode takes header info that must list
 * parents before children and links each node to the parent named in its long number. A separate
 * lookup loads assist-account change records by source account id.
 */
package kd.fi.bd.business.service.account.migrate;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.accountmigrate.consts.AccountMigrate;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateQueryService;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.accountmigrate.AccountMigrateHeaderInfo;
import kd.fi.bd.vo.accountmigrate.AccountMigrateVO;

/**
 * desc: 迁移科目查询
 **/
public class AccountMigrateQueryServiceImpl implements IAccountMigrateQueryService {

    /**
     * 迁移科目查询
     *
     * @param accountTableId     入参账表id
     * @param accountNumbers     科目编码
     * @return 迁移科目集合
     */
    @Override
    public DynamicObject[] queryAccountMigrate(long accountTableId, Set<Long> orgIds, String selectFields, Set<String> accountNumbers) {
        QFilterBuilder filters = new QFilterBuilder();
        // An empty or null number set adds no number condition, so every enabled record of the
        // table and orgs is loaded.
        if (CollectionUtils.isNotEmpty(accountNumbers)) {
            filters.add(new QFilter("number", "in", accountNumbers));
        }
        return queryAccountMigrate(filters, accountTableId, orgIds, selectFields);
    }

    @Override
    public DynamicObject[] queryAccountMigrate(QFilterBuilder filters, long accountTableId, Set<Long> orgIds, String selectFields) {
        // A null builder is allowed here. Otherwise the caller's builder is added to in place, so
        // reusing it across calls stacks the table, enable and org conditions again.
        if (filters == null) {
            filters = new QFilterBuilder();
        }
        filters.add(new QFilter("accounttable", "=", accountTableId));
        // Only records whose enable field is "1" are returned, whatever conditions the caller
        // supplied.
        filters.add(new QFilter("enable", "=", "1"));
        // With no org ids the org condition is left out, and records from every creating org
        // match.
        if (CollectionUtils.isNotEmpty(orgIds)) {
            filters.add(new QFilter("createorg", "in", orgIds));
        }
        return BusinessDataServiceHelper.load("bd_account_migrate",
                selectFields, filters.toArray());
    }

    @Override
    public DataSet queryAccountMigrate(QFilterBuilder filters, String selectFields, String orderByFileds) {
        // Unlike the overloads above, this adds no table or enable condition to the caller's
        // filters. The filters must not be null, because toArray is called on them directly.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_account_migrate", selectFields,
                filters.toArray(), orderByFileds, -1);
    }

    @Override
    public BiTreeNode<String, AccountMigrateVO> buildAccountTreeNode(LinkedHashSet<AccountMigrateHeaderInfo> headerInfos) {
        // 构建树形结构
        Map<String, BiTreeNode<String, AccountMigrateVO>> accountNumIndexMap = new HashMap<>(8);
        // Only the first level-1 entry becomes the root. Later level-1 entries fall through to the
        // parent lookup below.
        BiTreeNode<String, AccountMigrateVO> rootNode = null;
        for (AccountMigrateHeaderInfo headerInfo : headerInfos) {
            String number = headerInfo.getNumber();
            String longNumber = headerInfo.getLongNumber();
            String name = headerInfo.getName();
            int accLevel = headerInfo.getLevel();
            long orgId = headerInfo.getCreateOrgId();
            long accountTableId = headerInfo.getAccountTableId();
            String srcAccountId = headerInfo.getSrcAccountId();
            // 会计科目重复加入，直接跳过
            if (Objects.nonNull(accountNumIndexMap.get(number))) {
                continue;
            }
            if (accLevel == 1 && Objects.isNull(rootNode)) {
                rootNode = new BiTreeNode<>(number, new AccountMigrateVO(number, name, longNumber, orgId, srcAccountId, accLevel, accountTableId, null));
                accountNumIndexMap.put(number, rootNode);
                continue;
            }

            // The parent is the second-to-last segment of the long number, e.g.
            // "1001_100101_10010101" gives "100101". A single-segment long number yields its own
            // number, which is not yet indexed, so such an entry is dropped.
            String[] numbers = longNumber.split("_");
            String parentNumber = numbers.length > 1 ? numbers[numbers.length - 2] : numbers[0];
            // An entry whose parent has not been indexed yet is silently left out of the tree,
            // along with all its descendants. This is why the input order must put parents before
            // children.
            if (Objects.nonNull(parentNumber) && accountNumIndexMap.containsKey(parentNumber)) {
                BiTreeNode<String, AccountMigrateVO> parentNode = accountNumIndexMap.get(parentNumber);
                if (Objects.isNull(parentNode)) {
                    throw new IllegalArgumentException("parentNumber ： " + parentNumber + " isIllegal srcAccountId: " + srcAccountId);
                }
                // The child's VO also stores its parent's source account id.
                BiTreeNode<String, AccountMigrateVO> accountNode = new BiTreeNode<>(number, new AccountMigrateVO(number, name, longNumber, orgId, srcAccountId, accLevel, accountTableId, parentNode.getData().getSrcAccountId()));
                // 记录当前节点的索引
                accountNumIndexMap.put(number, accountNode);
                // 设置父节点
                accountNode.setParent(parentNode);
            }
        }
        // Null when the input holds no level-1 entry.
        return rootNode;
    }

    /**
     * 获取辅助核算项变更记录
     *
     * @param srcAccountIds 源科目ids
     * @return 辅助核算项变更记录
     */
    @Override
    public DynamicObject[] queryAssistChangeRecordsBySrcAccountIds(Set<String> srcAccountIds) {
        // Loads only the source account, start date, and before and after assist info of change
        // records matching any of the given source account ids.
        QFilter filter = new QFilter("srcaccount", "in", srcAccountIds);
        return BusinessDataServiceHelper.load("bd_asstaccount_change", AccountMigrate.ACCOUNT_ASSIST_CHANGE_FIELDS,
                filter.toArray());
    }
}
