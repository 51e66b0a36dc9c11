package kd.fi.bd.interfaces.service.accountmigrate;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

/**
 * 科目迁移公共服务
 */
public interface IAccountMigrateCommonService {
    /**
     * 构建组织树,组织架构的单独过滤
     */
    BiTreeNode<Long, OrgVO> buildOrgTreeNode(long accTableId, boolean includeDisabledOrg,long companyOrgId);

    /**
     * 解析版本记录
     */
    List<Tuple<Date, String>> parseVersionRecords(List<DynamicObject> versionRecords);

    /**
     * 建立辅源数据移动
     * @param bookTypeId 账簿id
     * @param accountId 会计科目
     * @param accTableId 会计体系
     */
    void buildAssignRelationShip(Long bookTypeId,Long accountId,Long accTableId);

    /**
     * 辅助核算变更信息转换到辅助核算分录
     */
    void assItemChangeInfoTransferToAssItemEntry(String oldAssitemChange,DynamicObject entryDy);

    /**
     * 刷新迁移表迁移信息
     */
    void writeOutIntegratedStatus(LinkedHashSet<Map<String, Object>> upgradeResultDetailSet);
}
