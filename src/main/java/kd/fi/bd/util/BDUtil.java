/*
 * Shared base-data helpers: the organization tree of an org view (bos_org_structure rows of that
 * view, each naming an org and its parent org) and leaf tests on it, number and id lookups,
 * periods from a date onward across all period types, the tenant that serves an organization, and
 * texts built from operation results and exceptions for messages and logs.
 */
package kd.fi.bd.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.OrgPermissionServiceHelper;
import kd.fi.bd.enums.PeriodStateEnum;
import kd.fi.bd.vo.AccountVO;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.OrgAccOwnershipVO;
import kd.fi.bd.vo.OrgVO;

public class BDUtil {

    private static final String ENTITY_ORG = "bos_org";

    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";

    private static final String ENTITY_PERIOD = "bd_period";

    private static final String ENTITY_ACCOUNT = "bd_accountview";

    private static final String ENTITY_CTSY_TENANT = "ctsy_tenant";

    /**
     * The org view whose tree decides whether an organization is a leaf and gives an
     * organization's domain.
     */
    static final int DEFAULT_ORG_VIEW = 10;

    private BDUtil() {
    }

    // region org tree

    /**
     * The organization tree of the view: under the given root, or, when no root is given, under
     * the organization of the view that has no parent in it. Every node carries the organization's
     * name; children keep the order of the structure rows. A root that has no row in the view gives
     * a tree of that organization alone; null when no root is given and the view has none.
     */
    public static BiTreeNode<Long, OrgVO> buildSubTreeByOrgId(int orgViewId, Optional<Long> rootOrgId) {
        Map<Long, Long> parentOf = subOrgParents(orgViewId, rootOrgId);
        if (parentOf == null) {
            return null;
        }
        Map<Long, String> names = queryOrgNames(parentOf.keySet());
        Map<Long, BiTreeNode<Long, OrgVO>> nodes = new HashMap<>(parentOf.size() * 2);
        for (Map.Entry<Long, Long> entry : parentOf.entrySet()) {
            BiTreeNode<Long, OrgVO> node = new BiTreeNode<>(entry.getKey(), new OrgVO(names.get(entry.getKey())));
            nodes.put(entry.getKey(), node);
            if (entry.getValue() != null) {
                node.setParent(nodes.get(entry.getValue()));
            }
        }
        return nodes.get(parentOf.keySet().iterator().next());
    }

    /**
     * The organizations of the view's tree under the root (chosen as in buildSubTreeByOrgId), each
     * mapped to its parent: the root first and mapped to null, every other one after its parent.
     * Null when no root is given and the view has none.
     */
    static Map<Long, Long> subOrgParents(int orgViewId, Optional<Long> rootOrgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ORG_STRUCTURE, "org,parent",
                new QFilter[]{new QFilter("view", "=", orgViewId)}, "id");
        Map<Long, List<Long>> childrenMap = new LinkedHashMap<>(rows.size() * 2);
        Set<Long> orgsInView = new LinkedHashSet<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            long org = row.getLong("org");
            long parent = row.getLong("parent");
            orgsInView.add(org);
            if (parent != 0L && parent != org) {
                childrenMap.computeIfAbsent(parent, k -> new ArrayList<>(4)).add(org);
            }
        }
        Long root = rootOrgId.orElse(null);
        if (root == null) {
            Set<Long> childOrgs = new HashSet<>();
            childrenMap.values().forEach(childOrgs::addAll);
            for (Long org : orgsInView) {
                if (!childOrgs.contains(org)) {
                    root = org;
                    break;
                }
            }
            if (root == null) {
                return null;
            }
        }
        // Walk down from the root; an organization met twice (a broken structure) is taken once.
        Map<Long, Long> parentOf = new LinkedHashMap<>(16);
        parentOf.put(root, null);
        Deque<Long> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            Long org = queue.poll();
            for (Long child : childrenMap.getOrDefault(org, new ArrayList<>(0))) {
                if (!parentOf.containsKey(child)) {
                    parentOf.put(child, org);
                    queue.add(child);
                }
            }
        }
        return parentOf;
    }

    /**
     * True when no organization has this one as parent in the default org view.
     */
    public static boolean isLeafOrg(long orgId) {
        return !QueryServiceHelper.exists(ENTITY_ORG_STRUCTURE,
                new QFilter[]{new QFilter("view", "=", DEFAULT_ORG_VIEW), new QFilter("parent", "=", orgId)});
    }

    /**
     * The accounting organizations (those that keep an account book, gl_accountbook) whose data of
     * the entity the current user may work on with the permission.
     */
    public static List<Long> getAcctOrgPkList(String entity, PermissonType permissonType) {
        Set<Long> permOrgIds = OrgPermissionServiceHelper.getPermOrgIds(RequestContext.get().getCurrUserId(), entity,
                permissonType.name());
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{new QFilter("org", "in", permOrgIds)})) {
            orgIds.add(book.getLong("org"));
        }
        return new ArrayList<>(orgIds);
    }

    private static Map<Long, String> queryOrgNames(Set<Long> orgIds) {
        Map<Long, String> names = new HashMap<>(orgIds.size() * 2);
        for (List<Long> batch : BatchProcessUtil.partition(BatchProcessUtil.DEFAULT_BATCH_SIZE, orgIds)) {
            for (DynamicObject org : QueryServiceHelper.query(ENTITY_ORG, "id,name", new QFilter[]{new QFilter("id", "in", batch)})) {
                names.put(org.getLong("id"), org.getString("name"));
            }
        }
        return names;
    }

    // endregion

    // region number and id

    /**
     * The id of the entity's row with this number; a missing number is an error.
     */
    public static long numberTransferToId(String number, String entityName) {
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{new QFilter("number", "=", number)});
        if (row == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s中不存在编码为“%2$s”的数据。", "BDUtil_0",
                    FibdApp.instance.commonModule()), entityName, number));
        }
        return row.getLong("id");
    }

    /**
     * The number of the entity's row with this id; a missing id is an error.
     */
    public static String idTransferToNumber(long id, String entityName) {
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "number", new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s中不存在ID为“%2$s”的数据。", "BDUtil_1",
                    FibdApp.instance.commonModule()), entityName, id));
        }
        return row.getString("number");
    }

    /**
     * An id given as a number or as its text; null for null or blank text.
     */
    public static Long transferStr2Long(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /**
     * The ids of the objects the entry rows refer to through the key field, in row order; rows
     * without a reference are skipped.
     */
    public static List<Long> getKeyFieldIdsInEntry(DynamicObjectCollection entry, String keyField) {
        List<Long> ids = new ArrayList<>(entry == null ? 0 : entry.size());
        if (entry == null) {
            return ids;
        }
        for (DynamicObject row : entry) {
            DynamicObject ref = row.getDynamicObject(keyField);
            if (ref != null) {
                ids.add(ref.getLong("id"));
            }
        }
        return ids;
    }

    // endregion

    // region accounts and periods

    /**
     * The master id of the earliest version of the numbered account in the table that the
     * organization uses (it created it, the account is shared, or it is assigned to it); the given
     * account's own master id when there is none.
     */
    public static long getCurrOrgFirstMasterId(long accountId, long orgId, long accountTableId, String number) {
        DynamicObjectCollection versions = QueryServiceHelper.query(ENTITY_ACCOUNT, "id,masterid,createorg,ctrlstrategy",
                new QFilter[]{new QFilter("accounttable", "=", accountTableId), new QFilter("number", "=", number)},
                "startdate,id");
        Map<Long, Set<Long>> useOrgs = accountUseOrgs(versions, Collections.singleton(orgId));
        for (DynamicObject version : versions) {
            if (!useOrgs.get(version.getLong("id")).isEmpty()) {
                long masterId = version.getLong("masterid");
                return masterId != 0L ? masterId : version.getLong("id");
            }
        }
        DynamicObject account = QueryServiceHelper.queryOne(ENTITY_ACCOUNT, "masterid", new QFilter[]{new QFilter("id", "=", accountId)});
        return account == null || account.getLong("masterid") == 0L ? accountId : account.getLong("masterid");
    }

    /**
     * The periods, of every period type, that end on or after the day of the date (the period that
     * holds the date and all later ones).
     */
    public static Set<Long> getLaterCrossPeriods(Date date) {
        Set<Long> periodIds = new LinkedHashSet<>(32);
        if (date == null) {
            return periodIds;
        }
        for (DynamicObject period : QueryServiceHelper.query(ENTITY_PERIOD, "id",
                new QFilter[]{new QFilter("enddate", ">=", startOfDay(date))}, "begindate,id")) {
            periodIds.add(period.getLong("id"));
        }
        return periodIds;
    }

    /**
     * The period types the account books keep their periods in.
     */
    public static Set<Long> getPeriodType() {
        Set<Long> periodTypes = new LinkedHashSet<>(4);
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "periodtype", new QFilter[0])) {
            long periodType = book.getLong("periodtype");
            if (periodType != 0L) {
                periodTypes.add(periodType);
            }
        }
        return periodTypes;
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // endregion

    // region account subtrees (assist adding)

    /**
     * The tree of the account with this number and the accounts below it (long number prefixed by
     * its long number and "_") in the table's current versions, as far as the organizations use
     * them; node ids are account numbers, each parent found through the long number. Null when the
     * organizations use no such account.
     */
    public static BiTreeNode<String, AccountVO> buildSubTreeByAccountNumber(long accountTableId, String accountNumber, String longNumber,
                                                                           List<Long> useOrgIds) {
        List<DynamicObject> accounts = querySubAccounts(accountTableId, longNumber,
                new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        Map<Long, Set<Long>> useOrgs = accountUseOrgs(accounts, useOrgIds);
        Map<String, BiTreeNode<String, AccountVO>> nodes = new LinkedHashMap<>(accounts.size() * 2);
        for (DynamicObject account : accounts) {
            String number = account.getString("number");
            if (!useOrgs.get(account.getLong("id")).isEmpty() && !nodes.containsKey(number)) {
                nodes.put(number, new BiTreeNode<>(number, new AccountVO(account.getLong("id"), number, account.getString("longnumber"))));
            }
        }
        // Accounts come ordered by long number, so a parent is always met before its children.
        Map<String, BiTreeNode<String, AccountVO>> byLongNumber = new HashMap<>(nodes.size() * 2);
        for (BiTreeNode<String, AccountVO> node : nodes.values()) {
            byLongNumber.put(node.getData().getLongNumber(), node);
            String parentLongNumber = LongNumUtil.getParentLongNum(node.getData().getLongNumber(), '_');
            BiTreeNode<String, AccountVO> parent = parentLongNumber == null ? null : byLongNumber.get(parentLongNumber);
            if (parent != null && !node.getId().equals(accountNumber)) {
                node.setParent(parent);
            }
        }
        return nodes.get(accountNumber);
    }

    /**
     * For each organization, the versions of the root account and the accounts below it that the
     * organization uses: every version id, and per number the newest version (latest start date).
     * Organizations that use none of them are left out.
     */
    public static Map<Long, OrgAccOwnershipVO> getAllSubLatestAccountInfoInUseOrgRange(long rootAccountId, List<Long> useOrgIds, Date versionDate) {
        Map<Long, OrgAccOwnershipVO> result = new LinkedHashMap<>(useOrgIds.size() * 2);
        DynamicObject root = QueryServiceHelper.queryOne(ENTITY_ACCOUNT, "accounttable,longnumber",
                new QFilter[]{new QFilter("id", "=", rootAccountId)});
        if (root == null) {
            return result;
        }
        List<DynamicObject> accounts = querySubAccounts(root.getLong("accounttable"), root.getString("longnumber"));
        Map<Long, Set<Long>> useOrgs = accountUseOrgs(accounts, useOrgIds);
        Map<Long, Map<String, DynamicObject>> newest = new HashMap<>(useOrgIds.size() * 2);
        for (DynamicObject account : accounts) {
            long accountId = account.getLong("id");
            for (Long orgId : useOrgs.get(accountId)) {
                result.computeIfAbsent(orgId, OrgAccOwnershipVO::new).addAccId(accountId);
                Map<String, DynamicObject> orgNewest = newest.computeIfAbsent(orgId, k -> new LinkedHashMap<>(16));
                DynamicObject current = orgNewest.get(account.getString("number"));
                if (current == null || compareStart(account, current) > 0) {
                    orgNewest.put(account.getString("number"), account);
                }
            }
        }
        for (Map.Entry<Long, Map<String, DynamicObject>> entry : newest.entrySet()) {
            OrgAccOwnershipVO ownership = result.get(entry.getKey());
            for (Map.Entry<String, DynamicObject> numberEntry : entry.getValue().entrySet()) {
                ownership.putLatestAccId(numberEntry.getKey(), numberEntry.getValue().getLong("id"));
            }
        }
        return result;
    }

    /**
     * For each organization and account number: whether the organization's newest version already
     * has every one of the assist types.
     */
    public static Map<Long, Map<String, Boolean>> isAccountIncludeAssist(Map<Long, OrgAccOwnershipVO> ownerships, List<AssistEntryVO> assists) {
        Set<Long> assistIds = new HashSet<>(assists.size() * 2);
        assists.forEach(a -> assistIds.add(a.getId()));
        Set<Long> accountIds = new HashSet<>(64);
        ownerships.values().forEach(o -> accountIds.addAll(o.getNumberLatestAccId().values()));
        Map<Long, Set<Long>> accountAssists = new HashMap<>(accountIds.size() * 2);
        for (List<Long> batch : BatchProcessUtil.partition(BatchProcessUtil.DEFAULT_BATCH_SIZE, accountIds)) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid, fasstactitemid from t_bd_accountasstactitem where ");
            sql.appendIn("fid", batch.toArray());
            DB.query(DBRoute.of("fi"), sql, rs -> {
                while (rs.next()) {
                    accountAssists.computeIfAbsent(rs.getLong(1), k -> new HashSet<>(4)).add(rs.getLong(2));
                }
                return null;
            });
        }
        Map<Long, Map<String, Boolean>> result = new LinkedHashMap<>(ownerships.size() * 2);
        for (Map.Entry<Long, OrgAccOwnershipVO> entry : ownerships.entrySet()) {
            Map<String, Boolean> numberResult = new LinkedHashMap<>(16);
            for (Map.Entry<String, Long> numberEntry : entry.getValue().getNumberLatestAccId().entrySet()) {
                Set<Long> has = accountAssists.getOrDefault(numberEntry.getValue(), new HashSet<>(0));
                numberResult.put(numberEntry.getKey(), !assistIds.isEmpty() && has.containsAll(assistIds));
            }
            result.put(entry.getKey(), numberResult);
        }
        return result;
    }

    /**
     * Whether a period begins on the version date's day in every period type (ALL_YES), in none
     * (ALL_NO) or in some only (BOTH). The begin dates of each type are kept in periodMap under the
     * type id, so each type is read once per map. No period type at all counts as ALL_YES.
     */
    public static PeriodStateEnum getCurVersionState(Map<String, List<DynamicObject>> periodMap, Set<Long> periodTypeIds,
                                                     Date versionDate, Date accountStartDate) {
        if (periodTypeIds == null || periodTypeIds.isEmpty()) {
            return PeriodStateEnum.ALL_YES;
        }
        Date day = startOfDay(versionDate);
        int begins = 0;
        for (Long periodTypeId : periodTypeIds) {
            List<DynamicObject> periods = periodMap.computeIfAbsent(String.valueOf(periodTypeId),
                    k -> QueryServiceHelper.query(ENTITY_PERIOD, "id,begindate",
                            new QFilter[]{new QFilter("periodtype", "=", periodTypeId)}, "begindate"));
            for (DynamicObject period : periods) {
                Date begin = period.getDate("begindate");
                if (begin != null && startOfDay(begin).getTime() == day.getTime()) {
                    begins++;
                    break;
                }
            }
        }
        if (begins == periodTypeIds.size()) {
            return PeriodStateEnum.ALL_YES;
        }
        return begins == 0 ? PeriodStateEnum.ALL_NO : PeriodStateEnum.BOTH;
    }

    /**
     * The versions of the table's account with this long number and of the accounts below it,
     * ordered by long number and start date.
     */
    private static List<DynamicObject> querySubAccounts(long accountTableId, String longNumber, QFilter... extraFilters) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("longnumber", "=", longNumber).or(new QFilter("longnumber", "like", longNumber + "_%")));
        for (QFilter filter : extraFilters) {
            filters.add(filter);
        }
        List<DynamicObject> accounts = new ArrayList<>(QueryServiceHelper.query(ENTITY_ACCOUNT,
                "id,number,longnumber,createorg,ctrlstrategy,startdate", filters.toArray(new QFilter[0]), "longnumber,startdate,id"));
        // In "like" the "_" stands for any one character, so near misses are dropped here.
        accounts.removeIf(a -> !longNumber.equals(a.getString("longnumber")) && !a.getString("longnumber").startsWith(longNumber + "_"));
        return accounts;
    }

    /**
     * For each account, the organizations of the list that use it: all of them for a shared
     * account, else its creating organization and the organizations it is assigned to.
     */
    private static Map<Long, Set<Long>> accountUseOrgs(List<DynamicObject> accounts, Collection<Long> orgIds) {
        Set<Long> orgs = new HashSet<>(orgIds);
        Map<Long, Set<Long>> useOrgs = new HashMap<>(accounts.size() * 2);
        for (DynamicObject account : accounts) {
            Set<Long> accountOrgs = new LinkedHashSet<>(4);
            if (AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(account.getString("ctrlstrategy"))) {
                accountOrgs.addAll(orgIds);
            } else if (orgs.contains(account.getLong("createorg"))) {
                accountOrgs.add(account.getLong("createorg"));
            }
            useOrgs.put(account.getLong("id"), accountOrgs);
        }
        addRegisteredUseOrgs("t_bd_account_u", useOrgs, orgs);
        return useOrgs;
    }

    /**
     * Adds to the set of each data id the organizations of orgs that the use-registration table
     * lists for it.
     */
    static void addRegisteredUseOrgs(String useTable, Map<Long, Set<Long>> useOrgs, Set<Long> orgs) {
        for (List<Long> batch : BatchProcessUtil.partition(BatchProcessUtil.DEFAULT_BATCH_SIZE, useOrgs.keySet())) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fdataid, fuseorgid from " + useTable + " where ");
            sql.appendIn("fdataid", batch.toArray());
            DB.query(DBRoute.of("fi"), sql, rs -> {
                while (rs.next()) {
                    if (orgs.contains(rs.getLong(2))) {
                        useOrgs.get(rs.getLong(1)).add(rs.getLong(2));
                    }
                }
                return null;
            });
        }
    }

    private static int compareStart(DynamicObject a, DynamicObject b) {
        Date da = a.getDate("startdate");
        Date db = b.getDate("startdate");
        if (da == null || db == null) {
            return da == null ? (db == null ? Long.compare(a.getLong("id"), b.getLong("id")) : -1) : 1;
        }
        int c = da.compareTo(db);
        return c != 0 ? c : Long.compare(a.getLong("id"), b.getLong("id"));
    }

    // endregion

    // region tenants

    /**
     * The tenant (an enabled tenant of ctsy_tenant whose org entry lists the organization) that
     * serves the organization, when that is another tenant than the current one; null otherwise.
     */
    public static CtsyTenant getCtsyTenant(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObjectCollection tenants = QueryServiceHelper.query(ENTITY_CTSY_TENANT, "tenantid,accountid,tenanttype",
                new QFilter[]{new QFilter("orgentry.org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE),
                        new QFilter("state", "!=", "F")}, "id");
        RequestContext rc = RequestContext.get();
        for (DynamicObject row : tenants) {
            String tenantId = row.getString("tenantid");
            String accountId = row.getString("accountid");
            boolean current = rc != null && Objects.equals(rc.getTenantId(), tenantId) && Objects.equals(rc.getAccountId(), accountId);
            if (!current) {
                CtsyTenant tenant = new CtsyTenant();
                tenant.setTenantId(tenantId);
                tenant.setAccountId(row.getLong("accountid"));
                tenant.setTenantType(row.getString("tenanttype"));
                return tenant;
            }
        }
        return null;
    }

    // endregion

    // region messages

    /**
     * The failure texts of the operation joined into one text, by line breaks or by "；"; empty
     * when the operation succeeded without errors.
     */
    public static String buildOperationResultFailedMsg(OperationResult result, boolean lineBreak) {
        if (result == null) {
            return "";
        }
        List<String> messages = new ArrayList<>(result.getErrorMessages().size() + 1);
        for (String message : result.getErrorMessages()) {
            if (message != null && !message.trim().isEmpty() && !messages.contains(message)) {
                messages.add(message);
            }
        }
        if (messages.isEmpty() && !result.isSuccess()) {
            String message = result.getMessage();
            messages.add(message == null || message.trim().isEmpty()
                    ? ResManager.loadKDString("操作失败。", "BDUtil_2", FibdApp.instance.commonModule())
                    : message);
        }
        return String.join(lineBreak ? "\n" : "；", messages);
    }

    /**
     * The exception's class and message with at most maxLines of its stack, and, when withCause is
     * set, the same for each cause.
     */
    public static String buildExceptionMsg(Throwable e, int maxLines, boolean withCause) {
        if (e == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Set<Throwable> seen = new HashSet<>(4);
        Throwable current = e;
        while (current != null && seen.add(current)) {
            if (current != e) {
                sb.append("\nCaused by: ");
            }
            sb.append(current);
            StackTraceElement[] stack = current.getStackTrace();
            for (int i = 0; i < stack.length && i < maxLines; i++) {
                sb.append("\n\tat ").append(stack[i]);
            }
            current = withCause ? current.getCause() : null;
        }
        return sb.toString();
    }

    /**
     * The whole stack trace of the exception, causes included.
     */
    public static String printError(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    // endregion
}
