/*
 * Looks up cash-flow items (gl_cashflowitem) as CashFlowItemVO. An item keeps one row per version:
 * versions share the master id (the id of the first version) and the number, and a version is
 * valid from its start date up to, not including, its end date; the newest one ends on 2999-12-31.
 * The version of a period is the one valid on the period's end date. An organization may use the
 * items it created, the items assigned to it (CashflowItemVersionUtil) and the items under a
 * shared control strategy; lookups for an organization keep to those, lookups without one (null)
 * do not. replaceDBItem points the vouchers and manual tally bills of a period and later at
 * another item version, and keeps the temp-voucher cash-flow index in step.
 */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.interfaces.service.ICashFlowItemService;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * Every lookup funnels into query, which reads FIELDS from ENTITY ordered by number and start
 * date. Each period overload turns the period into its end date through PeriodUtil.getEndDate and
 * hands it to the matching Date overload.
 */
public class CashFlowItemServiceImpl implements ICashFlowItemService {

    private static final String ENTITY = "gl_cashflowitem";

    /**
     * toVO reads each of these columns, so a column it reads must also be listed here.
     */
    private static final String FIELDS = "id,masterid,number,name,type,createorg,ctrlstrategy,startdate,enddate,parent,isleaf,asstacttype,asstact";

    /**
     * Used only by the direct SQL of replaceDBItem and its helpers; the entity lookups go through
     * QueryServiceHelper.
     */
    private static final DBRoute ROUTE_FI = DBRoute.of("fi");

    // region versions by number

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(String number, Long orgId, Long periodId) {
        // If PeriodUtil.getEndDate gives null for the period, the Date overload this reaches
        // answers an empty result without querying.
        return loadSingleForVersion(number, orgId, PeriodUtil.getEndDate(periodId), null);
    }

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(String number, Long orgId, Date date) {
        return loadSingleForVersion(number, orgId, date, null);
    }

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(String number, Long orgId, Long periodId, Predicate<CashFlowItemVO> itemFilter) {
        return loadSingleForVersion(number, orgId, PeriodUtil.getEndDate(periodId), itemFilter);
    }

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(String number, Long orgId, Date date, Predicate<CashFlowItemVO> itemFilter) {
        // A null number answers empty without touching the database.
        if (number == null) {
            return Optional.empty();
        }
        // The number goes in as a one-element array, and the map lookup by that same number gives
        // the matching version or nothing.
        return Optional.ofNullable(loadForVersion(new String[]{number}, orgId, date, itemFilter).get(number));
    }

    @Override
    public Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Long periodId) {
        return loadForVersion(numbers, orgId, PeriodUtil.getEndDate(periodId), null);
    }

    @Override
    public Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Date date) {
        return loadForVersion(numbers, orgId, date, null);
    }

    @Override
    public Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Long periodId, Predicate<CashFlowItemVO> itemFilter) {
        return loadForVersion(numbers, orgId, PeriodUtil.getEndDate(periodId), itemFilter);
    }

    @Override
    public Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Date date, Predicate<CashFlowItemVO> itemFilter) {
        // The LinkedHashMap keeps the number and start date order in which query returns rows.
        Map<String, CashFlowItemVO> result = new LinkedHashMap<>();
        // No numbers or no date means there is nothing to match, so the map comes back empty and
        // no query runs.
        if (numbers == null || numbers.length == 0 || date == null) {
            return result;
        }
        List<QFilter> filters = versionFilters(date);
        filters.add(new QFilter("number", "in", numbers));
        for (CashFlowItemVO item : query(filters, orgId, itemFilter)) {
            // If more than one row of a number passes the date window, the first one stays.
            // Because query sorts by number then start date, that is the one with the earliest
            // start.
            result.putIfAbsent(item.getNumber(), item);
        }
        return result;
    }

    // endregion

    // region versions by id

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(Long id, Long orgId, Long periodId) {
        return loadSingleForVersion(id, orgId, PeriodUtil.getEndDate(periodId), null);
    }

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(Long id, Long orgId, Date date) {
        return loadSingleForVersion(id, orgId, date, null);
    }

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(Long id, Long orgId, Long periodId, Predicate<CashFlowItemVO> itemFilter) {
        return loadSingleForVersion(id, orgId, PeriodUtil.getEndDate(periodId), itemFilter);
    }

    @Override
    public Optional<CashFlowItemVO> loadSingleForVersion(Long id, Long orgId, Date date, Predicate<CashFlowItemVO> itemFilter) {
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(loadForVersion(new Long[]{id}, orgId, date, itemFilter).get(id));
    }

    @Override
    public Map<Long, CashFlowItemVO> loadForVersion(Long[] ids, Long orgId, Long periodId) {
        return loadForVersion(ids, orgId, PeriodUtil.getEndDate(periodId), null);
    }

    @Override
    public Map<Long, CashFlowItemVO> loadForVersion(Long[] ids, Long orgId, Date date) {
        return loadForVersion(ids, orgId, date, null);
    }

    @Override
    public Map<Long, CashFlowItemVO> loadForVersion(Long[] ids, Long orgId, Long periodId, Predicate<CashFlowItemVO> itemFilter) {
        return loadForVersion(ids, orgId, PeriodUtil.getEndDate(periodId), itemFilter);
    }

    /**
     * Each given id (of any version) mapped to the version of its item valid on the date.
     */
    @Override
    public Map<Long, CashFlowItemVO> loadForVersion(Long[] ids, Long orgId, Date date, Predicate<CashFlowItemVO> itemFilter) {
        Map<Long, CashFlowItemVO> result = new LinkedHashMap<>();
        if (ids == null || ids.length == 0 || date == null) {
            return result;
        }
        // Each given id is first mapped to its master id, so an id of an old version still finds
        // the version valid on the date. For example, if id 11 is a version of master 10 and id 12
        // is the version of master 10 valid on the date, the result maps 11 to the VO of 12.
        Map<Long, Long> id2Master = new HashMap<>(ids.length * 2);
        // This first query has no date, org or predicate filter; it only resolves the masters.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,masterid", new QFilter[]{new QFilter("id", "in", ids)})) {
            id2Master.put(row.getLong("id"), row.getLong("masterid"));
        }
        // When none of the ids exist, the answer is empty before the version query runs.
        if (id2Master.isEmpty()) {
            return result;
        }
        List<QFilter> filters = versionFilters(date);
        // The HashSet removes duplicate masters when several given ids belong to one item.
        filters.add(new QFilter("masterid", "in", new HashSet<>(id2Master.values())));
        Map<Long, CashFlowItemVO> master2Version = new HashMap<>(id2Master.size() * 2);
        for (CashFlowItemVO item : query(filters, orgId, itemFilter)) {
            master2Version.putIfAbsent(item.getMasterId(), item);
        }
        // Looping over the caller's ids keeps their order in the result. An id whose item has no
        // valid, permitted version passing the predicate is left out, and a repeated id appears
        // once.
        for (Long id : ids) {
            CashFlowItemVO item = master2Version.get(id2Master.get(id));
            if (item != null) {
                result.put(id, item);
            }
        }
        return result;
    }

    // endregion

    // region by organization

    @Override
    public List<CashFlowItemVO> loadVersionByOrg(Long aimOrgId, Long periodId, Predicate<CashFlowItemVO> filter) {
        Date date = PeriodUtil.getEndDate(periodId);
        if (date == null) {
            // A period without an end date gives an empty list.
            return new ArrayList<>(0);
        }
        // With a null aimOrgId, query adds no permission filter, so every item valid on the date
        // comes back.
        return query(versionFilters(date), aimOrgId, filter);
    }

    @Override
    public List<CashFlowItemVO> loadByOrgs(Collection<Long> orgIds, Long periodId, Predicate<CashFlowItemVO> filter) {
        Date date = PeriodUtil.getEndDate(periodId);
        if (orgIds == null || orgIds.isEmpty() || date == null) {
            return new ArrayList<>(0);
        }
        List<QFilter> filters = versionFilters(date);
        // All organizations go into one permission filter; query receives null so it adds no
        // second, single-org filter.
        filters.add(permittedFilter(orgIds));
        return query(filters, null, filter);
    }

    @Override
    public Set<Long> getAllPermittedItems(final Long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        // A null organization answers an empty set, unlike query, where a null organization means
        // no restriction.
        if (orgId == null) {
            return ids;
        }
        // There is no date filter here, so the ids of every permitted version come back, in number
        // and start date order.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id",
                new QFilter[]{permittedFilter(Collections.singleton(orgId))}, "number,startdate")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Items of the assist type that are specified for the assist value (or for no single value),
     * among the permitted item ids.
     */
    @Override
    public List<CashFlowItemVO> loadBySpecifiedAssist(Long assistTypeId, Long assistId, Set<Long> permitItemIds, Predicate<CashFlowItemVO> itemFilter) {
        if (assistTypeId == null || permitItemIds == null || permitItemIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("id", "in", permitItemIds));
        filters.add(new QFilter("asstacttype", "=", assistTypeId));
        // Neither a date window nor an organization filter is applied; the permitted ids are the
        // only restriction besides the assist type.
        List<CashFlowItemVO> items = query(filters, null, itemFilter);
        // An item keeps its place when its assist value is 0 or equals assistId. With assistId
        // 500, items with assist values 0 and 500 stay and one with 600 is dropped. A null
        // assistId keeps only the items with value 0.
        items.removeIf(item -> item.getAssistId() != 0L && !item.getAssistId().equals(assistId));
        return items;
    }

    /**
     * Items of the assist type, among the permitted item ids, that any of the organizations may use.
     */
    @Override
    public List<CashFlowItemVO> loadBySpecifiedAssist(Collection<Long> orgIds, Long assistTypeId, Set<Long> permitItemIds, Predicate<CashFlowItemVO> itemFilter) {
        if (orgIds == null || orgIds.isEmpty() || assistTypeId == null || permitItemIds == null || permitItemIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("id", "in", permitItemIds));
        filters.add(new QFilter("asstacttype", "=", assistTypeId));
        // Unlike the overload above, the items must also be usable by at least one of the
        // organizations.
        filters.add(permittedFilter(orgIds));
        return query(filters, null, itemFilter);
    }

    // endregion

    // region by primary key

    @Override
    public CashFlowItemVO loadSingle(Long pkId) {
        if (pkId == null) {
            // Here a null id gives null, not an empty Optional.
            return null;
        }
        return load(new Long[]{pkId}).get(pkId);
    }

    @Override
    public Map<Long, CashFlowItemVO> load(Long[] ids) {
        Map<Long, CashFlowItemVO> result = new LinkedHashMap<>();
        if (ids == null || ids.length == 0) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(1);
        // The lookup is by primary key alone, with no version window, organization or predicate,
        // so any version can come back. An id not found is simply missing from the map.
        filters.add(new QFilter("id", "in", ids));
        for (CashFlowItemVO item : query(filters, null, null)) {
            result.put(item.getId(), item);
        }
        return result;
    }

    // endregion

    // region filters

    @Override
    public QFilterBuilder buildSpeceficVersionFilter(CashFlowItemType type, Long periodId) {
        // A null type adds no type condition, so items of every type match.
        QFilterBuilder builder = typeFilter(type);
        Date date = PeriodUtil.getEndDate(periodId);
        if (date == null) {
            // Without an end date the builder gets a void filter, so it matches nothing rather
            // than every version.
            return builder.add(QFilterBuilder.getVoidFilter());
        }
        return builder.addAll(versionFilters(date));
    }

    @Override
    public QFilterBuilder buildLatestVersionFilter(CashFlowItemType type) {
        // Only rows carrying the end date AccountVersionUtil gives to the newest version match,
        // whatever the period.
        return typeFilter(type).add("enddate", "=", AccountVersionUtil.getEndDate());
    }

    private static QFilterBuilder typeFilter(CashFlowItemType type) {
        QFilterBuilder builder = new QFilterBuilder();
        if (type != null) {
            builder.add("type", "=", type.getCode());
        }
        return builder;
    }

    // endregion

    // region replace

    /**
     * Points the voucher entries (main and supplementary item) and manual tally entries of the
     * period and the later periods from dbItemId to mappingItemId, and the temp-voucher cash-flow
     * index rows of those vouchers with them; answers the number of entries changed.
     */
    @Override
    public int replaceDBItem(Long dbItemId, Long mappingItemId, Long periodId) {
        // With null ids, or the same id on both sides, nothing is changed and 0 is answered.
        if (dbItemId == null || mappingItemId == null || dbItemId.equals(mappingItemId)) {
            return 0;
        }
        // The period's begin date is used to pick it and the periods after it; an unknown period
        // changes nothing.
        DynamicObject period = PeriodUtil.getPeriod(periodId, "begindate");
        if (period == null) {
            return 0;
        }
        List<Long> periodIds = new ArrayList<>(BDUtil.getLaterCrossPeriods(period.getDate("begindate")));
        if (periodIds.isEmpty()) {
            return 0;
        }
        int count = 0;
        // Everything below runs in one transaction. On a RuntimeException it is marked for
        // rollback and the exception rethrown, so the voucher entry, index and tally updates are
        // undone together.
        try (TXHandle tx = TX.required()) {
            try {
                // The vouchers are found first, because the entry and index updates are limited to
                // vouchers of the chosen periods through their ids.
                List<Long> voucherIds = queryVouchersUsing(dbItemId, periodIds);
                if (!voucherIds.isEmpty()) {
                    // Main and supplementary columns are updated and counted separately. An entry
                    // carrying the old item in both columns adds 2 to the count.
                    count += replaceIn("update t_gl_voucherentry set fmaincfitemid = ? where fmaincfitemid = ?",
                            mappingItemId, dbItemId, " and fid", voucherIds);
                    count += replaceIn("update t_gl_voucherentry set fsuppcfitemid = ? where fsuppcfitemid = ?",
                            mappingItemId, dbItemId, " and fid", voucherIds);
                    // A voucher already indexed under the new item keeps that row and drops the old one.
                    SqlBuilder drop = new SqlBuilder();
                    // This delete runs before the index update below. Once that update has run,
                    // the old rows carry the new item and can no longer be told apart from the
                    // rows already there.
                    drop.append("delete from t_gl_tempvoucher_cf_index where fcashflowitemid = ?", dbItemId);
                    drop.append(" and fvoucherid in (select fvoucherid from t_gl_tempvoucher_cf_index where fcashflowitemid = ?)", mappingItemId);
                    drop.appendIn(" and fvoucherid", voucherIds);
                    DB.update(ROUTE_FI, drop.getSQL(), drop.getParams());
                    // Index rows are not added to the count; it covers voucher and tally entries
                    // only.
                    replaceIn("update t_gl_tempvoucher_cf_index set fcashflowitemid = ? where fcashflowitemid = ?",
                            mappingItemId, dbItemId, " and fvoucherid", voucherIds);
                }
                // The tally update runs even when no voucher uses the item. It picks entries
                // through their bill's period, and the closing parenthesis ends the subquery that
                // appendIn opens.
                SqlBuilder tally = new SqlBuilder();
                tally.append("update t_fr_manutalentry set fmaincfitem = ? where fmaincfitem = ?", mappingItemId, dbItemId);
                tally.appendIn(" and fid in (select fid from t_fr_manutalbill where fperiod", periodIds);
                tally.append(")");
                count += DB.update(ROUTE_FI, tally.getSQL(), tally.getParams());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return count;
    }

    private static List<Long> queryVouchersUsing(Long itemId, List<Long> periodIds) {
        // Each voucher of the periods with at least one entry using the item as main or
        // supplementary cash-flow item is listed once.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct v.fid from t_gl_voucher v inner join t_gl_voucherentry ve on v.fid = ve.fid");
        sql.append(" where (ve.fmaincfitemid = ? or ve.fsuppcfitemid = ?)", itemId, itemId);
        sql.appendIn(" and v.fperiodid", periodIds);
        return DB.query(ROUTE_FI, sql, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /**
     * Builds "update ... set col = new where col = old" with the two ids as parameters, then
     * appends the id list. inPrefix must start with " and" and name the column to restrict.
     */
    private static int replaceIn(String update, Long newItemId, Long oldItemId, String inPrefix, List<Long> ids) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(update, newItemId, oldItemId);
        sql.appendIn(inPrefix, ids);
        return DB.update(ROUTE_FI, sql.getSQL(), sql.getParams());
    }

    // endregion

    // region common

    /**
     * Rows matching the filters (and usable by the organization when one is given), as VOs that
     * pass the predicate, ordered by number and start date.
     */
    private static List<CashFlowItemVO> query(List<QFilter> filters, Long orgId, Predicate<CashFlowItemVO> itemFilter) {
        // The list is copied so that adding the permission filter never changes the caller's list.
        List<QFilter> all = new ArrayList<>(filters);
        if (orgId != null) {
            all.add(permittedFilter(Collections.singleton(orgId)));
        }
        List<CashFlowItemVO> items = new ArrayList<>();
        // The number and start date order is what the putIfAbsent calls in loadForVersion rely on
        // to keep the earliest version.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, all.toArray(new QFilter[0]), "number,startdate")) {
            CashFlowItemVO item = toVO(row);
            // The predicate runs in memory on each converted VO; a null predicate keeps every row.
            if (itemFilter == null || itemFilter.test(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Items that any of the organizations may use: shared ones, created by one of them, or
     * assigned to one of them.
     */
    private static QFilter permittedFilter(Collection<Long> orgIds) {
        // The three conditions are joined by OR into one filter, which the query then ANDs with
        // the other filters.
        QFilter filter = new QFilter("ctrlstrategy", "in", AccountVersionUtil.CTRL_SHARE_STRATEGY);
        filter.or(new QFilter("createorg", "in", orgIds));
        Set<Long> assigned = CashflowItemVersionUtil.assignedItemIds(orgIds);
        // The id condition is added only when some items are assigned, so the filter never carries
        // an empty in-list.
        if (!assigned.isEmpty()) {
            filter.or(new QFilter("id", "in", assigned));
        }
        return filter;
    }

    /**
     * The versions valid on the date: started on or before it and ending after it.
     */
    private static List<QFilter> versionFilters(Date date) {
        List<QFilter> filters = new ArrayList<>(4);
        // The start is inclusive and the end exclusive. A version ending on the date is not valid
        // on it, while the next version, starting that day, is.
        filters.add(new QFilter("startdate", "<=", date));
        filters.add(new QFilter("enddate", ">", date));
        return filters;
    }

    /**
     * Each column of FIELDS is copied into the VO; the stored type code becomes a CashFlowItemType
     * through CashFlowItemType.of.
     */
    private static CashFlowItemVO toVO(DynamicObject row) {
        CashFlowItemVO item = new CashFlowItemVO();
        item.setId(row.getLong("id"));
        item.setMasterId(row.getLong("masterid"));
        item.setNumber(row.getString("number"));
        item.setName(row.getString("name"));
        item.setType(CashFlowItemType.of(row.getString("type")));
        item.setCreateOrgId(row.getLong("createorg"));
        item.setCtrlStrategy(row.getString("ctrlstrategy"));
        item.setStartDate(row.getDate("startdate"));
        item.setEndDate(row.getDate("enddate"));
        item.setParentId(row.getLong("parent"));
        item.setLeaf(row.getBoolean("isleaf"));
        item.setAssistTypeId(row.getLong("asstacttype"));
        item.setAssistId(row.getLong("asstact"));
        return item;
    }

    // endregion
}
