/*
 * Declares the base contract for account queries, returning a DataSet or a Set of Long ids. Each
 * query is scoped by a collection of org ids and an account table id, and is narrowed by a list of
 * QFilter conditions. Overloads pick the account view either by a long view id or by a Date. The
 * subordinate variants also take exposeProps, and the Flex variants add a list of flex field
 * names. Selected columns are passed as one fields String.
 */
package kd.fi.bd.interfaces.service.account;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * @see IAccountQueryFacadeService
 */
public interface IAccountQueryBaseService {

    /**
     * This overload differs from the next one only by a long view id versus a Date, so a literal
     * null in that position always resolves to the Date overload.
     */
    DataSet query(String fields, Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters);

    DataSet queryParentAndSelfAccount(Long model, long loginOrgId, long attypeid, String chartOfAccs, Set<Long> accountViewIds, Set<Long> orgIds);

    DataSet query(String fields, Collection<Long> orgIds, long acctTableId, Date date, List<QFilter> qFilters);

    DataSet queryWithHistory(String fields, Collection<Long> orgIds, long acctTableId, Date date, List<QFilter> qFilters);

    /**
     * Unlike the DataSet queries it takes no fields String and returns only Long ids; includeSelf
     * is the same flag that queryUseRelation takes.
     */
    Set<Long> queryAllSubordinateMasterIds(Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters,boolean includeSelf);

    /**
     * 只查询“组织使用”的科目
     * */
    DataSet queryUseRelation(Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters, boolean includeSelf);

    DataSet queryUseAccountData(String fields, Collection<Long> orgIds, long acctTableId, Date date, List<QFilter> qFilters);

    DataSet queryAllSubordinate(String fields, Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters,Collection<String> exposeProps);

    DataSet queryAllSubordinateLatest(String fields, Collection<Long> orgIds, long acctTableId, List<QFilter> qFilters,Collection<String> exposeProps);

    DataSet queryAllSubordinateWithFlex(List<String> flexFields, String fields, Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters,Collection<String> exposeProps);

    DataSet queryAllSubordinateWithHistory(String fields, Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters,Collection<String> exposeProps);

    DataSet queryAllSubordinateWithHistoryAndFlex(List<String> flexFields, String fields, Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters,Collection<String> exposeProps);

}
