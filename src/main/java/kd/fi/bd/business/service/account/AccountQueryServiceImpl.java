/*
 * The database implementation of IAccountQueryService that AccountQueryServiceProxy hands its calls
 * to. An org may use an approved (status C) account version of a table when the version is globally
 * shared (ctrlstrategy 5), when the org created it as a private account (7), or when the org is
 * registered for it in t_bd_account_u (1, 2, 3, 4, 6). History queries follow the use
 * registrations in t_bd_accountusereg instead, as the facade does. The account ids are found
 * first; the caller's fields are then read by id in batches.
 */
package kd.fi.bd.business.service.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.google.common.collect.Lists;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PeriodUtil;

public class AccountQueryServiceImpl implements IAccountQueryService {

    private static final String ENTITY = "bd_accountview";
    private static final int BATCH = 1000;
    private static final String[] ASSIGNED_STRATEGIES = {"1", "2", "3", "4", "6"};
    private static final String[] CREATOR_STRATEGIES = {"7", "1", "2"};

    public AccountQueryServiceImpl() {
    }

    @Override
    public DataSet queryAccount(Collection<Long> orgIds, long endPeriodId, long accountTableId,
                                List<QFilter> accountFilters, String selectFields) {
        checkOrgs(orgIds);
        checkFields(selectFields);
        List<QFilter> filters = currentFilters(accountTableId, PeriodUtil.getEndDate(endPeriodId), accountFilters);
        return loadByIds(selectFields, usableIds(orgIds, filters));
    }

    /**
     * Master ids of the accounts usable at the period that are the accounts matching the filters
     * (any version of the table) or below them; with isIncludeParent, their superiors as well.
     */
    @Override
    public Set<Long> queryAccountMasterIds(Collection<Long> orgIds, long endPeriodId, long accountTableId,
                                           List<QFilter> accountFilters, boolean isIncludeParent) {
        checkOrgs(orgIds);
        List<QFilter> matchFilters = callerFilters(accountFilters);
        if (accountTableId != 0L) {
            matchFilters.add(new QFilter("accounttable", "=", accountTableId));
        }
        Set<String> matched = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + ".matched", ENTITY, "longnumber",
                matchFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                matched.add(row.getString("longnumber"));
            }
        }
        Set<Long> masterIds = new HashSet<>(16);
        if (matched.isEmpty()) {
            return masterIds;
        }
        List<QFilter> filters = currentFilters(accountTableId, PeriodUtil.getEndDate(endPeriodId), null);
        try (DataSet ds = loadByIds("longnumber,masterid", usableIds(orgIds, filters))) {
            for (Row row : ds) {
                String longNumber = row.getString("longnumber");
                for (String m : matched) {
                    if (isSelfOrBelow(longNumber, m) || (isIncludeParent && isSelfOrBelow(m, longNumber))) {
                        masterIds.add(row.getLong("masterid"));
                        break;
                    }
                }
            }
        }
        return masterIds;
    }

    /**
     * One row per usable account version and org: id, masterid, number, longnumber, level, org;
     * with isIncludeParentIdField: id, masterid, number, level, org, parent, where parent is the id
     * of the account one level up that the same org uses.
     */
    @Override
    public DataSet queryAccountUseRelation(Collection<Long> orgIds, long endPeriodId, long accountTableId,
                                           List<QFilter> accountFilters, boolean isIncludeParentIdField) {
        checkOrgs(orgIds);
        List<QFilter> filters = currentFilters(accountTableId, PeriodUtil.getEndDate(endPeriodId), accountFilters);
        Map<Long, Set<Long>> idToOrgs = usableIdToOrgs(orgIds, filters);
        Map<Long, Object[]> accounts = new HashMap<>(16);
        try (DataSet ds = loadByIds("id,masterid,number,longnumber,level", idToOrgs.keySet())) {
            for (Row row : ds) {
                accounts.put(row.getLong("id"), new Object[]{row.getLong("id"), row.getLong("masterid"),
                        row.getString("number"), row.getString("longnumber"), row.get("level")});
            }
        }
        List<Long> ids = new ArrayList<>(new TreeSet<>(accounts.keySet()));
        if (!isIncludeParentIdField) {
            RowMeta meta = new RowMeta(new Field("id", DataType.LongType), new Field("masterid", DataType.LongType),
                    new Field("number", DataType.StringType), new Field("longnumber", DataType.StringType),
                    new Field("level", DataType.IntegerType), new Field("org", DataType.LongType));
            DataSetBuilder builder = Algo.create(getClass().getName() + ".useRelation").createDataSetBuilder(meta);
            for (Long id : ids) {
                Object[] account = accounts.get(id);
                for (Long org : new TreeSet<>(idToOrgs.get(id))) {
                    builder.append(RowFactory.createRow(meta, new Object[]{account[0], account[1], account[2], account[3], account[4], org}));
                }
            }
            return builder.build();
        }
        // parent: the account of the same org whose long number is this one's without its last part
        Map<String, Long> orgLongNumToId = new HashMap<>(16);
        for (Long id : ids) {
            for (Long org : idToOrgs.get(id)) {
                orgLongNumToId.put(org + "|" + accounts.get(id)[3], id);
            }
        }
        RowMeta meta = new RowMeta(new Field("id", DataType.LongType), new Field("masterid", DataType.LongType),
                new Field("number", DataType.StringType), new Field("level", DataType.IntegerType),
                new Field("org", DataType.LongType), new Field("parent", DataType.LongType));
        DataSetBuilder builder = Algo.create(getClass().getName() + ".useRelation").createDataSetBuilder(meta);
        for (Long id : ids) {
            Object[] account = accounts.get(id);
            String longNumber = (String) account[3];
            int cut = longNumber == null ? -1 : longNumber.lastIndexOf('_');
            for (Long org : new TreeSet<>(idToOrgs.get(id))) {
                Long parent = cut < 0 ? null : orgLongNumToId.get(org + "|" + longNumber.substring(0, cut));
                builder.append(RowFactory.createRow(meta, new Object[]{account[0], account[1], account[2], account[4], org, parent}));
            }
        }
        return builder.build();
    }

    /**
     * The current (latest) versions that the orgs may use and that carry every assist item named
     * by flexFields; no flex fields means no assist restriction.
     */
    @Override
    public DataSet queryAccountByAssistItems(String selectFields, Collection<Long> orgIds, long accountTableId,
                                             List<QFilter> accountFilters, Collection<String> flexFields) {
        checkOrgs(orgIds);
        checkFields(selectFields);
        List<QFilter> filters = baseFilters(accountTableId, accountFilters);
        filters.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        if (flexFields != null && !flexFields.isEmpty()) {
            filters.add(new QFilter("id", "in", idsWithAllItems(assistItemIds(flexFields))));
        }
        return loadByIds(selectFields, usableIds(orgIds, filters));
    }

    /**
     * Every version the orgs may use or have used whose validity meets [startDate, endDate]: it
     * starts by endDate and does not end before startDate (a null date leaves that side open).
     */
    @Override
    public DataSet queryHistoryAccount(String selectFields, Collection<Long> orgIds, long accountTableId,
                                       Date startDate, Date endDate, List<QFilter> accountFilters) {
        checkOrgs(orgIds);
        checkFields(selectFields);
        return loadByIds(selectFields, historyIds(orgIds, accountTableId, startDate, endDate, accountFilters));
    }

    /**
     * The ids of queryHistoryAccount, smallest first; a table id of 0 means every table, and with a
     * positive limit at most that many ids come back.
     */
    @Override
    public Set<Long> queryHistoryAccountIds(Collection<Long> orgIds, long accountTableId, Date startDate,
                                            Date endDate, List<QFilter> accountFilters, int limit) {
        checkOrgs(orgIds);
        Set<Long> ids = new LinkedHashSet<>();
        for (Long id : new TreeSet<>(historyIds(orgIds, accountTableId, startDate, endDate, accountFilters))) {
            if (limit > 0 && ids.size() >= limit) {
                break;
            }
            ids.add(id);
        }
        return ids;
    }

    /**
     * True when some account of accountIdSet does not require one of the assist items named by
     * flexFields: it lacks the item, or has it with isrequire off.
     */
    @Override
    public boolean existsUnRequiredAccount(Set<String> flexFields, Set<Long> accountIdSet) {
        if (flexFields == null || flexFields.isEmpty() || accountIdSet == null || accountIdSet.isEmpty()) {
            return false;
        }
        List<Long> itemIds = assistItemIds(flexFields);
        for (List<Long> batch : Lists.partition(new ArrayList<>(accountIdSet), BATCH)) {
            Map<Long, Set<Long>> required = new HashMap<>(batch.size());
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid, fasstactitemid from t_bd_accountasstactitem where fisrequire = ? ", "1");
            sql.appendIn(" and fid ", batch.toArray());
            sql.appendIn(" and fasstactitemid ", itemIds.toArray());
            try (DataSet ds = DB.queryDataSet(getClass().getName() + ".required", DBRoute.of("fi"), sql)) {
                for (Row row : ds) {
                    required.computeIfAbsent(row.getLong("fid"), k -> new HashSet<>(4)).add(row.getLong("fasstactitemid"));
                }
            }
            for (Long id : batch) {
                Set<Long> items = required.get(id);
                if (items == null || !items.containsAll(itemIds)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every approved account version of any table that the org may use.
     */
    @Override
    public Set<Long> queryUseAccountIdsByOrgId(long orgId) {
        return usableIds(Collections.singleton(orgId), baseFilters(0L, null));
    }

    private static void checkOrgs(Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            throw new IllegalArgumentException("param orgIds is empty");
        }
    }

    private static void checkFields(String selectFields) {
        if (selectFields == null || selectFields.trim().isEmpty()) {
            throw new IllegalArgumentException("param selectFields is empty");
        }
    }

    private static List<QFilter> callerFilters(List<QFilter> accountFilters) {
        List<QFilter> filters = new ArrayList<>(8);
        if (accountFilters != null) {
            for (QFilter f : accountFilters) {
                if (f != null) {
                    filters.add(f);
                }
            }
        }
        return filters;
    }

    /** Caller filters, the table (0 = any) and status C. */
    private static List<QFilter> baseFilters(long accountTableId, List<QFilter> accountFilters) {
        List<QFilter> filters = callerFilters(accountFilters);
        if (accountTableId != 0L) {
            filters.add(new QFilter("accounttable", "=", accountTableId));
        }
        filters.add(new QFilter("status", "=", "C"));
        return filters;
    }

    /** The base filters plus the version window at endDate (none when endDate is null). */
    private static List<QFilter> currentFilters(long accountTableId, Date endDate, List<QFilter> accountFilters) {
        List<QFilter> filters = baseFilters(accountTableId, accountFilters);
        if (endDate != null) {
            filters.add(new QFilter("startdate", "<=", endDate));
            filters.add(new QFilter("enddate", ">=", endDate));
        }
        return filters;
    }

    private static Set<Long> usableIds(Collection<Long> orgIds, List<QFilter> filters) {
        return usableIdToOrgs(orgIds, filters).keySet();
    }

    /** Account id to the requested orgs that may use it, under the filters given. */
    private static Map<Long, Set<Long>> usableIdToOrgs(Collection<Long> orgIds, List<QFilter> filters) {
        Set<Long> orgs = new HashSet<>(orgIds);
        Map<Long, Set<Long>> idToOrgs = new HashMap<>(16);
        for (Long id : queryIds(filters, new QFilter("ctrlstrategy", "=", "5"))) {
            idToOrgs.computeIfAbsent(id, k -> new HashSet<>(4)).addAll(orgs);
        }
        for (List<Long> orgBatch : Lists.partition(new ArrayList<>(orgs), BATCH)) {
            List<QFilter> privateFilters = new ArrayList<>(filters);
            privateFilters.add(new QFilter("ctrlstrategy", "=", "7"));
            privateFilters.add(new QFilter("createorg", "in", orgBatch));
            try (DataSet ds = QueryServiceHelper.queryDataSet(AccountQueryServiceImpl.class.getName() + ".private",
                    ENTITY, "id,createorg", privateFilters.toArray(new QFilter[0]), null)) {
                for (Row row : ds) {
                    idToOrgs.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(4)).add(row.getLong("createorg"));
                }
            }
        }
        Map<Long, Set<Long>> assigned = useTableOrgs("t_bd_account_u", orgs);
        for (Long id : filterIds(assigned.keySet(), filters, new QFilter("ctrlstrategy", "in", ASSIGNED_STRATEGIES))) {
            idToOrgs.computeIfAbsent(id, k -> new HashSet<>(4)).addAll(assigned.get(id));
        }
        return idToOrgs;
    }

    private static Set<Long> historyIds(Collection<Long> orgIds, long accountTableId, Date startDate, Date endDate,
                                        List<QFilter> accountFilters) {
        List<QFilter> filters = baseFilters(accountTableId, accountFilters);
        if (endDate != null) {
            filters.add(new QFilter("startdate", "<=", endDate));
        }
        if (startDate != null) {
            filters.add(new QFilter("enddate", ">=", startDate));
        }
        Set<Long> orgs = new HashSet<>(orgIds);
        Set<Long> ids = new HashSet<>(queryIds(filters, new QFilter("ctrlstrategy", "=", "5")));
        for (List<Long> orgBatch : Lists.partition(new ArrayList<>(orgs), BATCH)) {
            ids.addAll(queryIds(filters, new QFilter("ctrlstrategy", "in", CREATOR_STRATEGIES),
                    new QFilter("createorg", "in", orgBatch)));
        }
        ids.addAll(filterIds(useTableOrgs("t_bd_account_u", orgs).keySet(), filters,
                new QFilter("ctrlstrategy", "=", "6")));
        ids.addAll(filterIds(useTableOrgs("t_bd_accountusereg", orgs).keySet(), filters,
                new QFilter("ctrlstrategy", "in", ASSIGNED_STRATEGIES)));
        return ids;
    }

    /** Account id to the orgs of the given ones that a use table registers for it. */
    private static Map<Long, Set<Long>> useTableOrgs(String table, Set<Long> orgs) {
        Map<Long, Set<Long>> idToOrgs = new HashMap<>(16);
        for (List<Long> orgBatch : Lists.partition(new ArrayList<>(orgs), BATCH)) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fdataid, fuseorgid from " + table + " where ");
            sql.appendIn(" fuseorgid ", orgBatch.toArray());
            try (DataSet ds = DB.queryDataSet(AccountQueryServiceImpl.class.getName() + ".use", DBRoute.of("fi"), sql)) {
                for (Row row : ds) {
                    idToOrgs.computeIfAbsent(row.getLong("fdataid"), k -> new HashSet<>(4)).add(row.getLong("fuseorgid"));
                }
            }
        }
        return idToOrgs;
    }

    /** The ids among candidates that pass the filters and the extra ones. */
    private static Set<Long> filterIds(Collection<Long> candidates, List<QFilter> filters, QFilter... extra) {
        Set<Long> ids = new HashSet<>(16);
        for (List<Long> batch : Lists.partition(new ArrayList<>(candidates), BATCH)) {
            List<QFilter> all = new ArrayList<>(Arrays.asList(extra));
            all.add(new QFilter("id", "in", batch));
            ids.addAll(queryIds(filters, all.toArray(new QFilter[0])));
        }
        return ids;
    }

    private static Set<Long> queryIds(List<QFilter> filters, QFilter... extra) {
        List<QFilter> all = new ArrayList<>(filters);
        all.addAll(Arrays.asList(extra));
        Set<Long> ids = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(AccountQueryServiceImpl.class.getName() + ".ids", ENTITY,
                "id", all.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** The selected fields of the given accounts, read in batches of ids, ordered by id. */
    private static DataSet loadByIds(String selectFields, Collection<Long> ids) {
        List<Long> sorted = new ArrayList<>(new TreeSet<>(ids));
        DataSet result = null;
        for (List<Long> batch : Lists.partition(sorted, BATCH)) {
            DataSet ds = QueryServiceHelper.queryDataSet(AccountQueryServiceImpl.class.getName() + ".load", ENTITY,
                    selectFields, new QFilter[]{new QFilter("id", "in", batch)}, "id");
            result = result == null ? ds : result.union(ds);
        }
        if (result == null) {
            result = QueryServiceHelper.queryDataSet(AccountQueryServiceImpl.class.getName() + ".load", ENTITY,
                    selectFields, new QFilter[]{new QFilter("id", "in", Collections.emptyList())}, null);
        }
        return result;
    }

    private static List<Long> assistItemIds(Collection<String> flexFields) {
        Map<String, FlexProperty> props = FlexUtils.batchGetFlexProperty(flexFields.toArray(new String[0]));
        List<Long> itemIds = new ArrayList<>(flexFields.size());
        for (String flex : new LinkedHashSet<>(flexFields)) {
            FlexProperty prop = props.get(flex);
            if (prop == null) {
                throw new IllegalArgumentException("unknown flex field: " + flex);
            }
            itemIds.add(prop.getId());
        }
        return itemIds;
    }

    /** The account ids that carry every one of the assist items. */
    private static Set<Long> idsWithAllItems(List<Long> itemIds) {
        Map<Long, Set<Long>> idToItems = new HashMap<>(16);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fasstactitemid from t_bd_accountasstactitem where ");
        sql.appendIn(" fasstactitemid ", itemIds.toArray());
        try (DataSet ds = DB.queryDataSet(AccountQueryServiceImpl.class.getName() + ".items", DBRoute.of("fi"), sql)) {
            for (Row row : ds) {
                idToItems.computeIfAbsent(row.getLong("fid"), k -> new HashSet<>(4)).add(row.getLong("fasstactitemid"));
            }
        }
        Set<Long> ids = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> e : idToItems.entrySet()) {
            if (e.getValue().containsAll(itemIds)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    private static boolean isSelfOrBelow(String longNumber, String ancestor) {
        return longNumber != null && (longNumber.equals(ancestor) || longNumber.startsWith(ancestor + "_"));
    }
}
