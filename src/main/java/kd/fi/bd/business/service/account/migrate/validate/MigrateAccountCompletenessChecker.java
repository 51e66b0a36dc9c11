/*
 * Checks that one account being migrated into one accounting org has a well-formed long number and
 * fits the account hierarchy, both on that org and on its ancestor orgs. apply reads the account
 * and org tree nodes from the task context, plus a map from org id to the account numbers present
 * on each org. It then runs three checks in turn. Every failure is reported under the LONGNUMBER
 * tip type, so a later failing check replaces the parameters of an earlier one. The helpers are
 * static and read only their arguments, apart from a per-thread lookup of each account table's
 * owning org.
 */
package kd.fi.bd.business.service.account.migrate.validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.accountmigrate.BuildMigrateAccData;
import kd.fi.bd.accountmigrate.TaskContext;
import kd.fi.bd.accountmigrate.enums.AccountControlTips;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateControlCheckerService;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;
import kd.fi.bd.vo.accountmigrate.AccountMigrateVO;

/**
 *
 *  【迁移组织】平台内账控检查迁移完整性和合理性算法
 *
 */

public class MigrateAccountCompletenessChecker implements IAccountMigrateControlCheckerService {

    /**
     * <p><b>Description：</b>
     * 迁移组织平台内账控和完整性检查接口
     *
     * @param taskContext 当前迁移账号上下文信息封装对象
     * @return 返回检查结果，键为账控提示类型，值为提示参数的JSON串
     */
    @Override
    public Map<String, String> apply(TaskContext taskContext) {
        Map<String, String> errTypeToParams = new HashMap<>();
        Tuple<BiTreeNode<String, AccountMigrateVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        BiTreeNode<String, AccountMigrateVO> accountNode = accOrgInfo.item1;
        BiTreeNode<Long, OrgVO> orgNode = accOrgInfo.item2;
        BuildMigrateAccData accountMigrateTreeNodeInfo = taskContext.getBuildMigrateAccData();

        String accountLongNumber = accountNode.getData().getLongNumber();
        Map<Long, Set<String>> orgToSrcAccNumMap = accountMigrateTreeNodeInfo.getOrgToSrcAccNumMap();

        //1、检查级次和长度是否准确
        long orgId = orgNode.getId();
        OrgVO org = orgNode.getData();
        AccountMigrateVO account = accountNode.getData();
        //账号编号，用来返回错误提示
        String accountNumber = account.getNumber();
        //账号层级
        int accountLevel = account.getLevel();
        // Level-1 accounts skip the format check. Deeper accounts must show one underscore per
        // step down in their long number.
        if (accountLevel > 1) {
            if (!checkAccLongNumber(accountLongNumber, accountLevel)) {
                //长度different
                errTypeToParams.put(AccountControlTips.LONGNUMBER.getControlType(), SerializationUtils
                        .toJsonString(new String[]{org.getName(), accountNumber}));
            }
        }

        //2、检查迁移父子层级关系
        if (!checkAccHierarchy(orgId, accountNode, orgToSrcAccNumMap)) {
            // Uses the same key as the format check, so when both fail, only these parameters
            // remain.
            errTypeToParams.put(AccountControlTips.LONGNUMBER.getControlType(), SerializationUtils
                    .toJsonString(new String[]{org.getName(), accountNumber}));
        }
        //3、校验迁移多版本层级关系
        if (!checkAccHierarchyOnOrgLevel(orgNode, accountNode, orgToSrcAccNumMap)) {
            // 迁移父子层级关系上下级版本不一致
            errTypeToParams.put(AccountControlTips.LONGNUMBER.getControlType(), SerializationUtils
                    .toJsonString(new String[]{org.getName(), accountNumber}));

        }
        return errTypeToParams;

    }

    /**
     * 校验下划线分隔的级数是否与级次一致、编码是否只包含数字、下划线和点
     */
    protected static boolean checkAccLongNumber(String accountLongNumber, int accountLevel) {

        char targetChar = '_';
        // Underscores are counted as level separators. A level-3 account such as 1001_01_02 has
        // two underscores and passes this step, while 1001_01 at level 3 fails.
        int count = (int) accountLongNumber.chars().filter(ch -> ch == targetChar).count();
        //如果级次与下划线数不一致，则不通过
        if (accountLevel != count + 1) {
            return false;
        }

        // Matches any character that is not a digit, underscore or dot. A single match fails the
        // number, so 1001_A1 is rejected and 1001_01 is accepted.
        String regex = "[^0-9_.]";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(accountLongNumber);
        //防止出现1.A01类似这种情况，需要校验编码不可包含字母
        if (!matcher.find()) {
            return true;
        }


        return false;
    }

    /**
     * 当前核算组织无此科目或为一级科目时视为合格；
     * 有此科目时，判断其父级科目在本组织是否存在
     */
    protected static boolean checkAccHierarchy(long orgId,
                                               BiTreeNode<String, AccountMigrateVO> accountNode,
                                               Map<Long, Set<String>> orgToSrcAccNumMap) {
        // Passes when the account is not on this org or is level 1. Otherwise the account's tree
        // parent must also be on this org. Example: the org holds {P, C}, where P is C's tree
        // parent, so C passes; if the org holds only C, it fails.
        AccountMigrateVO accountMigrateVO = accountNode.getData();

        //当前科目在当前组织不存在；或是一级科目，返回true，
        if (hasAccountNumOnCurrOrg(orgToSrcAccNumMap, orgId, accountMigrateVO.getNumber())
                || accountMigrateVO.getLevel() == 1) {
            return true;
        } else {
            //判断父级科目在当前组织是否存在
            Set<String> currOrgAllAccountNumbers = orgToSrcAccNumMap.get(orgId);

            //不为空，则判断父子关系
            if (CollectionUtils.isNotEmpty(currOrgAllAccountNumbers)) {
                // Level 1 has already returned true above, so this path only handles accounts
                // below the top level. The parent is taken from the account tree, not from source
                // data.
                BiTreeNode<String, AccountMigrateVO> parent = accountNode.getParent();
                //如果科目在当前机构下不存在父级，则返回false
                if (!currOrgAllAccountNumbers.contains(parent.getData().getNumber())) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Returns true when the account is absent from the org: the map has no entry for the org, its
     * set is empty, or its set lacks accNumber.
     */
    protected static boolean hasAccountNumOnCurrOrg(Map<Long, Set<String>> orgToSrcAccNumMap, long orgId, String accNumber) {

        //当前科目在当前组织不存在
        Set<String> currOrgAccNumbers = orgToSrcAccNumMap.get(orgId);
        return CollectionUtils.isEmpty(currOrgAccNumbers) || !currOrgAccNumbers.contains(accNumber);

    }

    /**
     * 检查跨版本层级关系是否一致
     */
    protected static boolean checkAccHierarchyOnOrgLevel(BiTreeNode<Long, OrgVO> orgNode,
                                                         BiTreeNode<String, AccountMigrateVO> accountNode,
                                                         Map<Long, Set<String>> orgToSrcAccNumMap) {
        // The account number here is the tree node id, whereas checkAccHierarchy uses the node
        // data's number.
        String accNumber = accountNode.getId();
        //当前科目在当前组织不存在,则不做层级关系校验
        if (hasAccountNumOnCurrOrg(orgToSrcAccNumMap, orgNode.getId(), accNumber)) {
            return true;
        }
        // A root org has no ancestors to compare against.
        if (Objects.isNull(orgNode.getParent())) {
            return true;
        }
        // The loop treats the ancestor list in order: the first ancestor lacking the account opens
        // a gap, and any later ancestor holding it fails. Example: ancestors [A, B], where A lacks
        // the account and B holds it; A sets isHiatus and B returns false.
        List<Long> allSuperOrgIds = orgNode.collectOnAncestors(BiTreeNode::getId);
        boolean isHiatus = false;
        for (Long parentOrg : allSuperOrgIds) {
            // This level-1 test does not depend on parentOrg, so it either returns false on the
            // first pass or has no effect at all.
            AccountMigrateVO accountMigrateVO = accountNode.getData();
            //一级科目需校验科目表主组织是否存在该科目
            if (accountMigrateVO.getLevel() == 1 && !isCurrFirstLevelAccCreateByTableOrg(orgToSrcAccNumMap, accNumber, accountMigrateVO.getAccountTableId())) {
                return false;
            }
            Set<String> pOrgAccNumbers = orgToSrcAccNumMap.get(parentOrg);

            //找到缺失该科目的上级组织即断点
            if (CollectionUtils.isEmpty(pOrgAccNumbers) || !pOrgAccNumbers.contains(accNumber)) {
                // isHiatus is never reset, so a single gap applies to every later ancestor in the
                // list.
                isHiatus = true;
            }
            //存在断点后，更上层org又有该科目时不通过
            if (isHiatus && CollectionUtils.isNotEmpty(pOrgAccNumbers) && pOrgAccNumbers.contains(accNumber)) {
                return false;
            }

        }
        //跨层级关系检查通过
        return true;
    }

    /**
     * 校验一级科目在所属科目表主组织中是否存在
     */
    protected static boolean isCurrFirstLevelAccCreateByTableOrg(Map<Long, Set<String>> orgToSrcAccNumMap, String accNumber, long accountTableId) {
        //科目表主组织有科目但不含此科目时，不允许迁移

        long tableOrgId = (Long) ThreadCache.get(accountTableId, () -> {
            // ThreadCache keeps the owning org id per account table id, so repeated first-level
            // checks on the same table within a thread reuse it rather than loading
            // bd_accounttable again.
            DynamicObject accountTable = BusinessDataServiceHelper
                    .loadSingleFromCache(accountTableId, "bd_accounttable", "org");
            return accountTable.getLong("org_id");
        });
        Set<String> tableOrgAccNumbers = orgToSrcAccNumMap.get(tableOrgId);

        // A table org with no recorded numbers passes. Only a non-empty set that lacks the number
        // fails.
        if (CollectionUtils.isNotEmpty(tableOrgAccNumbers) && !tableOrgAccNumbers.contains(accNumber)) {
            return false;
        }
        return true;
    }

}
