package kd.fi.bd.interfaces.service;

import java.util.Map;
import java.util.Set;

import kd.fi.bd.vo.AccCheckAccountInfo;

/**
 * Returns account and accounting-check details as AccCheckAccountInfo sets, for one org or
 * several, for a given accounting book and period.
 */
public interface IAccountReciVersionService {

    /**
     * 本位币会计账簿 查询核算项目下的科目
     *
     * @param orgId      组织id
     * @param bookTypeId 会计主账簿
     * @param periodId   期间id
     * @param assistId   核算项目id
     * @return Set<AccCheckAccountInfo>
     */
    Set<AccCheckAccountInfo> queryAccheckAccounts(final long orgId, long bookTypeId, final long periodId, final Set<Long> assistId);

    /**
     * Takes the same arguments as the single-org queryAccheckAccounts but reads historical data.
     */
    Set<AccCheckAccountInfo> queryHistorAccheckAccounts(final long orgId, long bookTypeId, final long periodId, final Set<Long> assistId);

    /**
     * 批量组织的 本位币会计账簿
     *
     * @param accountingBookId 会计主账簿
     * @return Map<Long, Set < AccCheckAccountInfo>>
     */
    Map<Long, Set<AccCheckAccountInfo>> queryAccheckAccounts(Set<Long> orgIds, long accountingBookId, long periodId, Set<Long> accCheckDimesions);
    //查询核算项目
    Set<Long> queryCurrOrgAccCheckIdsById(long periodId, long currOrgId);
    /**
     * 查询对应核算项目
     */
    Set<AccCheckAccountInfo> queryCurrOrgAccCheckInfoById(long pkId, long periodId);

    //获取科目核算项目的辅助资料基础资料
    public  Set<AccCheckAccountInfo>  getVersionAccountIds(final long accCheckPeriodId, final Set<AccCheckAccountInfo> accCheckAccountids);
}
