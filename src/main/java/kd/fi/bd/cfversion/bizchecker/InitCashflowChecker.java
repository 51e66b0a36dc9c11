/*
 * Checks opening-balance cash-flow rows in t_gl_initcashflow. It joins them to t_bd_accountbooks
 * on organization and book type so that periods can be matched against each book's start period.
 * Before querying, it narrows the organizations to those whose gl_accountbook has a cash-flow
 * initial period above zero. If none remain, it returns false without reading the opening-balance
 * table. Only rows with ftabdelete '0' count.
 */
package kd.fi.bd.cfversion.bizchecker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 期初现金流量
 */
public class InitCashflowChecker implements ExistBizChecker {

	@Override
	public boolean isExist(List<Object> orgIds, long masterId, long itemId,
			List<Object> periodIds) {
		// This checker matches on itemId, not masterId, and returns false when itemId is 0.
		if (itemId == 0L) {
			return false;
		}
		List<Object> newOrgIds = getSetInitPeriodOrgIds(orgIds);
		if(newOrgIds.isEmpty()) {
			return false;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder
				.append(" select TOP 1 b.fid from t_gl_initcashflow as  b ");
		sqlBuilder.append(" inner join t_bd_accountbooks as a on b.forgid=a.forgid ");
		sqlBuilder.append(" and b.fbooktypeid = a.fbookstypeid where ");
		sqlBuilder.append(" b.fcfitemid = ? ", itemId);
		sqlBuilder.append(" and b.ftabdelete = ? ", '0');
		if (CollectionUtils.isNotEmpty(periodIds)) {
			// The period IDs are compared with the book's fstartperiodid, not with a period stored
			// on the opening-balance row.
			sqlBuilder.appendIn(" and a.fstartperiodid ", periodIds);
		}
		// newOrgIds is never empty at this point because the empty case returned earlier, so this
		// condition is always added.
		if (CollectionUtils.isNotEmpty(newOrgIds)) {
			sqlBuilder.appendIn(" and b.forgid ", newOrgIds);
		}
		return executeSql(sqlBuilder);
	}

	@Override
	public boolean isExist(List<Object> orgIds, List<Object> periodIds) {
		List<Object> newOrgIds = getSetInitPeriodOrgIds(orgIds);
		if(newOrgIds.isEmpty()) {
			return false;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder
				.append(" select TOP 1 b.fid from t_gl_initcashflow as  b ")
				.append(" inner join t_bd_accountbooks as a on b.forgid=a.forgid ")
				.append(" and b.fbooktypeid = a.fbookstypeid ")
				.append(" where b.ftabdelete = ? ", '0')
				.appendIn(" and b.forgid ", newOrgIds);
		if (CollectionUtils.isNotEmpty(periodIds)) {
			sqlBuilder.appendIn(" and a.fstartperiodid ", periodIds);
		}
		return executeSql(sqlBuilder);
	}

    /**
     * 返回已设置现金流量初始期间的组织
     */
    protected List<Object> getSetInitPeriodOrgIds(List<Object> orgIds){
        // Queries the gl_accountbook entity for the org field of books whose cashinitperiod is
        // above zero and whose org is in the input list.
        QFilter filter = new QFilter("cashinitperiod", ">", 0L);
        QFilter forg = new QFilter("org", "in", orgIds);
        // One entry is added per returned row, so an organization found in several rows appears
        // several times. In the IN clause that follows, the repeats do not change which rows
        // match.
        List<Object> newOrgIds = new ArrayList<>(orgIds.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryBook", "gl_accountbook", "org",
                new QFilter[] { filter, forg }, null)) {
            for (Row row : ds) {
                newOrgIds.add(row.getLong("org"));
            }
        }
        return newOrgIds;
    }
}
