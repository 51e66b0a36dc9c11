/*
 * One rewrite step, applied in turn to a shared VoucherEnhancedFilters.
 */
package kd.fi.bd.service.balance;

/**
 * 凭证查询过滤条件增强器
 *
 */
public interface IVoucherFilterEnhancer {

    void enhance(VoucherEnhancedFilters enhancedFilters);

}
