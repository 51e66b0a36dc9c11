/*
 * Chooses which account book entries count when a group id is built: getGroupId filters a book's
 * entries with the constant's predicate before joining them.
 */
package kd.fi.bd.business.service.comassist;

import java.util.function.Predicate;

import kd.fi.bd.business.vo.comassist.CommonAssistEntry;

/**
 * 分组规则
 */
public enum GroupOption {

    /**
     * 常规分组，所有辅助核算项都纳入考虑
     */
    COMMON(e -> true),

    /**
     * 按照往来辅助项分组
     */
    RECIPROCAL(CommonAssistEntry::isReciprocal),

    /**
     * 平衡控制分组，仅考虑平衡控制的辅助核算项
     */
    BALANCED(CommonAssistEntry::isBalanced);

    /**
     * Applied to each CommonAssistEntry; COMMON accepts every entry.
     */
    private final Predicate<CommonAssistEntry> predicate;

    GroupOption(Predicate<CommonAssistEntry> predicate) {
        this.predicate = predicate;
    }

    public Predicate<CommonAssistEntry> getPredicate() {
        return predicate;
    }
}
