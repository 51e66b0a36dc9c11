/*
 * Chooses the ORDER BY text for voucher queries and summaries from the caller's OrderEnhanceParam.
 * enhanceOrderby asks getOrderEnhancer for an OrderEnhancerEnum constant, then applies that
 * constant's enhancer function to the same parameter. Selection first honours any forced enhancers
 * carried by the parameter. Otherwise, when the enhancement switch is on or the order is the
 * default one, it scans constants flagged forceEnhance in declaration order; else it returns
 * DEFAULT. The code-rule check on voucher numbering is stored in ThreadCache, so repeated matching
 * reuses one answer.
 */
package kd.fi.bd.service.balance;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.FibdApp;

/**
 *
 * 凭证查询/汇总服务使用的排序增强器
 */
public class VoucherOrderbyEnhancer {
    private static final Log LOGGER = ExtLogFactory.getLog(VoucherOrderbyEnhancer.class);

    /**
     * 启用凭证的排序优化
     */
    public static boolean isEnhanceOrderEnable() {
        // Reads the switch on every call without caching and logs it, passing false as the
        // fallback value.
        boolean isEnhanceOrderEnable = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.gl.voucher.query.enhanceorder.enable", false);
        LOGGER.info("voucher_order_enhance enable:" + isEnhanceOrderEnable);
        return isEnhanceOrderEnable;
    }

    /**
     * 开启了强制按照编号排序
     */
    public static boolean isForceNumberOrder() {
        // Same pattern as isEnhanceOrderEnable but reads the force-number switch; NUMBER_ORDER's
        // matcher calls it, so true makes number order win whenever the filter is not the voucher
        // default filter.
        boolean isForceNumberOrderEnable = BillParamUtil.getBooleanValue("P9H6JC5EVP1", "fi.gl.voucher.query.forceNumberOrder.enable", false);
        LOGGER.info("voucher_order_force_number enable:" + isForceNumberOrderEnable);
        return isForceNumberOrderEnable;
    }

    /**
     * 增强凭证排序
     *
     * @param enhanceParam enhance param which our self define
     * @return order by sql segment
     */
    public static String enhanceOrderby(OrderEnhanceParam enhanceParam) {
        LOGGER.info("voucher_order_enhance original:{}" + enhanceParam.getOrderBy(), enhanceParam);

        OrderEnhancerEnum enhanceEnum = getOrderEnhancer(enhanceParam);
        // The chosen constant's function builds the final order-by from the same parameter; its
        // matcher is not checked again here.
        String order = enhanceEnum.getEnhancer().apply(enhanceParam);

        LOGGER.info("voucher_order_enhance final:" + order);

        return order;
    }

    /**
     * 获取排序增强器
     *
     * @param enhanceParam 原始的排序参数
     */
    public static OrderEnhancerEnum getOrderEnhancer(OrderEnhanceParam enhanceParam) {
        // 强制使用某些排序策略
        OrderEnhancerEnum[] forceEnhancers = enhanceParam.getForceEnhancers();
        // Forced enhancers are tried in the caller's array order and the first whose matcher
        // accepts wins; the global switch and forceEnhance flag are ignored on this path, and if
        // none matches PERIOD_ORDER is used.
        if (forceEnhancers != null && forceEnhancers.length > 0) {
            for (OrderEnhancerEnum enhancer : forceEnhancers) {
                if (enhancer.getMatcher().test(enhanceParam)) {
                    return enhancer;
                }
            }

            LOGGER.error(ResManager.loadKDString("凭证查询没有找到相应的排序优化器", "VoucherOrderbyEnahancer_0",
                    FibdApp.instance.commonModule()));
            // 使用默认的排序
            return OrderEnhancerEnum.PERIOD_ORDER;
        }

        // DEFAULT has forceEnhance false, so this scan never returns it; it tries NUMBER_ORDER,
        // BOOKEDDATE_ORDER and PERIOD_ORDER in that order.
        if (isEnhanceOrderEnable() || enhanceParam.isDefaultOrder()) {
            for (OrderEnhancerEnum enhancer : OrderEnhancerEnum.values()) {
                if (enhancer.isForceEnhance() && enhancer.getMatcher().test(enhanceParam)) {
                    return enhancer;
                }
            }
        } else {
            // Switch off and not a default order: the caller's own order is kept, only normalised
            // by DEFAULT.
            return OrderEnhancerEnum.DEFAULT;
        }
        LOGGER.error(ResManager.loadKDString("凭证查询没有找到相应的排序优化器", "VoucherOrderbyEnahancer_0",
                FibdApp.instance.commonModule()));
        // 使用默认的排序
        return OrderEnhancerEnum.PERIOD_ORDER;
    }


    /**
     * 凭证的编码规则是否是按照组织+期间/业务日期标识
     *
     * @return true=按组织+期间/业务日期标识编号
     */
    private static boolean isVoucherCodeWithOrgAndPeriod() {
        // The answer is stored under the class name plus method name, so later calls reuse it
        // instead of loading the code rule again.
        return (Boolean) ThreadCache.get(VoucherOrderbyEnhancer.class.getName() + "#isVoucherCodeWithOrgAndPeriod", () -> {
            // The code rule is resolved for a fresh gl_voucher object with billstatus B, so the
            // rule applying to such a voucher is the one inspected.
            DynamicObject tempVoucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
            tempVoucher.set("billstatus", "B");
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("gl_voucher", tempVoucher, null);
            // With no code rule, numbering cannot be shown to follow org and period, so this
            // ground never selects number order.
            if (codeRule == null) {
                return false;
            }
            // Keeps only visible date or item segments whose value attribute begins with org,
            // period or bookeddate, and collects those attribute names.
            Set<String> codeEntries = codeRule.getRuleEntry().stream().filter(x ->
                    x.getVisable()
                            && (CodeRuleEntryTypeEnum.TYPE_DATE_FIELD.getTypeStr().equals(x.getAttributeType())
                            || CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD.getTypeStr().equals(x.getAttributeType()))
                            && (x.getValueAtribute().startsWith("org")
                            || x.getValueAtribute().startsWith("period")
                            || x.getValueAtribute().startsWith("bookeddate"))
            ).map(CodeRuleEntryInfo::getValueAtribute).collect(Collectors.toSet());


            // Both kinds must be present: an org segment alone gives false, and so does a period
            // segment without an org segment.
            return codeEntries.stream().anyMatch(x -> x.startsWith("org"))
                    && codeEntries.stream().anyMatch(x -> x.startsWith("period") || x.startsWith("bookeddate"));
        });
    }


    /**
     * 排序优化枚举
     */
    public enum OrderEnhancerEnum {

        /**
         * Rewrites the caller's order-by rather than replacing it: lower-cases it, strips .name
         * and .number, drops id and entries.seq terms, then inserts id desc before the first
         * entries. term or appends it. Example: billno asc,entries.amount desc becomes billno
         * asc,id desc,entries.amount desc.
         */
        DEFAULT(0,
                p -> {
                    String orderBy = p.getOrderBy();
                    // A null or empty order-by is returned unchanged, so no id term is added.
                    if (StringUtils.isEmpty(orderBy)) {
                        return orderBy;
                    }

                    List<String> orderByList = Arrays.stream(orderBy.toLowerCase().replace(".name", "").replace(".number", "").split(",")).map(String::trim).collect(Collectors.toList());
                    // 去除 order by 中的 id
                    orderByList.removeIf(x -> x.startsWith("id ") || "id".equals(x));
                    orderByList.removeIf(x -> x.startsWith("entries.seq"));

                    int index = 0;
                    for (String order : orderByList) {
                        if (order.startsWith("entries.")) {
                            break;
                        }

                        index++;
                    }

                    // index equals the size only when no entries. term remains; entries.seq asc is
                    // then added after id desc when entry fields are selected.
                    if (index < orderByList.size()) {
                        orderByList.add(index, "id desc");
                    } else {
                        orderByList.add("id desc");
                        if (p.isExistsEntrySelect()) {
                            orderByList.add("entries.seq asc");
                        }
                    }
                    return String.join(",", orderByList);
                },
                p -> !isEnhanceOrderEnable() && !p.isDefaultOrder(),
                false),
        /**
         * Orders by billno then id in one direction, plus entries.seq when entry fields are
         * selected; with a bill-number order of billno asc it yields billno asc,id asc.
         */
        NUMBER_ORDER(2,
                p -> {
                    String order = getBillNoOrder(p);
                    return p.isExistsEntrySelect() ? "billno " + order + ",id " + order + ",entries.seq" : "billno " + order + ",id " + order;
                },
                p -> {
                    // 默认过滤条件不使用编号排序
                    if (p.isVoucherDefaultFilter()) {
                        // Checked before the force switch, so the switch cannot bring number order
                        // to the default filter.
                        return false;
                    }

                    if (isForceNumberOrder()) {
                        return true;
                    }

                    Set<Object> orgIds = p.getOrgIdFromFilters();
                    Set<Object> periodIds = p.getPeriodIdFromFilters();
                    // Exactly one org and one period in the filters is enough for number order;
                    // otherwise the result rests on whether the voucher code rule has org and
                    // period segments.
                    if (orgIds.size() == 1 && periodIds.size() == 1) {
                        return true;
                    }
                    return isVoucherCodeWithOrgAndPeriod();
                },
                true),

        /**
         * These two matchers split on hasBookDateFilter, so exactly one of them accepts any
         * parameter.
         */
        BOOKEDDATE_ORDER(3, p -> buildOrderString(true, p), OrderEnhanceParam::hasBookDateFilter, true),
        PERIOD_ORDER(4, p -> buildOrderString(false, p), p -> !p.hasBookDateFilter(), true);

        private final Integer code;

        private final Function<OrderEnhanceParam, String> enhancer;

        private final Predicate<OrderEnhanceParam> matcher;
        /**
         * Only constants with this flag take part in the switch-driven scan in getOrderEnhancer;
         * forced arrays ignore it.
         */
        private final boolean forceEnhance;

        OrderEnhancerEnum(Integer code, Function<OrderEnhanceParam, String> enhancer, Predicate<OrderEnhanceParam> matcher,
                          boolean forceEnhance) {
            this.code = code;
            this.enhancer = enhancer;
            this.matcher = matcher;
            this.forceEnhance = forceEnhance;
        }

        public Integer getCode() {
            return code;
        }

        public Function<OrderEnhanceParam, String> getEnhancer() {
            return enhancer;
        }

        public Predicate<OrderEnhanceParam> getMatcher() {
            return matcher;
        }

        public boolean isForceEnhance() {
            return this.forceEnhance;
        }

        /**
         * Builds org, then bookeddate or period, then billno and id, all in the direction from
         * getBillNoOrder. Example: a book-date filter, no bill-number order and no entry fields
         * give org desc,bookeddate desc,billno desc,id desc.
         */
        private static String buildOrderString(boolean isBookedDate, OrderEnhanceParam orderEnhanceParam) {
            String order = getBillNoOrder(orderEnhanceParam);

            StringBuilder orderStringBuilder = new StringBuilder();
            orderStringBuilder.append("org ").append(order).append(",");

            // A bill-number order overrides the booked-date request and falls back to period.
            if (isBookedDate && !orderEnhanceParam.isBillNoOrder()) {
                orderStringBuilder.append("bookeddate ").append(order).append(",");
            } else {
                orderStringBuilder.append("period ").append(order).append(",");
            }

            orderStringBuilder.append("billno ").append(order).append(",").append("id ").append(order);

            if (orderEnhanceParam.isExistsEntrySelect()) {
                orderStringBuilder.append(",entries.seq");
            }
            return orderStringBuilder.toString();
        }

        /**
         * 获取编号排序的顺序 asc/desc
         */
        private static String getBillNoOrder(OrderEnhanceParam orderEnhanceParam) {
            // Only a first term of exactly two space-separated words starting with billno supplies
            // the direction, returned as written; billno alone, or billno with two spaces before
            // asc, falls back to desc.
            if (orderEnhanceParam.isBillNoOrder()) {
                String[] orderByFields = orderEnhanceParam.getOrderBy().split(",");
                // 此处有一个假设，如果order by中包含了编号，则编号必须位于order by的首位
                String billNoOrder = orderByFields[0];
                String[] fieldAndOrder = billNoOrder.split(" ");
                if (fieldAndOrder.length == 2 && "billno".equals(fieldAndOrder[0])) {
                    return fieldAndOrder[1];
                }
            }
            // 默认编号是desc
            return "desc";
        }
    }

}
