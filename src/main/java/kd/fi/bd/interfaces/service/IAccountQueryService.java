/*
 * Declares account lookups, all marked deprecated. They take org ids, an account system id and
 * either a period or a date range, plus extra QFilters, and return raw DataSets, id sets or a
 * boolean.
 */
package kd.fi.bd.interfaces.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * Callers pass extra conditions as a List of QFilter, alongside the org and account system scope.
 */
public interface IAccountQueryService {

    /**
     * 查询科目表里指定列的数据
     */
    @Deprecated
    DataSet queryAccount(Collection<Long> orgIds, long accountSystemId, long periodId, List<QFilter> filters, String fields);

    /**
     * 查询科目ID
     */
    @Deprecated
    Set<Long> queryAccountMasterIds(Collection<Long> orgIds, long accountSystemId, long periodId, List<QFilter> filters, boolean onlyUseRelation);

    /**
     * 查询科目使用关系
     *
     * @param onlyUseRelation 是否仅查询使用关系
     */
    @Deprecated
    DataSet queryAccountUseRelation(Collection<Long> orgIds, long accountSystemId, long periodId, List<QFilter> filters, boolean onlyUseRelation);

    /**
     * Adds an assist type and a collection of numbers to the usual org and account system scope;
     * no period is taken.
     */
    @Deprecated
    DataSet queryAccountByAssistItems(String assistType, Collection<Long> orgIds, long accountSystemId, List<QFilter> filters, Collection<String> numbers);

    /**
     * Uses a begin and end date instead of a period id to select historical account data.
     */
    @Deprecated
    DataSet queryHistoryAccount(String assistType, Collection<Long> orgIds, long accountSystemId, Date beginDate, Date endDate, List<QFilter> filters);

    /**
     * 查询历史数据中的科目ID
     */
    @Deprecated
    Set<Long> queryHistoryAccountIds(Collection<Long> orgIds, long accountSystemId, Date beginDate, Date endDate, List<QFilter> filters, int maxCount);

    /**
     * 判断科目是否被使用，不在传递过来的列表中
     *
     * @param unRequiredIds 不在accountIds的集合
     */
    @Deprecated
    boolean existsUnRequiredAccount(Set<String> requiredNums, Set<Long> unRequiredIds);

    /**
     * 查询组织使用的科目
     *
     * @param orgId 组织
     */
    @Deprecated
    Set<Long> queryUseAccountIdsByOrgId(long orgId);

}
