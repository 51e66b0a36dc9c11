/*
 * Turns an AccountQueryTemplate into a RoaringBitmap of account ids by combining bitmaps that the
 * IMCRepo has already built per attribute. The organization filter builds the starting set with
 * OR. The subject-number, assist-type, period and binary-property filters then narrow it with AND
 * or ANDNOT, and each step is logged. calculateAccNumberByTemplate maps a result bitmap back to
 * subject numbers by testing every number under the tree's root for overlap.
 */
package kd.fi.bd.business.service.account.imc.impl;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.account.AccountQueryTemplate;
import kd.fi.bd.interfaces.service.account.imc.ICalculateBitMapService;
import kd.fi.bd.interfaces.service.account.imc.model.AccountTree;
import kd.fi.bd.interfaces.service.account.imc.model.IMCProp;
import kd.fi.bd.interfaces.service.account.imc.repo.IMCRepo;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.model.common.PairTuple;

import org.roaringbitmap.RoaringBitmap;

public class CalculateBitMapServiceImpl implements ICalculateBitMapService {

    private static final Log LOG = ExtLogFactory.getLog(CalculateBitMapServiceImpl.class);

    @Override
    public RoaringBitmap calculateBitMapByTemplate(IMCRepo repo,
        AccountQueryTemplate template) {
        // Starts empty and is filled only by the organization step, so an empty organization
        // result makes every later AND give an empty result.
        RoaringBitmap bitmap = new RoaringBitmap();
        AccountQueryTemplate.UseRangeType useRangeType = template.getUseRangeType();
        /**
         * 1.核算组织过滤
         */
        bitmap.or(calculateOrgBitMap(repo, template.getUseOrgIds(), useRangeType));
        LOG.info("IMC-LOG:calculateOrgBitMap:" + bitmap);
        /**
         * 2.科目过滤
         */
        Set<String> specificNums = template.getSpecificNums();
        AccountQueryTemplate.SpecificType specificType = template.getSpecificType();
        // A null or ALL type leaves the set unchanged. Any other type with no numbers returns a
        // new empty bitmap at once and skips the remaining filters.
        if (specificType == null || specificType == AccountQueryTemplate.SpecificType.ALL) {
            // 保持默认值
        } else if (CollectionUtils.isEmpty(specificNums)) {
            // 指定了科目范围但科目编码为空时，返回空结果
            return new RoaringBitmap();
        } else {
            bitmap.and(calculateNumberBitMap(repo, specificNums, specificType));
            LOG.info("IMC-LOG:calculateNumberBitMap:" + bitmap);
        }

        /**
         * 3.辅助项过滤(正向)
         */
        List<String> assistTypes = template.getFlexes();
        // An account passes only if it has every listed assist type, because calculateAssistBitMap
        // intersects the per-type bitmaps.
        if (CollectionUtils.isNotEmpty(assistTypes)) {
            bitmap.and(calculateAssistBitMap(repo, assistTypes));
            LOG.info("IMC-LOG:calculateAssistBitMap:" + bitmap);
        }

        /**
         * 4.核算期间
         */
        Date date = template.getEndDate();
        // The period filter is applied only when the template has an end date.
        if (Objects.nonNull(date)) {
            bitmap.and(calculatePeriodBitMap(repo, date, useRangeType));
            LOG.info("IMC-LOG:calculatePeriodBitMap:" + bitmap);
        }

        /**
         * 5.二值属性过滤：true 取交集，false 排除
         */
        List<PairTuple<IMCProp, Boolean>> binaryPropFilter = template.getBinaryPropFilter();
        if (CollectionUtils.isNotEmpty(binaryPropFilter)) {
            // True keeps only accounts that have the property, and false removes them. For
            // example, with {1,2,3} and property {2}, true gives {2} and false gives {1,3}. The
            // bitmap is changed in place inside the lambda.
            binaryPropFilter.forEach(tuple -> {
                RoaringBitmap binaryBitMap = repo.getBinaryBitMapByType(tuple.getKey());
                if (tuple.getValue()) {
                    bitmap.and(binaryBitMap);
                } else {
                    bitmap.andNot(binaryBitMap);
                }
                LOG.info("IMC-LOG:" + tuple + bitmap);
            });
        }
        return bitmap;
    }

    @Override
    public Set<String> calculateAccNumberByTemplate(IMCRepo repo,
        RoaringBitmap acctIdBitMap) {
        // A number is kept when at least one of its accounts is in acctIdBitMap; every number
        // returned by getAllChildNum("root") is tested, one intersection each.
        Set<String> res = new HashSet<>();
        //拿到所有科目
        Set<String> allNum = repo.getAccountTree().getAllChildNum(AccountTree.ROOT_NODE_NUM);
        for (String number : allNum) {
            //拿到该科目的所有账户
            RoaringBitmap numberBitMap = repo.getNumberBitMap(number);
            if (RoaringBitmap.intersects(numberBitMap, acctIdBitMap)) {
                res.add(number);
            }
        }
        return res;
    }

    /**
     * Depends on the declaration order of UseRangeType. Types at or after HISTORY_AND_CURRENT_USE
     * add the global and per-organization bitmaps, types at or before it add the getOrgExcBitMap
     * bitmaps, and HISTORY_AND_CURRENT_USE itself gets both. With no organization ids, only the
     * global bitmap can contribute.
     */
    private RoaringBitmap calculateOrgBitMap(IMCRepo repo, Collection<Long> orgIdSet,
        AccountQueryTemplate.UseRangeType useRangeType) {
        RoaringBitmap bitmap = new RoaringBitmap();
        if (useRangeType.ordinal() >= AccountQueryTemplate.UseRangeType.HISTORY_AND_CURRENT_USE.ordinal()) {
            //全局账户
            bitmap.or(repo.getGlobalAccountBitMap());
            bitmap.or(calculateOrgUseBitMap(repo, orgIdSet));
        }
        if (useRangeType.ordinal() <= AccountQueryTemplate.UseRangeType.HISTORY_AND_CURRENT_USE.ordinal()) {
            bitmap.or(calculateOrgExcBitMap(repo, orgIdSet));
        }

        return bitmap;
    }

    private RoaringBitmap calculateOrgUseBitMap(IMCRepo repo, Collection<Long> orgIdSet) {
        RoaringBitmap bitmap = new RoaringBitmap();
        orgIdSet.forEach(orgId -> bitmap.or(repo.getOrgBitMap(orgId)));
        return bitmap;
    }

    private RoaringBitmap calculateOrgExcBitMap(IMCRepo repo, Collection<Long> orgIdSet) {
        RoaringBitmap bitmap = new RoaringBitmap();
        orgIdSet.forEach(orgId -> bitmap.or(repo.getOrgExcBitMap(orgId)));
        return bitmap;
    }

    private RoaringBitmap calculateNumberBitMap(IMCRepo repo,
        Collection<String> specificNums, AccountQueryTemplate.SpecificType specificType) {
        RoaringBitmap bitmap = new RoaringBitmap();
        // Each combined case is a union of the simpler lookups. For example, PARENT_AND_SELF for
        // number 1001 returns the accounts of 1001 together with those of every ancestor. The
        // default case returns an empty bitmap, and the caller's AND then empties the result.
        switch (specificType) {
            case SELF:
                bitmap = getSelfByNumber(repo, specificNums);
                break;
            case SUBORDINATE:
                bitmap = getSubordinateByNumber(repo, specificNums);
                break;
            case PARENT:
                bitmap = getParentByNumber(repo, specificNums);
                break;
            case SUBORDINATE_AND_SELF:
                bitmap = getSelfByNumber(repo, specificNums);
                bitmap.or(getSubordinateByNumber(repo, specificNums));
                break;
            case PARENT_AND_SELF:
                bitmap = getSelfByNumber(repo, specificNums);
                bitmap.or(getParentByNumber(repo, specificNums));
                break;
            case SUBORDINATE_AND_PARENT_AND_SELF:
                bitmap = getSelfByNumber(repo, specificNums);
                bitmap.or(getSubordinateByNumber(repo, specificNums));
                bitmap.or(getParentByNumber(repo, specificNums));
                break;
            default:
                break;
        }
        return bitmap;
    }

    private RoaringBitmap calculateAssistBitMap(IMCRepo repo,
        Collection<String> assistTypes) {
        // The first type is ORed into a new bitmap, so the later and() calls change this copy and
        // not the bitmap held by the repository. The result is null only for an empty input, which
        // the caller never passes.
        RoaringBitmap bitmap = null;
        for (String assistType : assistTypes) {
            if (Objects.isNull(bitmap)) {
                bitmap = new RoaringBitmap();
                bitmap.or(repo.getAssistTypeBitMap(assistType));
                continue;
            }
            bitmap.and(repo.getAssistTypeBitMap(assistType));
        }
        return bitmap;
    }

    private RoaringBitmap calculatePeriodBitMap(IMCRepo repo, Date date,
        AccountQueryTemplate.UseRangeType useRangeType) {
        RoaringBitmap bitmap = new RoaringBitmap();
        // CURRENT_USE intersects the start-date and end-date bitmaps for the date, while every
        // other range type uses the start-date bitmap alone.
        if (useRangeType == AccountQueryTemplate.UseRangeType.CURRENT_USE) {
            bitmap.or(repo.getStartDateBitMap(date));
            bitmap.and(repo.getEndDateBitMap(date));
        } else {
            bitmap.or(repo.getStartDateBitMap(date));
        }
        return bitmap;
    }

    private RoaringBitmap getSelfByNumber(IMCRepo repo, Collection<String> numberSet) {
        RoaringBitmap bitmap = new RoaringBitmap();
        numberSet.forEach(number -> bitmap.or(repo.getNumberBitMap(number)));
        return bitmap;
    }

    /**
     * Unions the bitmaps of all ancestor numbers of each given number; accounts of the given
     * numbers themselves come only from getSelfByNumber in the combined cases.
     */
    private RoaringBitmap getParentByNumber(IMCRepo repo, Collection<String> numberSet) {
        RoaringBitmap bitmap = new RoaringBitmap();
        numberSet.forEach(number -> {
            AccountTree accountTree = repo.getAccountTree();
            Set<String> allParentNum = accountTree.getAllParentNum(number);
            allParentNum.forEach(num -> bitmap.or(repo.getNumberBitMap(num)));
        });
        return bitmap;
    }

    /**
     * Unions the bitmaps of all descendant numbers that the account tree returns for each given
     * number.
     */
    private RoaringBitmap getSubordinateByNumber(IMCRepo repo,
        Collection<String> numberSet) {
        RoaringBitmap bitmap = new RoaringBitmap();
        numberSet.forEach(number -> {
            AccountTree accountTree = repo.getAccountTree();
            Set<String> allSubordinateNum = accountTree.getAllChildNum(number);
            allSubordinateNum.forEach(num -> bitmap.or(repo.getNumberBitMap(num)));
        });
        return bitmap;
    }

}
