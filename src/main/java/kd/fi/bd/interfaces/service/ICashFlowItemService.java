/*
 * Declares lookups of cash flow items as CashFlowItemVO for a version chosen by period id or date.
 * Items are found by number or id, one at a time or in batches, with an optional Predicate to
 * filter them. There are also filter builders, item replacement and assist- or org-based loading.
 */
package kd.fi.bd.interfaces.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * Each loadSingleForVersion or loadForVersion lookup comes in period-id and Date forms with the
 * same meaning otherwise.
 */
public interface ICashFlowItemService {
    /**
     * Returns an Optional, so callers must handle an absent item.
     */
    Optional<CashFlowItemVO> loadSingleForVersion(String number, Long orgId, Long periodId);

    Optional<CashFlowItemVO> loadSingleForVersion(String number, Long orgId, Date date);

    Optional<CashFlowItemVO> loadSingleForVersion(String number, Long orgId, Long periodId, Predicate<CashFlowItemVO> itemFilter);

    Optional<CashFlowItemVO> loadSingleForVersion(String number, Long orgId, Date date, Predicate<CashFlowItemVO> itemFilter);

    Optional<CashFlowItemVO> loadSingleForVersion(Long id, Long orgId, Long periodId);

    Optional<CashFlowItemVO> loadSingleForVersion(Long id, Long orgId, Date date);

    Optional<CashFlowItemVO> loadSingleForVersion(Long id, Long orgId, Long periodId, Predicate<CashFlowItemVO> itemFilter);

    Optional<CashFlowItemVO> loadSingleForVersion(Long id, Long orgId, Date date, Predicate<CashFlowItemVO> itemFilter);

    /**
     * Batch lookup by numbers; the map is keyed by item number.
     */
    Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Long periodId);

    Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Date date);

    /**
     * Batch lookup by ids; the map is keyed by item id.
     */
    Map<Long, CashFlowItemVO> loadForVersion(Long[] ids, Long orgId, Long periodId);

    Map<Long, CashFlowItemVO> loadForVersion(Long[] ids, Long orgId, Date date);

    Map<Long, CashFlowItemVO> loadForVersion(Long[] ids, Long orgId, Long periodId, Predicate<CashFlowItemVO> itemFilter);

    Map<Long, CashFlowItemVO> loadForVersion(Long[] ids, Long orgId, Date date, Predicate<CashFlowItemVO> itemFilter);

    Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Long periodId, Predicate<CashFlowItemVO> itemFilter);

    Map<String, CashFlowItemVO> loadForVersion(String[] numbers, Long orgId, Date date, Predicate<CashFlowItemVO> itemFilter);

    List<CashFlowItemVO> loadVersionByOrg(Long aimOrgId, Long periodId, Predicate<CashFlowItemVO> filter);

    /**
     * Loads by primary key without choosing a version.
     */
    CashFlowItemVO loadSingle(Long pkId);

    Map<Long, CashFlowItemVO> load(Long[] ids);

    /**
     * Takes a single org id and returns a set of item ids.
     */
    Set<Long> getAllPermittedItems(final Long orgId);

    /**
     * 构建特定版本的过滤条件
     */
    QFilterBuilder buildSpeceficVersionFilter(CashFlowItemType type, Long periodId);

    /**
     * Unlike buildSpeceficVersionFilter, this takes no period, only the item type.
     */
    QFilterBuilder buildLatestVersionFilter(CashFlowItemType type);

    /**
     * Takes the item to replace, the mapping item and a period, and returns an int.
     */
    int replaceDBItem(Long dbItemId, Long mappingItemId, Long periodId);

    /**
     * Scopes by one assist type and assist id, restricted to the given permitted item ids.
     */
    List<CashFlowItemVO> loadBySpecifiedAssist(Long assistTypeId, Long assistId, Set<Long> permitItemIds, Predicate<CashFlowItemVO> itemFilter);

    /**
     * Scopes by a collection of orgs and an assist type instead of a single assist id.
     */
    List<CashFlowItemVO> loadBySpecifiedAssist(Collection<Long> orgIds, Long assistTypeId, Set<Long> permitItemIds, Predicate<CashFlowItemVO> itemFilter);

    /**
     * Loads items for several orgs at a period, filtered by the Predicate.
     */
    List<CashFlowItemVO> loadByOrgs(Collection<Long> orgIds, Long periodId,Predicate<CashFlowItemVO> filter);
}
