/*
 * Compares how one account is set up at an organization with how the same account number is set up
 * at that organization's parent. It reports every setting where the child is looser than the
 * parent. The task context supplies the account node, the organization node and the shared
 * migration data. In that data, a table maps an organization id and an account number to a source
 * account id, which in turn keys the header, currency and assistant-entry maps. Each mismatch
 * becomes one entry in the returned map, keyed by a control type from AccountControlTips and
 * holding a JSON string array of message parameters.
 */
package kd.fi.bd.business.service.account.migrate.validate;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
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
 * Holds no state, so one instance can check any number of account and organization pairs.
 */
public class SuperOrgAccountControlChecker implements IAccountMigrateControlCheckerService {

    /**
     * Returns an empty map early in three cases: the organization has no parent node, the parent
     * has no source account under this account number, or that source account has no header entry.
     * Otherwise every check below runs on its own, and since each error type is a map key, a type
     * appears at most once.
     */
    @Override
    public Map<String, String> apply(TaskContext taskContext) {
        //当前机构可选科目
        Tuple<BiTreeNode<String, AccountMigrateVO>, BiTreeNode<Long, OrgVO>> accOrgInfo = taskContext.getData();
        BiTreeNode<String, AccountMigrateVO> accountTreeNode = accOrgInfo.item1;
        BiTreeNode<Long, OrgVO> orgTreeNode = accOrgInfo.item2;
        BuildMigrateAccData accountInfoData = taskContext.getBuildMigrateAccData();
        // 上级机构的同类组织
        BiTreeNode<Long, OrgVO> parentOrgNode = orgTreeNode.getParent();
        Map<String, String> errTypeToParams = new HashMap<>();
        if (Objects.isNull(parentOrgNode)) {
            return errTypeToParams;
        }
        //父级机构存在科目一致则得到父级当期科目
        String accountNumber = accountTreeNode.getId();
        Table<Long, String, String> orgToAccInfoTable = accountInfoData.getOrgToAccInfoTable();
        // The account tree node's id is the account number, so this finds the parent's source
        // account id for the same number; the same table is then read with the child
        // organization's id.
        String pOrgCurrSrcAccId = orgToAccInfoTable.get(parentOrgNode.getId(), accountNumber);
        if (StringUtils.isBlank(pOrgCurrSrcAccId)) {
            return errTypeToParams;
        }
        //子级机构当期科目
        String srcAccountId = orgToAccInfoTable.get(orgTreeNode.getId(), accountTreeNode.getId());
        AccountMigrateHeaderInfo currOrgAccountDy = accountInfoData.getSrcAccIdToDyMap().get(srcAccountId);
        //上级机构之前对应的科目
        AccountMigrateHeaderInfo superOrgAccountDy = accountInfoData.getSrcAccIdToDyMap().get(pOrgCurrSrcAccId);
        if (Objects.isNull(superOrgAccountDy)) {
            return errTypeToParams;
        }
        // Every message array starts with the parent name and the account number, so both names
        // are read once here.
        String pOrgName = parentOrgNode.getData().getName();
        String orgName = orgTreeNode.getData().getName();
        //科目核算方向
        String superDirection = superOrgAccountDy.getAccrualdirection();
        String currDirection = currOrgAccountDy.getAccrualdirection();
        // Direction is the only setting that must match exactly; any difference, either way round,
        // is reported with both values.
        if (!superDirection.equals(currDirection)) {
            errTypeToParams.put(AccountControlTips.SUPORG_DIRECRION.getControlType(), SerializationUtils.toJsonString(
                    new String[]{pOrgName, accountNumber, superDirection, orgName, currDirection}));
        }
        int superControlLevel = superOrgAccountDy.getOrgControlLevel();
        int currControlLevel = currOrgAccountDy.getOrgControlLevel();
        // A smaller level at the child counts as looser than the parent's: parent 2 and child 1 is
        // reported, while parent 2 and child 3 is not. Levels are turned into strings for the
        // message parameters.
        if (currControlLevel < superControlLevel) {
            errTypeToParams.put(AccountControlTips.SUPORG_CONTROLLEVEL.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, superControlLevel + "", orgName, currControlLevel + ""}));
        }
        // These two flags run the other way from the checks after them: the error is the child
        // switching on what the parent has off.
        if (!superOrgAccountDy.isAllowCa() && currOrgAccountDy.isAllowCa()) {
            errTypeToParams.put(AccountControlTips.SUPORG_ISALLOWCA.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName}));
        }
        if (!superOrgAccountDy.isManual() && currOrgAccountDy.isManual()) {
            errTypeToParams.put(AccountControlTips.SUPORG_ISMANUAL.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName}));
        }
        //该科目在上级组织下是现金科目，在该下级组织可选科目设置不是现金科目
        boolean superOrgAccIsCash = superOrgAccountDy.isCash();
        boolean currAccIsCash = currOrgAccountDy.isCash();
        // From here on, each flag is reported when the parent has it on and the child has it off;
        // a child with the flag on where the parent has it off passes.
        if (superOrgAccIsCash && !currAccIsCash) {
            errTypeToParams.put(AccountControlTips.SUPORG_ISCASH.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName}));
        }
        //该科目在上级组织下是银行科目,在该下级组织可选科目设置不是银行科目
        boolean superBank = superOrgAccountDy.isBank();
        boolean currBank = currOrgAccountDy.isBank();
        if (superBank && !currBank) {
            errTypeToParams.put(AccountControlTips.SUPORG_ISBANK.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName}));
        }
        //该科目在上级组织下是现金等价物科目，在该下级组织可选科目设置不是现金等价物科目
        boolean superCashequivalent = superOrgAccountDy.isCashEquivalent();
        boolean currCashequivalent = currOrgAccountDy.isCashEquivalent();
        if (superCashequivalent && !currCashequivalent) {
            errTypeToParams.put(AccountControlTips.SUPORG_ISCASHEQUIVALENT.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName}));
        }
        //该科目在上级组织下是日记账科目，在该下级组织可选科目设置不是日记账科目
        boolean superIsJournal = superOrgAccountDy.isJournal();
        boolean currIsJournal = currOrgAccountDy.isJournal();
        if (superIsJournal && !currIsJournal) {
            errTypeToParams.put(AccountControlTips.SUPORG_ISJOURNAL.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName}));
        }
        //该科目在上级组织下是往来业务科目，在该下级组织可选科目设置不是往来业务科目
        boolean superIsAcNotice = superOrgAccountDy.isAcNotice();
        boolean currIsAcNotice = currOrgAccountDy.isAcNotice();
        if (superIsAcNotice && !currIsAcNotice) {
            errTypeToParams.put(AccountControlTips.SUPORG_ISACNOTICE.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName}));
        }
        //该科目在上级组织下允许调汇，在该下级组织可选科目设置不允许调汇
        boolean superIsChangecurrency = superOrgAccountDy.isChangeCurrency();
        boolean currIsChangecurrency = currOrgAccountDy.isChangeCurrency();
        if (superIsChangecurrency && !currIsChangecurrency) {
            errTypeToParams.put(AccountControlTips.SUPORG_ISCHANGECURRENCY.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName}));
        }
        //该科目在上级组织下进行数量核算，在该下级组织可选科目设置不进行数量核算
        boolean superIsQty = superOrgAccountDy.isQty();
        boolean currIsQty = currOrgAccountDy.isQty();
        if (superIsQty && !currIsQty) {
            errTypeToParams.put(AccountControlTips.SUPORG_ISQTY.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName}));
        }
        // Currency types are compared as the literal codes nocurrency, descurrency and
        // allcurrency; any other child value only matters as being different from nocurrency.
        String superCurrencyType = superOrgAccountDy.getAcctCurrency();
        String currCurrencyType = currOrgAccountDy.getAcctCurrency();
        //在上级组织下设置的是不核算外币，该下级组织可选科目设置了核算币种
        if ("nocurrency".equals(superCurrencyType) && !"nocurrency".equals(currCurrencyType)) {
            // Only the child's type goes through changeCurrencyType, so the message shows its
            // label, or an empty string when the type is neither descurrency nor allcurrency.
            errTypeToParams.put(AccountControlTips.SUPORG_NOCURRENCY.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName, changeCurrencyType(currCurrencyType)}));
        }
        //在上级组织下设置的是指定核算币种，该下级组织可选科目设置的是核算所有币种
        if ("descurrency".equals(superCurrencyType) && "allcurrency".equals(currCurrencyType)) {
            errTypeToParams.put(AccountControlTips.SUPORG_ALLCURRENCY.getControlType(),
                    SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, orgName}));
        }
        //该科目在上级组织下和该下级组织可选科目均设置的是指定核算币种，
        //且该下级组织可选科目核算的币种不包含上级组织核算的所有币种
        if ("descurrency".equals(superCurrencyType) && Objects.equals(superCurrencyType, currCurrencyType)) {
            // Currency id sets are keyed by source account id. Example: parent {1, 2} with child
            // {1} is reported, while child {1, 2, 3} passes. An empty or absent child set is never
            // reported, but a non-empty child set against an empty parent set is.
            Map<String, Set<Long>> currencyIdMap = accountInfoData.getMigActCurrencyIdMap();
            Set<Long> parList = currencyIdMap.get(superOrgAccountDy.getSrcAccountId());
            Set<Long> subList = currencyIdMap.get(currOrgAccountDy.getSrcAccountId());
            if (CollectionUtils.isNotEmpty(subList) &&
                    (CollectionUtils.isEmpty(parList) ||
                            (CollectionUtils.isNotEmpty(parList) && (!subList.containsAll(parList))))
            )
                errTypeToParams.put(AccountControlTips.SUPORG_DESCCURRENCY.getControlType(),
                        SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, accountNumber}));
        }
        /* 该科目在上级组织下设置了辅助核算项目，该下级组织可选科目设置辅助核算项目与之不一致
               是否必录、是否核算、是否明细核算分别不一致，满足任意一项即可*/
        Map<String, Set<MigActAsstEntryInfo>> asstEntryInfoMap = accountInfoData.getMigActAsstEntryInfoMap();
        // The assistant-item comparison runs only when the parent account has at least one entry,
        // so a child with entries under a parent with none passes.
        Set<MigActAsstEntryInfo> parAssistEntry = asstEntryInfoMap.get(superOrgAccountDy.getSrcAccountId());
        if (CollectionUtils.isNotEmpty(parAssistEntry)) {
            Set<MigActAsstEntryInfo> assistEntry = asstEntryInfoMap.get(currOrgAccountDy.getSrcAccountId());
            //母方辅助核算项
            Map<String, ArrayList<Boolean>> parFlexfields = new HashMap<>(parAssistEntry.size());
            Map<String, String> parAssNameMap = new HashMap<>(parAssistEntry.size());
            for (MigActAsstEntryInfo dyn : parAssistEntry) {
                ArrayList<Boolean> propList = new ArrayList<>(3);
                propList.add(dyn.isRequire());
                propList.add(dyn.isAccheck());
                propList.add(dyn.isDetail());
                String assKey = dyn.getFlexField();
                parFlexfields.put(assKey, propList);
                parAssNameMap.put(assKey, dyn.getAsstItemName());
            }
            //子方辅助核算项
            Map<String, ArrayList<Boolean>> subflexfields = new HashMap<>(8);
            if (CollectionUtils.isNotEmpty(assistEntry)) {
                for (MigActAsstEntryInfo dyn : assistEntry) {
                    ArrayList<Boolean> propList = new ArrayList<>(3);
                    propList.add(dyn.isRequire());
                    propList.add(dyn.isAccheck());
                    propList.add(dyn.isDetail());
                    String assKey = dyn.getFlexField();
                    subflexfields.put(assKey, propList);
                    // Child names go into the same name map, so for a flex field present on both
                    // sides the child's name replaces the parent's in the message.
                    parAssNameMap.put(assKey, dyn.getAsstItemName());
                }
            }
            // Only the parent's flex fields are walked, so extra items on the child never produce
            // an error.
            for (Map.Entry<String, ArrayList<Boolean>> entry : parFlexfields.entrySet()) {
                String flexField = entry.getKey();
                ArrayList<Boolean> subPropList = subflexfields.get(entry.getKey());
                ArrayList<Boolean> parPropList = parFlexfields.get(entry.getKey());
                // Because the loop key comes from parFlexfields, this branch is reached when the
                // child lacks the parent's item or has no entries at all.
                if (subPropList == null || parPropList == null) {
                    errTypeToParams.put(AccountControlTips.SUPORG_ASSIST.getControlType(),
                            SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, parAssNameMap.get(flexField), orgName}));
                } else {
                    boolean parIsRequire = parPropList.get(0);
                    boolean parEnAccheck = parPropList.get(1);
                    boolean parIsDetail = parPropList.get(2);
                    boolean subIsRequire = subPropList.get(0);
                    boolean subEnAccheck = subPropList.get(1);
                    boolean subIsDetail = subPropList.get(2);
                    // Positions 0, 1 and 2 are compared pairwise, and any flag that is true for
                    // the parent and false for the child raises the error. Since put replaces the
                    // earlier value, when several items fail only the last one visited stays in
                    // the message, and HashMap iteration order decides which one that is.
                    if ((parIsRequire && !subIsRequire) || (parIsDetail && !subIsDetail) || (parEnAccheck && !subEnAccheck)) {
                        errTypeToParams.put(AccountControlTips.SUPORG_ACCHECK.getControlType(),
                                SerializationUtils.toJsonString(new String[]{pOrgName, accountNumber, parAssNameMap.get(flexField), orgName}));
                    }
                }
            }
        }
        return errTypeToParams;
    }

    /**
     * Maps a currency code to a localized label loaded from the fi-bd-common resources; any other
     * value, including null, gives an empty string.
     */
    protected static String changeCurrencyType(Object currency) {
        if ("descurrency".equals(currency))
            return ResManager.loadKDString("指定核算币种", "SuperOrgAccountControlChecker_0", "fi-bd-common");
        if ("allcurrency".equals(currency)) {
            return ResManager.loadKDString("核算所有币种", "SuperOrgAccountControlChecker_1", "fi-bd-common");
        }
        return "";
    }

}
