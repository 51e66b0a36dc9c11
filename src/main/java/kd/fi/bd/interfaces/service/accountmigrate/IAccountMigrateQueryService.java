package kd.fi.bd.interfaces.service.accountmigrate;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.accountmigrate.AccountMigrateHeaderInfo;
import kd.fi.bd.vo.accountmigrate.AccountMigrateVO;

/**
 * 科目迁移查询服务
 */
public interface IAccountMigrateQueryService {
    /**
     * 查询当前组织的所有数据,科目迁移表单
     */
    DynamicObject[] queryAccountMigrate(long companyOrgId, Set<Long> usingBookTypeIdSet,String sortField, Set<String> status);

    /**
     * 查询当前组织的所有数据,科目迁移表单
     */
    DynamicObject[] queryAccountMigrate(QFilterBuilder filterBuilder, long accTableId, Set<Long> currentOrgIds, String sortField);

    /**
     * 只查询列表展示所需字段
     */
    DataSet queryAccountMigrate(QFilterBuilder filterBuilder, String fields, String sortField);

    /**
     * 构建数据
     */
    BiTreeNode<String, AccountMigrateVO> buildAccountTreeNode(LinkedHashSet<AccountMigrateHeaderInfo> accMigrateHeaderInfos);

    /**
     * 查询映射关系的 异动整合记录
     */
    DynamicObject[] queryAssistChangeRecordsBySrcAccountIds(Set<String> assistChangeIds);
}
