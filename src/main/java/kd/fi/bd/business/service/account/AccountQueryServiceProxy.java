/*
 * Routes each account query to the older AccountQueryServiceImpl, to the facade service, or to
 * both, depending on IMCConfig.getQueryPattern(). In OLD mode only the older implementation
 * answers, and in NEW mode only the facade answers. In any other mode both run with the same
 * arguments. Their results are compared, and if they differ both are logged and a KDBizException
 * is thrown; otherwise the older result is returned. queryAccountByAssistItems,
 * queryHistoryAccountIds, existsUnRequiredAccount and queryUseAccountIdsByOrgId always use the
 * older implementation, whatever the mode.
 */
package kd.fi.bd.business.service.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.util.DataSetHelper;

/**
 * 账户查询（新旧切换代理类）
 *
 */
public class AccountQueryServiceProxy implements IAccountQueryService {
    private static final Log LOG = LogFactory.getLog(AccountQueryServiceProxy.class);
    /**
     * Looked up once for each proxy instance and used only by the NEW and comparing paths.
     */
    private final IAccountQueryFacadeService accFacadeService = BDGLServiceFactory.getService(IAccountQueryFacadeService.class);

    /**
     * Static, so one older-implementation instance is shared by every proxy instance.
     */
    private static final IAccountQueryService oldQueryService = new AccountQueryServiceImpl();
    /**
     * 按期间查询账户
     *
     * @param orgIds          组织
     * @param endPeriodId     期间
     * @param accountTableId  账簿
     * @param accountFilters  其他筛选条件
     * @param selectFields    查询字段串，逗号分隔
     * @return each row of dynamicObject
     */
    @Override
    public DataSet queryAccount(Collection<Long> orgIds, long endPeriodId, long accountTableId,
                                List<QFilter> accountFilters, String selectFields) {
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.OLD) {
            return oldQueryService.queryAccount(orgIds, endPeriodId, accountTableId, accountFilters, selectFields);
        }
        // Any pattern other than OLD or NEW falls through to the comparing path below.
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.NEW) {
            // The facade takes the same values in a different order: selectFields first, and the
            // account table before the period. Keep this mapping when changing either signature.
            return accFacadeService.query(selectFields, orgIds, accountTableId, endPeriodId, accountFilters);

        }
        // In comparing mode both back ends are queried, so every call does the work twice.
        DataSet ds1 = oldQueryService.queryAccount(orgIds, endPeriodId, accountTableId, accountFilters, selectFields);
        DataSet ds2 = accFacadeService.query(selectFields, orgIds, accountTableId, endPeriodId, accountFilters);
        boolean isSame = DataSetHelper.compare(ds1, ds2);
        if (!isSame) {
            DataSetHelper.logDataSet("OLD_DATASET:", ds1);
            DataSetHelper.logDataSet("NEW_DATASET:", ds2);
            ds1.close();
            ds2.close();
            // A mismatch is surfaced to the caller as a business error; neither result is
            // returned.
            throw new KDBizException("account query interface check failed. ");
        }
        // Even when the two results agree, the caller receives the older implementation's result.
        ds2.close();
        return ds1;
    }

    @Override
    public Set<Long> queryAccountMasterIds(Collection<Long> orgIds, long endPeriodId, long accountTableId,
                                           List<QFilter> accountFilters, boolean isIncludeParent) {
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.OLD) {
            return oldQueryService.queryAccountMasterIds(orgIds, endPeriodId, accountTableId,
                    accountFilters, isIncludeParent);
        }
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.NEW) {
            // The facade's counterpart is queryAllSubordinateMasterIds, again with the table
            // placed before the period.
            return accFacadeService.queryAllSubordinateMasterIds(orgIds, accountTableId,
                    endPeriodId, accountFilters, isIncludeParent);
        }
        Set<Long> oldMasterIds = oldQueryService.queryAccountMasterIds(orgIds, endPeriodId, accountTableId,
                accountFilters, isIncludeParent);
        Set<Long> newMasterIds = accFacadeService.queryAllSubordinateMasterIds(orgIds, accountTableId,
                endPeriodId, accountFilters, isIncludeParent);
        // Set.equals ignores order, so the check fails only when one side has an id the other
        // lacks.
        if (!oldMasterIds.equals(newMasterIds)) {
            LOG.warn("OLD_DATASET:{}", oldMasterIds);
            LOG.warn("NEW_DATASET:{}", newMasterIds);
            throw new KDBizException("account query interface check failed. ");
        }
        return oldMasterIds;
    }

    @Override
    public DataSet queryAccountUseRelation(Collection<Long> orgIds, long endPeriodId, long accountTableId,
                                           List<QFilter> accountFilters, boolean isIncludeParentIdField) {
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.OLD) {
            return oldQueryService.queryAccountUseRelation(orgIds, endPeriodId, accountTableId, accountFilters,
                    isIncludeParentIdField);
        }
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.NEW) {
            return accFacadeService.queryUseRelation(orgIds, accountTableId, endPeriodId, accountFilters,
                    isIncludeParentIdField);
        }

        DataSet ds1 = oldQueryService.queryAccountUseRelation(orgIds, endPeriodId, accountTableId, accountFilters,
                isIncludeParentIdField);
        DataSet ds2 = accFacadeService.queryUseRelation(orgIds, accountTableId, endPeriodId, accountFilters,
                isIncludeParentIdField);
        // Uses the same DataSetHelper.compare check as queryAccount.
        if (!DataSetHelper.compare(ds1, ds2)) {
            LOG.warn("OLD_DATASET:", ds1);
            LOG.warn("NEW_DATASET:", ds2);
            ds1.close();
            ds2.close();
            throw new KDBizException("account query interface check failed. ");
        }
        ds2.close();
        return ds1;
    }

    @Override
    public DataSet queryAccountByAssistItems(final String selectFields, final Collection<Long> orgIds, final long accountTableId,
                                             final List<QFilter> accountFilters, final Collection<String> flexFields) {
        // No facade counterpart is used here, so this result is never cross-checked.
        return oldQueryService.queryAccountByAssistItems(selectFields, orgIds, accountTableId, accountFilters, flexFields);
    }

    /**
     * 查询历史使用的账户
     *
     * @param selectFields   查询字段串，逗号分隔
     * @param orgIds         使用组织
     * @param accountTableId 账簿
     * @param startDate      起始日期
     * @param endDate        终止日期
     * @param accountFilters 查询的条件
     * @return each row of dynamicObject
     */
    @Override
    public DataSet queryHistoryAccount(final String selectFields, final Collection<Long> orgIds, final long accountTableId,
                                       final Date startDate, final Date endDate, final List<QFilter> accountFilters) {
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.OLD) {
            return oldQueryService.queryHistoryAccount(selectFields, orgIds, accountTableId, startDate, endDate, accountFilters);
        }
        // The facade takes only endDate, so startDate reaches it as a filter: versions that ended
        // before it are left out, as the older query does.
        List<QFilter> historyFilters = accountFilters == null ? new ArrayList<>(1) : new ArrayList<>(accountFilters);
        if (startDate != null) {
            historyFilters.add(new QFilter("enddate", ">=", startDate));
        }
        if (IMCConfig.getQueryPattern() == IMCConfig.QueryPattern.NEW) {
            return accFacadeService.queryWithHistory(selectFields, orgIds, accountTableId, endDate, historyFilters);
        }

        DataSet ds1 = oldQueryService.queryHistoryAccount(selectFields, orgIds, accountTableId, startDate, endDate, accountFilters);
        DataSet ds2 = accFacadeService.queryWithHistory(selectFields, orgIds, accountTableId, endDate, historyFilters);
        if (!DataSetHelper.compare(ds1, ds2)) {
            LOG.warn("OLD_DATASET:", ds1);
            LOG.warn("NEW_DATASET:", ds2);
            ds1.close();
            ds2.close();
            throw new KDBizException("account query interface check failed. ");
        }
        ds2.close();
        return ds1;
    }

    /**
     * 查询历史使用的账户id
     *
     * @param orgIds         使用组织
     * @param accountTableId 账簿
     * @param startDate      起始日期
     * @param endDate        终止日期
     * @param accountFilters 查询的条件
     * @param limit          查询账户的最大行数
     * @return 账户id集合
     */
    @Override
    public Set<Long> queryHistoryAccountIds(Collection<Long> orgIds, long accountTableId, Date startDate, Date endDate,
                                            List<QFilter> accountFilters, int limit) {
        // Always served by the older implementation, with no comparison.
        return oldQueryService.queryHistoryAccountIds(orgIds, accountTableId, startDate, endDate,
                accountFilters, limit);
    }

    /**
     * @param flexFields   多核算字段
     * @param accountIdSet 账户Id
     * @return boolean 存在返回true
     */
    @Override
    public boolean existsUnRequiredAccount(Set<String> flexFields, Set<Long> accountIdSet) {
        // Always served by the older implementation, with no comparison.
        return oldQueryService.existsUnRequiredAccount(flexFields, accountIdSet);
    }

    /**
     * 按组织查询使用的账户
     *
     * @return Set<Long> 账户id集合
     */
    @Override
    public Set<Long> queryUseAccountIdsByOrgId(long orgId) {
        // Always served by the older implementation, with no comparison.
        return oldQueryService.queryUseAccountIdsByOrgId(orgId);
    }

}
