/*
 * Write side of the bitmap store: each add call merges one batch of index groupings into bitmaps
 * keyed by org, exclusion org, number, assist type, start or end date, or flag, and
 * addAccountNumberTree grows the account tree. Because adds merge into existing bitmaps, batches
 * can arrive one after another, and runOptimize compresses the bitmaps in place once the adds are
 * done.
 */
package kd.fi.bd.interfaces.service.account.imc.repo;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.fi.bd.interfaces.service.account.imc.model.IMCProp;

/**
 * A parent number must reach addAccountNumberTree before any of its children, since the tree
 * rejects an unknown parent.
 */
public interface BitMapRepoBuilder {
    /**
     * 初始化添加组织使用科目位图
     * @param orgIdToIdxMap <orgId, List<Index>>
     */
    void addOrgBitMap(Map<Long, Collection<Integer>> orgIdToIdxMap);

    /**
     * 添加全局科目位图
     * @param indexSet 全局科目Idx
     */
    void addGlobalAccountBitMap(Collection<Integer> indexSet);

    /**
     * 初始化添加排除组织使用科目位图
     * @param orgIdToIdxMap <orgId, List<Index>>
     */
    void addOrgExcBitMap(Map<Long, Collection<Integer>> orgIdToIdxMap);

    /**
     * Number位图
     * @param numberMap <number, List<Index>>
     */
    void addNumberBitMap(Map<String, Collection<Integer>> numberMap);

    /**
     * 构建科目树
     * @param childNumber 子节点Number
     * @param parentNumber 父节点Number
     */
    void addAccountNumberTree(String childNumber, String parentNumber);

    /**
     * 辅助项类型位图
     * @param assistTypeMap <AssistTypeNumber, List<Index>>
     */
    void addAssistTypeBitMap(Map<String, Collection<Integer>> assistTypeMap);

    /**
     * 开始日期位图
     * @param startDateMap <StartDate, List<Index>>
     */
    void addStartDateBitMap(Map<Date, Collection<Integer>> startDateMap);

    /**
     * 结束日期位图
     * @param endDateMap <EndDate, List<Index>>
     */
    void addEndDateBitMap(Map<Date, Collection<Integer>> endDateMap);

    /**
     * 二性质科目列位图
     * @param indexSet 当前二性质属性包含的所有科目Idx
     * @param type 二性质属性
     */
    void addBinaryBitMap(Collection<Integer> indexSet, IMCProp type);

    /**
     * 位图压缩
     */
    void runOptimize();
}
