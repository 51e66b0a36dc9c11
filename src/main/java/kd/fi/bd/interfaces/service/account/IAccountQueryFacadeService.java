/*
 * Extends the base query contract with variants that return Set<Long> ids instead of a DataSet and
 * with Latest forms that take no Date. queryLatest and queryLatestId also take no org ids. Each id
 * variant mirrors a base DataSet method minus the fields String, so callers can switch between
 * them and keep the same filters.
 */
package kd.fi.bd.interfaces.service.account;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IAccountQueryFacadeService extends IAccountQueryBaseService {

    DataSet queryLatest(String fields, long acctTableId, long acctViewId, List<QFilter> qFilters);

    Set<Long> queryId(Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters);

    /**
     * This overload differs from the one above only by a Date instead of a long view id, the same
     * split the base query overloads use.
     */
    Set<Long> queryId(Collection<Long> orgIds, long acctTableId, Date date, List<QFilter> qFilters);

    Set<Long> queryLatestId(long acctTableId, long acctViewId, List<QFilter> qFilter);

    Set<Long> queryAllSubordinateId(Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters,Collection<String> exposeProps);

    Set<Long> queryAllSubordinateLatestId(Collection<Long> orgIds, long acctTableId, List<QFilter> qFilters,Collection<String> exposeProps);

    Set<Long> queryAllSubordinateWithHistoryId(Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters,Collection<String> exposeProps);

    Set<Long> queryAllSubordinateWithHistoryAndFlexId(List<String> flexFields, Collection<Long> orgIds, long acctTableId, long acctViewId, List<QFilter> qFilters,Collection<String> exposeProps);

}
