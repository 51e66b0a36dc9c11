/*
 * Reads common assist settings from account books and turns each book's entries, each pointing at
 * an assist property, into CommonAssist lists or into a group id string of the form seq|propertyId
 * joined by "&" in seq order. Group ids are the shared key: getGroupId and buildGroup produce
 * them, getGroup parses them back into CommonAssistGroup objects and keeps them in one cached map,
 * and "empty" stands for a group with no fields. The batch methods resolve a group id for every
 * org and book type pair through a per-option cached map, loading only missed pairs from
 * gl_accountbook. The combo, filter, maximal and minimal methods all build on batchGetGroup or
 * batchGetGroupId.
 */
package kd.fi.bd.business.service.comassist;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ConcurrentReferenceHashMap;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.dao.BaseDataCommonDAO;
import kd.fi.bd.business.vo.comassist.CommonAssistBook;
import kd.fi.bd.business.vo.comassist.CommonAssistEntry;
import kd.fi.bd.business.vo.comassist.CommonAssistProperty;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistCacheService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.vo.CommonAssist;

/**
 * 辅助核算基础实现
 */
public class CommonAssistServiceImpl implements ICommonAssistService {

    /**
     * Prefix for per-account-table keys in the account table cache; the table id is appended, so
     * table 42 uses "COMASSIST_ENABLE_42".
     */
    private static final String COMASSIST_ENABLE_CACHE_PREFIX = "COMASSIST_ENABLE_";

    @Override
    public boolean isCommonAssistEnabled() {
        // Enabled as soon as any book has at least one assist entry, since the count is the
        // highest stored seq.
        return getMaxCommonAssistCount() > 0;
    }

    @Override
    public int getMaxCommonAssistCount() {
        CacheService<String, Integer> cache = BDGLServiceFactory.getService(
                ICommonAssistCacheService.class).getBookCacheService();
        // The loader yields 0 when the query returns no row; a max over an empty table returns a
        // row holding SQL NULL, which ResultSet.getInt also reads as 0.
        return cache.getOrLoadSync("fi.bd.comassist.maxcount", () -> DB.query(DBRoute.of("fi"),
                    "select max(fseq) from T_BD_ACCOUNTBOOKS_CAE",
                    rs -> rs.next() ? rs.getInt(1) : 0), 1);
    }

    @Override
    public CommonAssistControlMode getControlMode() {
        // Fixed value, so requireControlMode below passes only for ACCOUNT_BOOK.
        return CommonAssistControlMode.ACCOUNT_BOOK;
    }

    @Override
    public boolean isEnableComAssist(long accountTableId) {
        // Non-positive ids are answered without touching the cache or the database.
        if (accountTableId <= 0) {
            return false;
        }
        CacheService<String, Boolean> cache = BDGLServiceFactory.getService(
                ICommonAssistCacheService.class).getAccountTableCacheService();
        String cacheKey = COMASSIST_ENABLE_CACHE_PREFIX + accountTableId;
        // The loader runs only on a cache miss, and its result, false included, is stored under
        // the key.
        Boolean result = cache.getOrLoadSync(cacheKey, () -> {
            DynamicObject accountTable = QueryServiceHelper.queryOne("bd_accounttable",
                    "enablecomassist",
                    new QFilter[]{
                            new QFilter("id", "=", accountTableId)
                    });
            // An account table that no longer exists counts as not enabled.
            if (accountTable == null) {
                return false;
            }
            return accountTable.getBoolean("enablecomassist");
        }, 300);
        // Null-tolerant comparison, so a null cached value also reads as disabled.
        return Boolean.TRUE.equals(result);
    }

    @Override
    public void requireTableControl(long accountTableId) {
        if (!isEnableComAssist(accountTableId)) {
            throw new IllegalStateException("CommonAssist is not enabled for account table "
                    + accountTableId);
        }
    }

    @Override
    public void requireControlMode(CommonAssistControlMode mode) {
        CommonAssistControlMode currentMode = getControlMode();
        if (mode != currentMode) {
            throw new IllegalStateException("CommonAssist control mode is " + currentMode
                    + ", not " + mode);
        }
    }

    @Override
    public CommonAssistProperty getProperty(long propertyId) {
        CommonAssistProperty property = BaseDataCommonDAO.loadSingle(propertyId, CommonAssistProperty.class);
        // Properties sourced from assistant data have their value source replaced on every load,
        // so callers always see bos_assistantdata_detail for them; a null result is passed
        // through.
        if (property != null && property.isAssistantSource()) {
            // 辅助资料来源，值来源补为bos_assistantdata_detail
            property.setValueSource("bos_assistantdata_detail");
        }
        return property;
    }

    @Override
    public CommonAssistBook getBook(long orgId, long bookTypeId) {
        return BaseDataCommonDAO.loadSingle(
                "gl_accountbook", CommonAssistBook.class,
                new QFilter("org", "=", orgId)
                        .and("bookstype", "=", bookTypeId)
                        .toArray(), "id");
    }

    @Override
    public List<CommonAssist> getCommonAssists(long orgId, long bookTypeId) {
        CommonAssistBook book = getBook(orgId, bookTypeId);
        // A missing book and a book without entries both give a new empty list that the caller may
        // add to.
        if (book == null || CollectionUtils.isEmpty(book.getEntries())) {
            return new ArrayList<>(1);
        }
        List<CommonAssist> commonAssists = book.getEntries().stream()
                .map(this::buildCommonAssistFromEntry)
                .collect(Collectors.toList());
        // Sorting happens after mapping, so the result follows entry seq regardless of the order
        // the book stores its entries in.
        commonAssists.sort(Comparator.comparing(CommonAssist::getSeq));
        return commonAssists;
    }

    /**
     * Expects getProperty to find a property for every entry; a null property makes the
     * constructor arguments throw NullPointerException. The field key is built from the seq, so
     * seq 3 becomes "comassist3".
     */
    CommonAssist buildCommonAssistFromEntry(CommonAssistEntry entry) {
        CommonAssistProperty property = getProperty(entry.getPropertyId());
        return new CommonAssist(CommonAssist.PREFIX_COMASSIST + entry.getSeq(),
                entry.getSeq(),
                property.getNumber(),
                property.getName(),
                property.getValueType(),
                property.getValueSource(),
                property.getAssistantType(),
                entry.isBalanced(),
                entry.isRequired(),
                entry.isReciprocal(),
                entry.getPropertyId());
    }

    @Override
    public String getGroupId(CommonAssistBook book, GroupOption option) {
        // A book without entries maps to the shared "empty" id that getGroup recognises.
        if (CollectionUtils.isEmpty(book.getEntries())) {
            return CommonAssistGroup.EMPTY_ID;
        }
        // A book whose entries all fail the option's predicate maps to "empty" as well.
        List<CommonAssistEntry> entries = book.getEntries()
                .stream()
                .filter(option.getPredicate())
                .collect(Collectors.toList());
        if (entries.isEmpty()) {
            return CommonAssistGroup.EMPTY_ID;
        }
        // Example: entries seq 2 property 100 and seq 1 property 200 under COMMON give
        // "1|200&2|100"; sorting by seq makes the id independent of entry order.
        return entries
                .stream()
                .sorted(Comparator.comparing(CommonAssistEntry::getSeq))
                .map(x -> x.getSeq() + "|" + x.getPropertyId())
                .collect(Collectors.joining("&"));
    }

    @Override
    public CommonAssistGroup getGroup(String groupId) {
        // Null or blank ids are treated as the empty group.
        String id = StringUtils.isEmpty(groupId) ? CommonAssistGroup.EMPTY_ID : groupId;
        CacheService<String, Map<String, CommonAssistGroup>> cacheService = BDGLServiceFactory.getService(
                ICommonAssistCacheService.class).getComAssistPropertyCacheService();
        // All parsed groups share one map stored under a single cache key, so each distinct id is
        // parsed once and later calls get the same group instance back.
        Map<String, CommonAssistGroup> cache = cacheService.getOrLoadSync(
                "fi.bd.comassist.getGroup", ConcurrentReferenceHashMap::new, -1);
        // The map key is the raw id, so the same text always returns the stored group without
        // parsing again.
        return cache.computeIfAbsent(id, k -> {
                    if (CommonAssistGroup.EMPTY_ID.equalsIgnoreCase(k)) {
                        return new CommonAssistGroup(CommonAssistGroup.EMPTY_ID, Collections.emptyList());
                    }
                    // Example: "1|200&2|100" splits into "1|200" and "2|100"; an id made only of
                    // "&" characters, such as "&&", splits into nothing.
                    String[] parts = k.split("&");
                    if (parts.length == 0) {
                        return new CommonAssistGroup(CommonAssistGroup.EMPTY_ID, Collections.emptyList());
                    }
                    List<CommonAssistField> rows = new ArrayList<>(parts.length);
                    for (String part : parts) {
                        // The pipe is escaped because split takes a regular expression.
                        String[] rowParts = part.split("\\|");
                        // Each part must hold exactly an index and a property id; anything else
                        // rejects the whole id and nothing is cached for it.
                        if (rowParts.length != 2) {
                            throw new IllegalArgumentException("Invalid groupId: " + k);
                        }
                        String indexPart = rowParts[0];
                        if (StringUtils.isEmpty(indexPart)) {
                            throw new IllegalArgumentException("Invalid groupId: " + k);
                        }
                        String propertyPart = rowParts[1];
                        if (StringUtils.isEmpty(propertyPart)) {
                            throw new IllegalArgumentException("Invalid groupId: " + k);
                        }
                        // A non-numeric property part throws NumberFormatException from here.
                        long propertyId = Long.parseLong(propertyPart);
                        CommonAssistProperty property = getProperty(propertyId);
                        if (property == null) {
                            throw new IllegalArgumentException(
                                    "Invalid propertyId " + propertyId + " in " + k);
                        }
                        // The index comes from the id text, and the property is loaded again
                        // through getProperty.
                        rows.add(new CommonAssistField(Integer.parseInt(indexPart), getProperty(propertyId)));
                    }
                    return new CommonAssistGroup(k, rows);
        });
    }

    @Override
    public CommonAssistGroup buildGroup(Collection<CommonAssistField> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            return getGroup(CommonAssistGroup.EMPTY_ID);
        }
        // The TreeMap orders fields by index, giving the same canonical id that getGroupId
        // produces for equal content.
        TreeMap<Integer, String> map = new TreeMap<>();
        for (CommonAssistField field : fields) {
            String fieldId = field.getIndex() + "|" + field.getProperty().getId();
            // A repeated field with the same index and property id collapses into one entry, e.g.
            // (2,100), (1,200), (2,100) becomes "1|200&2|100".
            if (!map.computeIfAbsent(field.getIndex(), k -> fieldId).equals(fieldId)) {
                // CommonAssistField 相同的index必须也相同
                throw new IllegalArgumentException("The index is duplicated");
            }
        }
        // Goes through getGroup, so the returned instance is the cached one for that id.
        return getGroup(String.join("&", map.values()));
    }

    @Override
    public List<CommonAssistBook> batchGetBook(Collection<Long> orgIds, Collection<Long> bookTypeIds) {
        // Loads every book matching any org and any book type, so the result covers the cross
        // product of both collections.
        return BaseDataCommonDAO.load(
                "gl_accountbook", CommonAssistBook.class,
                new QFilter("org", "in", orgIds)
                        .and("bookstype", "in", bookTypeIds)
                        .toArray(), "id", -1);
    }

    @Override
    public Table<Long, Long, String> batchGetGroupId(Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option) {
        Table<Long, Long, String> ret = HashBasedTable.create();
        // Empty inputs return an empty table without reading the cache.
        if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(bookTypeIds)) {
            return ret;
        }
        CacheService<String, Map<String, String>> cacheService = BDGLServiceFactory.getService(
                ICommonAssistCacheService.class).getBookCacheService();
        // Each option has its own map of "orgId_bookTypeId" to group id, because the same book can
        // give different ids per option.
        Map<String, String> cache = cacheService.getOrLoadSync("fi.bd.comassist.group." + option,
                ConcurrentReferenceHashMap::new, -1);
        // Misses are collected as separate org and book type sets, so the reload covers their
        // cross product; with orgs {1,2}, types {10,20} and only 1_10 cached, all four pairs are
        // queried again and rewritten.
        Set<Long> cacheMissOrgIds = new HashSet<>(16);
        Set<Long> cacheMissBookTypeIds = new HashSet<>(2);
        for (Long orgId : orgIds) {
            for (Long bookTypeId : bookTypeIds) {
                String key = orgId + "_" + bookTypeId;
                String groupId = cache.get(key);
                if (groupId != null) {
                    ret.put(orgId, bookTypeId, groupId);
                } else {
                    cacheMissOrgIds.add(orgId);
                    cacheMissBookTypeIds.add(bookTypeId);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(cacheMissOrgIds) && CollectionUtils.isNotEmpty(cacheMissBookTypeIds)) {
            // 按组织分批查询
            BatchProcessUtil.batchProcess(cacheMissOrgIds, orgIdBatch -> {
                // Only books that exist come back, so pairs without a book are left unset here and
                // handled in the loop below.
                List<CommonAssistBook> books = batchGetBook(orgIdBatch, cacheMissBookTypeIds);
                for (CommonAssistBook book : books) {
                    String groupId = getGroupId(book, option);
                    cache.put(book.getOrgId() + "_" + book.getBookTypeId(), groupId);
                    ret.put(book.getOrgId(), book.getBookTypeId(), groupId);
                }
                return null;
            });
            // Writing "empty" into the cache for pairs with no book stops later calls from
            // querying them again.
            for (Long orgId : cacheMissOrgIds) {
                for (Long bookTypeId : cacheMissBookTypeIds) {
                    // 没查到的置为empty
                    if (ret.get(orgId, bookTypeId) == null) {
                        cache.put(orgId + "_" + bookTypeId, CommonAssistGroup.EMPTY_ID);
                        ret.put(orgId, bookTypeId, CommonAssistGroup.EMPTY_ID);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public Table<Long, Long, CommonAssistGroup> batchGetGroup(Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option) {
        Table<Long, Long, CommonAssistGroup> ret = HashBasedTable.create();
        if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(bookTypeIds)) {
            return ret;
        }
        // After batchGetGroupId every requested pair has a group id, and getGroup maps each to its
        // cached group.
        Table<Long, Long, String> groupIdTable = batchGetGroupId(orgIds, bookTypeIds, option);
        for (Long orgId : orgIds) {
            for (Long bookTypeId : bookTypeIds) {
                String groupId = groupIdTable.get(orgId, bookTypeId);
                ret.put(orgId, bookTypeId, getGroup(groupId));
            }
        }
        return ret;
    }

    @Override
    public List<ComboItem> batchGetGroupComboItem(Collection<Long> orgIds,
                                                  Collection<Long> bookTypeIds,
                                                  GroupOption option) {
        Table<Long, Long, CommonAssistGroup> groups = batchGetGroup(orgIds, bookTypeIds, option);
        // Duplicates collapse here, so each distinct group becomes at most one combo item.
        Set<CommonAssistGroup> groupSet = new HashSet<>(groups.values());
        // When every pair has the empty group no items are offered; if other groups exist, the
        // empty group stays in the list.
        if (groupSet.size() == 1 && groupSet.iterator().next().getId()
                .equalsIgnoreCase(CommonAssistGroup.EMPTY_ID)) {
            return new ArrayList<>(1);
        }
        // Items are ordered by CommonAssistGroup's own ordering, with the group caption as text
        // and the group id as value.
        return groupSet
                .stream()
                .sorted(CommonAssistGroup::compareTo)
                .map(x -> new ComboItem(x.getCaption(), x.getId()))
                .collect(Collectors.toList());
    }


    @Override
    public Set<Long> filterOrgWithGroup(Collection<Long> orgIds, long bookTypeId, String groupId, GroupOption option) {
        // A null or blank id matches pairs stored as "empty", including orgs that have no book of
        // this type.
        String filterId = StringUtils.isEmpty(groupId) ? CommonAssistGroup.EMPTY_ID : groupId;
        Table<Long, Long, String> groupIdTable = batchGetGroupId(
                orgIds, Lists.newArrayList(bookTypeId), option);
        // The table has one column for the single book type, so the row keys of matching cells are
        // the matching orgs.
        return groupIdTable
                .cellSet()
                .stream()
                .filter(x -> filterId.equalsIgnoreCase(x.getValue()))
                .map(Table.Cell::getRowKey)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<Long> filterBookTypeWithGroup(long orgId, Collection<Long> bookTypeIds, String groupId, GroupOption option) {
        // Same matching as filterOrgWithGroup, but with one org and many book types, so column
        // keys are returned.
        String filterId = StringUtils.isEmpty(groupId) ? CommonAssistGroup.EMPTY_ID : groupId;
        Table<Long, Long, String> groupIdTable  = batchGetGroupId(
                Lists.newArrayList(orgId), bookTypeIds, option);
        return groupIdTable
                .cellSet()
                .stream()
                .filter(x -> filterId.equalsIgnoreCase(x.getValue()))
                .map(Table.Cell::getColumnKey)
                .collect(Collectors.toSet());
    }

    @Override
    public Optional<CommonAssistGroup> getMaximalGroup(Set<CommonAssistGroup> groups) {
        if (CollectionUtils.isEmpty(groups)) {
            return Optional.empty();
        }
        // A single group is returned as is; a null one gives an empty Optional.
        if (groups.size() == 1) {
            return Optional.ofNullable(groups.iterator().next());
        }
        // Merges all fields by index; the union exists only if every index maps to an equal field
        // in every group, e.g. "1|200" and "1|200&2|100" give "1|200&2|100", while "1|200" and
        // "1|300" give no result.
        Map<Integer, CommonAssistField> fieldIndex = new HashMap<>(2);
        for (CommonAssistGroup group : groups) {
            // Null groups are skipped; if all groups are null or fieldless, buildGroup returns the
            // empty group.
            if (group != null) {
                for (CommonAssistField field : group.getFields()) {
                    if (!fieldIndex.computeIfAbsent(field.getIndex(), k -> field).equals(field)) {
                        return Optional.empty();
                    }
                }
            }
        }
        return Optional.ofNullable(buildGroup(fieldIndex.values()));
    }

    @Override
    public Optional<CommonAssistGroup> getMaximalGroup(
            Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option) {
        Table<Long, Long, CommonAssistGroup> groups = batchGetGroup(orgIds, bookTypeIds, option);
        // Duplicate groups across pairs are dropped before merging.
        return getMaximalGroup(new HashSet<>(groups.values()));
    }

    @Override
    public CommonAssistGroup getMinimalGroup(Collection<Long> orgIds, Collection<Long> bookTypeIds, GroupOption option) {
        Table<Long, Long, CommonAssistGroup> groups = batchGetGroup(orgIds, bookTypeIds, option);
        // Empty inputs give an empty table, which maps to the empty group.
        if (groups.isEmpty()) {
            return getGroup(CommonAssistGroup.EMPTY_ID);
        }
        Set<CommonAssistGroup> groupSet = new HashSet<>(groups.values());
        // Picks the distinct group with the fewest fields; on a tie the choice follows set
        // iteration order.
        return groupSet
                .stream()
                .min(Comparator.comparing(CommonAssistGroup::size))
                .orElseGet(() -> getGroup(CommonAssistGroup.EMPTY_ID));
    }

}
