/*
 * Declares the loading and checking operations behind assist adding. They build org and account
 * subtrees, load account, org and assist entities into maps keyed by id, and find each use org's
 * latest accounts. They also decide per org and account number whether assist accounting is
 * included, and batch check business after a date.
 */
package kd.fi.bd.accversion;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

/**
 * Several return shapes match what the validation task reads from its context, such as the org id
 * to account number to flag map that isIncludeAssist consults, where a missing entry counts as
 * false.
 */
public interface AddingAssistService {
    /**
     * 加载查询的DynamicObject对象
     */
    DynamicObject queryAccountDynObj(long accountId, String... fields);

    /**
     * 构建组织树的子树
     */
    BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(int orgViewId, long rootOrgId);

    /**
     * 构建科目树的子树
     */
    BiTreeNode<String, AccountVO> buildSubTreeByAccountNumber(long accountTableId, String accountNumber, String longnumber, List<Long> useOrgIdList);

    /**
     * 获取所有使用组织的最新的对应科目的Id信息
     */
    Map<Long/* 组织Id */, OrgAccOwnershipVO> getAllSubLatestAccountInfoInUseOrgRange(long rootAccountId, List<Long> useOrgIdList, Date versionDate);


    /**
     * 根据科目Id列表获取科目实体
     */
    Map<Long/* 科目Id */, DynamicObject> loadAccountIdDynObjMap(Collection<Long> accountIds);

    /**
     * 根据组织Id列表获取组织实体
     */
    Map<Long, DynamicObject> loadOrgIdDynObjMap(Collection<Long> orgIds);

    /**
     * 根据辅助核算Id列表获取辅助核算实体
     */
    Map<Long, DynamicObject> loadAssistIdDynObjMap(Collection<Long> assistIds);

    /**
     * 判断各组织的科目是否包含辅助核算
     */
    Map<Long/* orgid */, Map<String/* number */, Boolean>> isAccountIncludeAssist(Map<Long/* 组织ID */, OrgAccOwnershipVO> orgAccOwnershipMap, List<AssistEntryVO> assistEntryVOList);


    /**
     * 批量校验指定日期之后的业务发生情况
     */
    Map<Long /* orgId */, Map<Long, Integer>> batchCheckAfterSpecificDate(long accTableId, Map<Long, Set<Long>> orgAccountMap, Date versionDate);

}
