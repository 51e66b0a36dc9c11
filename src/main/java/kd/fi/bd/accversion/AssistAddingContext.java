/*
 * Gathers, in one pass, the data needed to add assist entries to an account across an org subtree.
 * It resolves the root account, builds the org and account trees, then preloads ownership,
 * records, assist-inclusion flags and optional business-occurrence results, so later per-node work
 * can read from memory. The constructor must finish before initRootTask, which hands this context
 * to AccountAddingAssistAdapter to build the dependent task tree. All remote data comes through
 * the injected AddingAssistService, and most fields are set in initContext and afterwards only
 * read through getters.
 */
package kd.fi.bd.accversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.enhance.treetask.AccountAddingAssistAdapter;
import kd.fi.bd.enhance.treetask.AccountContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

public class AssistAddingContext {

    private static final Log LOG = LogFactory.getLog(AssistAddingContext.class);

    /**
     * Source of every remote lookup made by the constructor and initContext.
     */
    private final AddingAssistService addingAssistService ;

    private final BiTreeNode<Long, OrgVO> rootOrg;
    /**
     * Holds the master id returned by BDUtil.getCurrOrgFirstMasterId, which need not equal the id
     * passed to the constructor.
     */
    private final long rootAccountId;
    private final BiTreeNode<String, AccountVO> rootAccount;

    /**
     * Stays null until initRootTask runs.
     */
    private DependBiTreeNode<AccountContext> rootTask;

    private final Long accountTableId;

    private final String rootAccountNumber;

    private final Date versionDate;

    private final List<AssistEntryVO> addingAssitList;

    /**
     * Orgs in range: only the root org under the shared control strategy, otherwise every id in
     * the org subtree.
     */
    private List<Long> useOrgIdList;
    /**
     * Per-org account ownership as of versionDate, keyed by org id; its keys drive the batch check
     * and the number lookups.
     */
    private Map<Long, OrgAccOwnershipVO> orgAccNumberShip;


    private Set<Long> allAccountIdSet;
    /**
     * Subset of the loaded accounts whose createorg_id is one of the in-range orgs.
     */
    private Set<Long> allCreateOrgAccountIdSet ;

    private Map<Long, Map<String , Boolean>> orgIdAccountIncudeAssistMap ;

    private Map<Long, DynamicObject> accountIdDynObjMap;

    private Map<Long, DynamicObject> orgIdDynObjMap;

    private Map<Long, DynamicObject> assistIdDynObjMap;

    /**
     * Read from a bill parameter when the instance is created, defaulting to true. Field
     * initializers run before the constructor body, so initContext already sees this value.
     */
    private final boolean enableBatchCheck = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.bd.account.version.assistadding.batchcheckbiz.enable", true);

    /**
     * Maps org id to account id to biz type; it stays null when batch checking is off.
     */
    private Map<Long, Map<Long, Integer>> orgIdAccountIdBizTable;

    /**
     * Starts as an empty map in initContext and is not filled anywhere in this class.
     */
    private Map<String , List<DynamicObject>> periodMap;
    private Set<Long> periodTypeIds;

    public AssistAddingContext(long rootAccountId, long rootOrgId, long accountTableId, Date versionDate, List<AssistEntryVO> addingAssitList, AddingAssistService addingAssistService) {
        long tick = System.currentTimeMillis() ;
        this.addingAssistService = addingAssistService;
        // Only number, longnumber and ctrlstrategy are queried. The row is used without a null
        // check, so the account must exist.
        DynamicObject accountDyn = addingAssistService.queryAccountDynObj(rootAccountId, "number","longnumber", "ctrlstrategy");
        boolean isShareCtrlStrategy = AccountVersionUtil.isShareCtrlStrategy(accountDyn);
        this.rootAccountNumber = accountDyn.getString("number");
        // From here on the root account is the master id, while rootAccountNumber still comes from
        // the account that was passed in.
        long masterId = BDUtil.getCurrOrgFirstMasterId(rootAccountId, rootOrgId, accountTableId, this.rootAccountNumber);
        this.rootAccountId = masterId;
        this.accountTableId = accountTableId;
        this.versionDate = versionDate;
        // This is a read-only view over the caller's list, so changes the caller later makes to
        // that list still show through.
        this.addingAssitList = Collections.unmodifiableList(addingAssitList);

        this.rootOrg = addingAssistService.buildSubTreeByOrgId(10, rootOrgId);
        if (isShareCtrlStrategy) {
            // shared control: only the root org is in range, so detach its child orgs
            useOrgIdList = new ArrayList<>(10);
            useOrgIdList.add(rootOrgId);
            List<BiTreeNode<Long, OrgVO>> childs = rootOrg.getChild();
            if (!childs.isEmpty()) {
                // Walks from the end so indexes stay valid in case disconnecting a child removes
                // it from this same list.
                for (int i = childs.size() - 1; i >= 0; i--) {
                    childs.get(i).disconnectParent();
                }
            }
        } else {
            // Every org id in the subtree, root included, as an unmodifiable list; the shared
            // branch above leaves an ordinary mutable list instead.
            useOrgIdList = Collections.unmodifiableList(new ArrayList<>(rootOrg.collect(BiTreeNode::getId)));
        }

        // The account tree is limited to the in-range orgs, so it can only be built once
        // useOrgIdList is fixed.
        this.rootAccount = addingAssistService.buildSubTreeByAccountNumber(accountTableId, this.rootAccountNumber, accountDyn.getString("longnumber"), useOrgIdList);
        initContext();
        // The logged account id is the constructor argument, not the master id stored in the
        // field.
        LOG.info( String.format("assist_adding_context initialization on org: %s, account id: %s cost: %s", rootOrgId , rootAccountId , System.currentTimeMillis() - tick) );
    }

    /**
     * Rebuilds all derived data from rootAccountId, useOrgIdList and versionDate. Each step feeds
     * the next: ownership must load before the account ids, and the account records before the
     * create-org filter. Calling it again after setUseOrgIdList refreshes these maps but not
     * rootOrg or rootAccount.
     */
    public final void initContext() {
        orgAccNumberShip = addingAssistService.getAllSubLatestAccountInfoInUseOrgRange(rootAccountId, useOrgIdList , versionDate);
        LOG.info(String.format("org_acc_number_ship init is : %s", orgAccNumberShip.values().stream().map(x-> x.getLogStr()).collect(Collectors.joining("\n"))));
        allAccountIdSet = orgAccNumberShip.values().stream().flatMap(x-> x.getAllAccIds().stream() ).collect(Collectors.toSet());
        accountIdDynObjMap = addingAssistService.loadAccountIdDynObjMap(allAccountIdSet);
        // Accounts whose records did not load are absent from accountIdDynObjMap, so they are
        // never counted here.
        allCreateOrgAccountIdSet = accountIdDynObjMap.values().stream().filter(x->useOrgIdList.contains(x.getLong("createorg_id"))).map(x->x.getLong("id")).collect(Collectors.toSet());
        orgIdDynObjMap = addingAssistService.loadOrgIdDynObjMap(useOrgIdList);

        Set<Long> assistIdSet = addingAssitList.stream().map(AssistEntryVO::getId).collect(Collectors.toSet());
        assistIdDynObjMap = addingAssistService.loadAssistIdDynObjMap(assistIdSet);

        orgIdAccountIncudeAssistMap = addingAssistService.isAccountIncludeAssist(orgAccNumberShip, addingAssitList);

        if (enableBatchCheck) {
            long tick = System.currentTimeMillis();
            // Only each org's latest account ids are checked, not every id in allAccountIdSet.
            Map<Long, Set<Long>> orgAccountMap = orgAccNumberShip.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().getLatestAccIds()));
            orgIdAccountIdBizTable = addingAssistService.batchCheckAfterSpecificDate(accountTableId, orgAccountMap, versionDate);
            LOG.info("load biz happen batch cost: {}", System.currentTimeMillis() - tick);
        }

        periodMap = new HashMap<String, List<DynamicObject>>(8);
        periodTypeIds = BDUtil.getPeriodType();
    }

    /**
     * Reads the preloaded table and returns empty when the org or the account has no entry. With
     * batch checking disabled it throws IllegalArgumentException instead, so callers should test
     * isEnableBatchCheck first.
     */
    public final Optional<Integer> getBizType(long orgId, long accountId) {
        if (enableBatchCheck) {
            Map<Long, Integer> accountMap = orgIdAccountIdBizTable.get(orgId);
            if (null == accountMap)
                return Optional.empty();
            Integer bizType = accountMap.get(accountId);
            return Optional.ofNullable(bizType);
        } else {
            throw new IllegalArgumentException("batch biz check disabled. ");
        }
    }

    /**
     * Must run after construction; the adapter receives this context together with both trees and
     * returns the root of the task tree.
     */
    public final void initRootTask(){
        AccountAddingAssistAdapter adapter = new AccountAddingAssistAdapter();
        this.rootTask = adapter.buildAccOrgTree(rootOrg, rootAccount, this);
    }

    /**
     * Finds the latest account id for a number within one org's ownership. For example, if org 5
     * maps number 1001 to id 77, the call returns 77. It returns empty when either the org or the
     * number is missing.
     */
    public Optional<Long> tryGetAccountIdByOrgAndAccNum(long orgId , String accountNumber){
        OrgAccOwnershipVO accOwnershipVO = getOrgAccNumberShip().get(orgId);
        if(Objects.isNull(accOwnershipVO)){
            return Optional.empty() ;
        }
        Map<String, Long> accountNumberIdMap = accOwnershipVO.getNumberLatestAccId();
        Long accountId = accountNumberIdMap.get(accountNumber);
        if(Objects.isNull(accountId)){
            return Optional.empty() ;
        }
        return Optional.of(accountId) ;
    }

    public Long getRootOrgId() {
        return rootOrg.getId();
    }

    public Long getRootAccountId() {
        return rootAccountId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public String getRootAccountNumber() {
        return rootAccountNumber;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public List<AssistEntryVO> getAddingAssitList() {
        return addingAssitList;
    }

    public List<Long> getUseOrgIdList() {
        return useOrgIdList;
    }

    /**
     * Replacing the list rebuilds neither the trees nor the maps; initContext must be called to
     * refresh the derived data.
     */
    public void setUseOrgIdList(List<Long> useOrgIdList) {
        this.useOrgIdList = useOrgIdList;
    }

    public BiTreeNode<Long, OrgVO> getRootOrg() {
        return rootOrg;
    }

    public BiTreeNode<String, AccountVO> getRootAccount() {
        return rootAccount;
    }

    public Map<Long, OrgAccOwnershipVO> getOrgAccNumberShip() {
        return orgAccNumberShip;
    }

    public Set<Long> getAllAccountIdSet() {
        return allAccountIdSet;
    }

    public Set<Long> getAllCreateOrgAccountIdSet() {
        return allCreateOrgAccountIdSet;
    }

    public Map<Long, Map<String, Boolean>> getOrgIdAccountIncudeAssistMap() {
        return orgIdAccountIncudeAssistMap;
    }

    public Map<Long, DynamicObject> getAccountIdDynObjMap() {
        return accountIdDynObjMap;
    }

    public Map<Long, DynamicObject> getOrgIdDynObjMap() {
        return orgIdDynObjMap;
    }

    public Map<Long, DynamicObject> getAssistIdDynObjMap() {
        return assistIdDynObjMap;
    }

    public Map<Long, Map<Long, Integer>> getOrgIdAccountIdBizTable() {
        return orgIdAccountIdBizTable;
    }

    public DependBiTreeNode<AccountContext> getRootTask() {
        return rootTask;
    }

    public Map<String, List<DynamicObject>> getPeriodMap() {
        return periodMap;
    }

    public Set<Long> getPeriodTypeIds() {
        return periodTypeIds;
    }

    public boolean isEnableBatchCheck() {
        return enableBatchCheck;
    }
}
