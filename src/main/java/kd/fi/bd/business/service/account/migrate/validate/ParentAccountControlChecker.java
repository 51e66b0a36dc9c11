/*
 * Compares one migrating account's control settings with those of its source parent account and
 * reports each way the child differs or is looser. apply takes the account tree node and the org
 * node from the task context. It then looks up header info for both source accounts in
 * BuildMigrateAccData, along with the currency and assist-entry maps held there. Each check adds
 * its own tip type, so one account can yield many entries. The org name and the two account
 * numbers make up most message parameters. Top-level accounts, and accounts whose source parent
 * has no header info, produce an empty map.
 */
package kd.fi.bd.business.service.account.migrate.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.accountmigrate.BuildMigrateAccData;
import kd.fi.bd.accountmigrate.TaskContext;
import kd.fi.bd.accountmigrate.enums.AccountControlTips;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateControlCheckerService;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;
import kd.fi.bd.vo.accountmigrate.AccountMigrateHeaderInfo;
import kd.fi.bd.vo.accountmigrate.AccountMigrateVO;
import kd.fi.bd.vo.accountmigrate.MigActAsstEntryInfo;

/**
 * 【迁移组织】迁移科目与父级科目账控一致性检查器
 */
public class ParentAccountControlChecker implements IAccountMigrateControlCheckerService {

    /**
     * 检查当前科目与父级科目的账控一致性
     *
     * @param taskContext 当前迁移账号上下文信息封装对象
     * @return 返回检查结果，键为账控提示类型，值为提示参数的JSON串
     */
    @Override
    public Map<String, String> apply(TaskContext taskContext) {

        Tuple<BiTreeNode<String, AccountMigrateVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        BiTreeNode<String, AccountMigrateVO> accTreeNode = accOrgInfo.item1;
        BiTreeNode<Long, OrgVO> orgTreeNode = accOrgInfo.item2;
        String orgName = orgTreeNode.getData().getName();
        //当前节点的层级
        int level = accTreeNode.getData().getLevel();
        Map<String, String> errTypeToParams = new HashMap<>();
        //判断当前节点是否为一级节点
        if (level == 1) {
            // A level-1 account has no parent to compare with.
            return errTypeToParams;
        }

        BuildMigrateAccData buildMigrateAccData = taskContext.getBuildMigrateAccData();
        // Both headers are this org's own source accounts, found by the org and the numbers of the
        // account and of its tree parent (the tree node's data holds one org's records only).
        String srcAccountId = buildMigrateAccData.getOrgToAccInfoTable().get(orgTreeNode.getId(), accTreeNode.getId());
        //父源科目id
        String srcParentAccId = buildMigrateAccData.getOrgToAccInfoTable().get(orgTreeNode.getId(), accTreeNode.getParent().getId());
        //当前科目
        AccountMigrateHeaderInfo currAccountDy = buildMigrateAccData.getSrcAccIdToDyMap().get(srcAccountId);

        //父级科目
        AccountMigrateHeaderInfo oldParentAccountDy = buildMigrateAccData.getSrcAccIdToDyMap().get(srcParentAccId);

        // With no parent header there is nothing to compare, so an empty map is returned.
        if (oldParentAccountDy == null) {
            return errTypeToParams;
        }


        // In messages the child's number comes from the tree node id, and the parent's number
        // comes from its header.
        String accountNumber = accTreeNode.getId();
        String pAccNumber = oldParentAccountDy.getNumber();

        //superDirection：方向；
        String superDirection = oldParentAccountDy.getAccrualdirection();
        String currDirection = currAccountDy.getAccrualdirection();
        //与父级科目借贷方向不一致
        if (!superDirection.equals(currDirection)) {
            // Direction values are compared as strings; any difference is reported with both
            // values.
            errTypeToParams
                    .put(AccountControlTips.PARENT_DIRECRION.getControlType(), SerializationUtils.toJsonString(new String[]{orgName,
                            pAccNumber, superDirection, accountNumber, currDirection}));
        }
        //superControlLevel：控制层次；
        int superControlLevel = oldParentAccountDy.getOrgControlLevel();
        int currControlLevel = currAccountDy.getOrgControlLevel();

        //当前控制层次小于父级控制层次，errTips
        if (currControlLevel < superControlLevel) {
            // A lower number on the child fails. With parent level 2, a child at level 1 is
            // reported, and a child at 2 or 3 is not.
            errTypeToParams
                    .put(AccountControlTips.PARENT_CONTROLLEVEL.getControlType(), SerializationUtils.toJsonString(new String[]{orgName,
                            pAccNumber, superControlLevel + "", accountNumber, currControlLevel + ""}));
        }
        //父级不允许CA维度而子级允许
        if (!oldParentAccountDy.isAllowCa() && currAccountDy.isAllowCa()) {
            // For CA and manual entry, the child may switch the flag off but not on when the
            // parent has it off.
            errTypeToParams
                    .put(AccountControlTips.PARENT_ISALLOWCA.getControlType(), SerializationUtils.toJsonString(new String[]{orgName,
                            pAccNumber, accountNumber}));
        }
        //父级不允许手工录入而子级允许
        if (!oldParentAccountDy.isManual() && currAccountDy.isManual()) {
            errTypeToParams.put(AccountControlTips.PARENT_ISMANUAL.getControlType(), SerializationUtils.toJsonString(new String[]{orgName,
                    pAccNumber, accountNumber}));
        }
        //是现金科目
        boolean superOrgAccIsCash = oldParentAccountDy.isCash();
        boolean currAccIsCash = currAccountDy.isCash();
        // From cash through quantity the rule runs the other way. A flag set on the parent must
        // stay set on the child, while the child may add a flag the parent lacks.
        if (superOrgAccIsCash && !currAccIsCash) {
            errTypeToParams
                    .put(AccountControlTips.PARENT_ISCASH.getControlType(), SerializationUtils.toJsonString(new String[]{orgName, pAccNumber,
                            accountNumber}));
        }
        //是银行科目
        boolean superBank = oldParentAccountDy.isBank();
        boolean currBank = currAccountDy.isBank();
        if (superBank && !currBank) {
            errTypeToParams
                    .put(AccountControlTips.PARENT_ISBANK.getControlType(), SerializationUtils.toJsonString(new String[]{orgName, pAccNumber,
                            accountNumber}));
        }
        //是现金等价物科目
        boolean superCashequivalent = oldParentAccountDy.isCashEquivalent();
        boolean currCashequivalent = currAccountDy.isCashEquivalent();
        if (superCashequivalent && !currCashequivalent) {
            errTypeToParams.put(AccountControlTips.PARENT_ISCASHEQUIVALENT.getControlType(), SerializationUtils
                    .toJsonString(new String[]{orgName, pAccNumber, accountNumber}));
        }
        //是日记账
        boolean superIsJournal = oldParentAccountDy.isJournal();
        boolean currIsJournal = currAccountDy.isJournal();
        if (superIsJournal && !currIsJournal) {
            errTypeToParams.put(AccountControlTips.PARENT_ISJOURNAL.getControlType(), SerializationUtils
                    .toJsonString(new String[]{orgName, pAccNumber, accountNumber}));

        }
        //往来通知
        boolean superIsAcNotice = oldParentAccountDy.isAcNotice();
        boolean currIsAcNotice = currAccountDy.isAcNotice();
        if (superIsAcNotice && !currIsAcNotice) {
            errTypeToParams.put(AccountControlTips.PARENT_ISACNOTICE.getControlType(), SerializationUtils
                    .toJsonString(new String[]{orgName, pAccNumber, accountNumber}));
        }
        //要求调汇
        boolean superIsChangecurrency = oldParentAccountDy.isChangeCurrency();
        boolean currIsChangecurrency = currAccountDy.isChangeCurrency();
        if (superIsChangecurrency && !currIsChangecurrency) {
            errTypeToParams.put(AccountControlTips.PARENT_ISCHANGECURRENCY.getControlType(), SerializationUtils
                    .toJsonString(new String[]{orgName, pAccNumber, accountNumber}));
        }
        //数量核算
        boolean superIsQty = oldParentAccountDy.isQty();
        boolean currIsQty = currAccountDy.isQty();
        if (superIsQty && !currIsQty) {
            errTypeToParams.put(AccountControlTips.PARENT_ISQTY.getControlType(), SerializationUtils
                    .toJsonString(new String[]{orgName, pAccNumber, accountNumber}));
        }
        //父级科目不核算外币时，子科目也不能核算外币
        String superCurrencyType = oldParentAccountDy.getAcctCurrency();
        String currCurrencyType = currAccountDy.getAcctCurrency();
        if ("nocurrency".equals(superCurrencyType) && !"nocurrency".equals(currCurrencyType)) {

            // A nocurrency parent forbids every other child currency type. The message carries the
            // child's type as display text from changeCurrencyType.
            errTypeToParams.put(AccountControlTips.PARENT_NOCURRENCY.getControlType(), SerializationUtils
                    .toJsonString(new String[]{orgName, pAccNumber, accountNumber, changeCurrencyType(currCurrencyType)}));
        }

        //父级科目为'指定核算币种'时，子科目不能为'核算所有币种'
        if ("descurrency".equals(superCurrencyType) && "allcurrency".equals(currCurrencyType)) {
            // A descurrency parent allows only a descurrency or nocurrency child. The currency-set
            // check below then compares the actual currency ids.
            errTypeToParams.put(AccountControlTips.PARENT_ALLCURRENCY.getControlType(), SerializationUtils
                    .toJsonString(new String[]{orgName, pAccNumber, accountNumber}));
        }

        //父级科目指定核算币种时，子科目的币种须包含父级科目的币种
        if ("descurrency".equals(oldParentAccountDy.getAcctCurrency())) {
            // Currency ids are keyed by source account id. The child fails only when it has
            // currencies and either the parent has none or the child's set misses one of the
            // parent's. Example: parent {1, 2} with child {1} fails; child {1, 2, 3} passes; an
            // empty or absent child set passes.
            Map<String, Set<Long>> currencyIdMap = buildMigrateAccData.getMigActCurrencyIdMap();

            Set<Long> parList = currencyIdMap.get(oldParentAccountDy.getSrcAccountId());
            Set<Long> subList = currencyIdMap.get(currAccountDy.getSrcAccountId());
            if (CollectionUtils.isNotEmpty(subList) && (CollectionUtils.isEmpty(parList) || CollectionUtils.isNotEmpty(parList) && !subList.containsAll(parList))) {
                errTypeToParams.put(AccountControlTips.PARENT_DESCCURRENCY.getControlType(), SerializationUtils
                        .toJsonString(new String[]{orgName, pAccNumber, accountNumber}));
            }
        }


        //辅助分录，需要检查所有辅助项
        Map<String, Set<MigActAsstEntryInfo>> asstEntryInfoMap = buildMigrateAccData.getMigActAsstEntryInfoMap();
        Set<MigActAsstEntryInfo> parAssistEntry = asstEntryInfoMap.get(oldParentAccountDy.getSrcAccountId());
        // Runs only when the parent has assist entries, and only the parent's flex fields are
        // walked, so extra fields on the child are never checked.
        if (CollectionUtils.isNotEmpty(parAssistEntry)) {
            Set<MigActAsstEntryInfo> assistEntry = asstEntryInfoMap.get(currAccountDy.getSrcAccountId());
            // Each flex field maps to three flags in the fixed order require, detail, accheck, and
            // the indexes 0 to 2 below rely on that order. A repeated flex field keeps the flags
            // of the last entry seen.
            Map<String, ArrayList<Boolean>> parFlexfields = new HashMap<>(parAssistEntry.size());
            Map<String, String> parAssNameMap = new HashMap<>(parAssistEntry.size());

            //获取所有父级的辅助登记项
            //ArrayList分别存放 isrequire,isdetail,enaccheck
            for (MigActAsstEntryInfo dyn : parAssistEntry) {
                ArrayList<Boolean> propList = new ArrayList<>(3);
                propList.add(dyn.isRequire());
                propList.add(dyn.isDetail());
                propList.add(dyn.isAccheck());
                String assKey = dyn.getFlexField();
                parFlexfields.put(assKey, propList);
                parAssNameMap.put(assKey, dyn.getAsstItemName());
            }
            // Stays empty when the child has no assist entries, so every parent field is then
            // reported as missing.
            Map<String, ArrayList<Boolean>> subflexfields = new HashMap<>(8);
            //存在辅助的情况
            if (CollectionUtils.isNotEmpty(assistEntry)) {
                //收集子科目的辅助项属性
                for (MigActAsstEntryInfo dyn : assistEntry) {
                    ArrayList<Boolean> propList = new ArrayList<>(3);
                    propList.add(dyn.isRequire());
                    propList.add(dyn.isDetail());
                    propList.add(dyn.isAccheck());
                    String assKey = dyn.getFlexField();
                    subflexfields.put(assKey, propList);
                }
            }
            // Every parent field ends up in one of two tip types. When several fields fail, only
            // one field's parameters survive per type: whichever the HashMap visits last.
            for (Map.Entry<String, ArrayList<Boolean>> parent : parFlexfields.entrySet()) {
                String flexField = parent.getKey();
                //涉及多处集合的取值，做防空处理。
                ArrayList<Boolean> subPropList = subflexfields.get(parent.getKey());
                ArrayList<Boolean> parPropList = parFlexfields.get(parent.getKey());
                //子科目也含有父级科目的该辅助项
                if (subPropList != null && parPropList != null) {

                    //判断属性是否一致
                    boolean parIsRequire = parPropList.get(0);
                    boolean parIsDetail = parPropList.get(1);
                    boolean parEnAccheck = parPropList.get(2);

                    // Example: parent flags true, false, true against child flags true, false,
                    // false fail on accheck; a child flag set where the parent's is clear is
                    // allowed.
                    boolean subIsRequire = subPropList.get(0);
                    boolean subIsDetail = subPropList.get(1);
                    boolean subEnAccheck = subPropList.get(2);

                    //父级科目的必录、明细、核算属性为true时，子科目对应属性也应为true
                    if ((parIsRequire && !subIsRequire) || (parIsDetail && !subIsDetail) || (parEnAccheck && !subEnAccheck)) {
                        errTypeToParams.put(AccountControlTips.PARENT_ACCHECK.getControlType(), SerializationUtils
                                .toJsonString(new String[]{orgName, pAccNumber, parAssNameMap.get(flexField), accountNumber}));
                    }
                } else {
                    //参数：核算组织（迁移组织）、父级科目编号、辅助项、当前科目编号
                    //当前科目缺少父级科目上的辅助项
                    errTypeToParams.put(AccountControlTips.PARENT_ASSIST.getControlType(), SerializationUtils
                            .toJsonString(new String[]{orgName, pAccNumber, parAssNameMap.get(flexField), accountNumber}));
                }

            }

        }
        return errTypeToParams;
    }

    /**
     * 币种类型转换为提示文本
     */
    protected static String changeCurrencyType(Object currency) {
        // Returns localized text for the two designated types and an empty string for anything
        // else. In the nocurrency branch the child type is never nocurrency.
        if ("descurrency".equals(currency)) {
            return ResManager.loadKDString("指定核算币种", "SuperOrgAccountControlChecker_0", "fi-bd-common");
        }
        if ("allcurrency".equals(currency)) {
            return ResManager.loadKDString("核算所有币种", "SuperOrgAccountControlChecker_1", "fi-bd-common");
        }
        return "";
    }

}
