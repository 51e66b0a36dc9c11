/*
 * Gathers the source-type and source-bill-type combinations that extension plugins want kept out
 * of cash-flow preset calculation, for two scenarios: preset runs and voucher save. Each public
 * entry point first checks whether any plugin is registered for its extension point. It then loads
 * every plugin through PluginProxy and merges their exclusion lists into one set. That set is
 * either tested against a single voucher's combination or turned into a query filter. Plugin
 * failures are caught and logged, and a failing plugin adds no exclusions.
 */
package kd.fi.bd.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.fi.gl.extpoint.cashflow.IVoucherCashFlowPresetFilter;
import kd.sdk.fi.gl.extpoint.cashflow.IVoucherCashFlowSaveFilter;
import kd.sdk.fi.gl.extpoint.cashflow.VoucherPresetFilterParam;

/**
 * IVoucherCashFlowPresetFilter自定义扩展帮助类
 **/
public class VoucherCashFlowPresetFilterHelper {

    private static final Log logger = LogFactory.getLog(VoucherCashFlowPresetFilterHelper.class);

    private VoucherCashFlowPresetFilterHelper() {
    }

    /**
     * 获取预设计算时需要排除的维度列表
     *
     * @return 排除的维度集合
     */
    public static Set<VoucherPresetFilterParam> getExcludedDimensions() {
        // Nothing is cached here; each call asks the plugins again.
        return getExcludedDimensions(
                "kd.sdk.fi.gl.extpoint.cashflow.IVoucherCashFlowPresetFilter",
                IVoucherCashFlowPresetFilter.class,
                "Preset"
        );
    }

    /**
     * 获取保存时需要排除预设计算的维度列表
     *
     * @return 保存时的排除维度集合
     */
    public static Set<VoucherPresetFilterParam> getExcludedDimensionsForSave() {
        return getExcludedDimensions(
                "kd.sdk.fi.gl.extpoint.cashflow.IVoucherCashFlowSaveFilter",
                IVoucherCashFlowSaveFilter.class,
                "Save"
        );
    }

    /**
     * 检查是否有预设扩展插件实现
     *
     * @return 是否存在扩展实现
     */
    public static boolean hasPresetExtensionImplementation() {
        return hasExtensionImplementation(
                "kd.sdk.fi.gl.extpoint.cashflow.IVoucherCashFlowPresetFilter",
                IVoucherCashFlowPresetFilter.class
        );
    }

    /**
     * 检查是否有保存扩展插件实现
     *
     * @return 是否存在扩展实现
     */
    public static boolean hasSaveExtensionImplementation() {
        return hasExtensionImplementation(
                "kd.sdk.fi.gl.extpoint.cashflow.IVoucherCashFlowSaveFilter",
                IVoucherCashFlowSaveFilter.class
        );
    }

    /**
     * 判断保存时是否需要预设计算
     *
     * @param sourceType     来源系统类型
     * @param sourceBillType 来源单据类型
     * @return true-需要预设计算，false-跳过预设计算
     */
    public static boolean needPresetForSave(String sourceType, String sourceBillType) {
        // With no save plugin the filter is never consulted, so every voucher still gets preset
        // calculation.
        if (!hasSaveExtensionImplementation()) {
            return true; // 无扩展实现，保持原有行为
        }
        Set<VoucherPresetFilterParam> excluded = getExcludedDimensionsForSave();
        VoucherPresetFilterParam param = new VoucherPresetFilterParam(sourceType, sourceBillType);
        // Preset is needed unless some plugin-supplied entry matches this source type and bill
        // type.
        boolean needPreset = !isExcluded(excluded, param);
        logger.info("[CashFlowPreset] Need preset for save: {}, param: {}", needPreset, param);
        return needPreset;
    }

    /**
     * 判断某个维度是否在排除列表中
     *
     * @param excludedDimensions 排除的维度集合
     * @param param              维度参数
     * @return 如果在排除列表中返回true
     */
    public static boolean isExcluded(Set<VoucherPresetFilterParam> excludedDimensions, VoucherPresetFilterParam param) {
        // Null or empty inputs mean nothing is excluded, so callers may pass an empty set without
        // checking first.
        if (excludedDimensions == null || excludedDimensions.isEmpty() || param == null) {
            return false;
        }
        // Matching is left to each entry's matches; one hit is enough.
        return excludedDimensions.stream().anyMatch(excluded -> excluded.matches(param));
    }

    /**
     * 获取被排除的凭证查询条件
     *
     * @return QFilter对象，如果没有排除维度则返回null
     */
    public static QFilter getExcludedVoucherFilter() {
        // Null comes back here, after an empty exclusion set, or after any error, and callers must
        // treat it as no extra condition.
        if (!hasPresetExtensionImplementation()) {
            return null;
        }

        try {
            Set<VoucherPresetFilterParam> excludedDimensions = getExcludedDimensions();
            if (excludedDimensions.isEmpty()) {
                return null;
            }

            return buildDimensionFilter(excludedDimensions);
        } catch (Exception e) {
            logger.error("[CashFlowPreset]Error getting excluded voucher filter from extension", e);
            return null;
        }
    }

    // ========== Private Methods ==========

    /**
     * 统一的扩展实现获取逻辑
     *
     * @param bizCode 扩展点定义号
     * @param filterClass 过滤器接口类
     * @param scenario 场景标识（用于日志）
     * @return 排除的维度集合，如果没有扩展实现则返回空集合
     */
    private static <T> Set<VoucherPresetFilterParam> getExcludedDimensions(String bizCode, Class<T> filterClass, String scenario) {
        // Results from all plugins are merged into one set; duplicates collapse only as far as the
        // parameter type defines equality.
        Set<VoucherPresetFilterParam> allExcludedDimensions = new HashSet<>();
        try {
            // Plugins are looked up by filter interface and extension-point code; scenario is used
            // only in log lines.
            PluginProxy<T> pluginProxy = PluginProxy.create(null, filterClass, bizCode, null);

            for (T filter : pluginProxy.getPlugins()) {
                // Each plugin is guarded separately, so a failing plugin is logged and skipped
                // while the others still contribute.
                try {
                    List<VoucherPresetFilterParam> excludedDims = invokeFilter(filter);
                    if (excludedDims != null && !excludedDims.isEmpty()) {
                        allExcludedDimensions.addAll(excludedDims);
                        logger.info("[CashFlowPreset] {} extension filter excluded {} dimension combinations from plugin: {}", scenario, excludedDims.size(), filter.getClass().getName());
                    }
                } catch (Exception e) {
                    logger.error("[CashFlowPreset] Error in {} extension filter: {}", scenario, filter.getClass().getName(), e);
                }
            }
        } catch (Exception e) {
            // If creating the proxy fails, the empty or partly filled set is returned instead of
            // an exception.
            logger.error("[CashFlowPreset] Error invoking voucher cashflow preset filter extension", e);
        }
        return allExcludedDimensions;
    }

    /**
     * 调用具体过滤器的方法
     *
     * @param filter 过滤器实例
     * @return 排除的维度列表
     */
    private static <T> List<VoucherPresetFilterParam> invokeFilter(T filter) {
        // Dispatches on the runtime interface because both scenarios share the generic loader; any
        // other type contributes nothing.
        if (filter instanceof IVoucherCashFlowPresetFilter) {
            return ((IVoucherCashFlowPresetFilter) filter).getExcludedDimensions();
        } else if (filter instanceof IVoucherCashFlowSaveFilter) {
            return ((IVoucherCashFlowSaveFilter) filter).getExcludedDimensions();
        }
        return Collections.emptyList();
    }

    /**
     * 统一的扩展实现检查逻辑
     *
     * @param bizCode 扩展点定义号
     * @param filterClass 过滤器接口类
     * @return 是否存在扩展实现
     */
    private static <T> boolean hasExtensionImplementation(String bizCode, Class<T> filterClass) {
        try {
            PluginProxy<T> pluginProxy = PluginProxy.create(null, filterClass, bizCode, null);
            // Only checks that at least one plugin exists, without calling it; any error counts as
            // no implementation.
            return pluginProxy.getPlugins().iterator().hasNext();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据排除的维度集合构建查询条件
     *
     * @param excludedDimensions 排除的维度集合
     * @return QFilter对象
     */
    private static QFilter buildDimensionFilter(Set<VoucherPresetFilterParam> excludedDimensions) {
        // Builds an AND of one clause per excluded entry, each keeping only vouchers outside that
        // entry; an empty set gives null.
        QFilter result = null;

        for (VoucherPresetFilterParam dim : excludedDimensions) {
            QFilter dimFilter;
            // Example: entries ("A", null) and ("B", "b1") give sourcetype != A AND (sourcetype !=
            // B OR sourcebilltype != b1), so all A vouchers and only B vouchers of bill type b1
            // are left out.
            if (dim.getSourceBillType() == null) {
                // 只有sourceType，排除所有该类型的单据
                dimFilter = new QFilter("sourcetype", "!=", dim.getSourceType());
            } else {
                // 同时有sourceType和sourceBillType，排除特定类型
                dimFilter = new QFilter("sourcetype", "!=", dim.getSourceType())
                        .or(new QFilter("sourcebilltype", "!=", dim.getSourceBillType()));
            }

            // Set iteration order only changes the clause order, not the result.
            if (result == null) {
                result = dimFilter;
            } else {
                result = result.and(dimFilter);
            }
        }

        return result;
    }
}
