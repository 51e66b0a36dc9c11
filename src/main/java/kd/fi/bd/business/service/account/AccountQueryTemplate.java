/*
 * Holds the parameters of one account query: account table, using organizations, number selection,
 * flex fields, use range and end date. It also sorts caller QFilters into forms that can be
 * applied directly. create builds a template and, in its longer overloads, validates it.
 * setOtherFilters then splits filters into an id predicate, a masterid predicate, a number
 * selection, binary-property flags and a residual list of filters it cannot interpret. Only the
 * first id, masterid or number condition is captured, and later ones are handled as described
 * below. The number selection can be set once. The predicates and residual filters are transient,
 * so they are not serialized with the template.
 */
package kd.fi.bd.business.service.account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.exception.MemoryCalException;
import kd.fi.bd.interfaces.service.account.imc.model.IMCProp;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.LongNumUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.filter.FIQFilterUtil;

/**
 * description:查询模板
 */
public class AccountQueryTemplate implements Serializable {
    private static final Log LOG = LogFactory.getLog(AccountQueryTemplate.class);

    /**
     * validate rejects only null, so the 0L default itself passes.
     */
    private Long accountTableId = 0L;
    /**
     * create assigns the caller's set directly, so later changes to that set are visible here.
     */
    private Set<Long> useOrgIds = new HashSet<>();
    /**
     * specificNums and specificType must be both null or both set; validate enforces this.
     */
    private Set<String> specificNums = null; // 明确指定的number
    private SpecificType specificType = null; // 查询类型
    private List<String> flexes = new ArrayList<>();

    /*可选项*/
    private AccountQueryTemplate.UseRangeType useRangeType = UseRangeType.CURRENT_USE;
    /**
     * Remains null unless IMCConfig.ENABLE_ACC_DATE_PROP is on; otherwise the date is expressed as
     * residual filters (see setEndDate).
     */
    private Date endDate = null;
    /**
     * 二值类型属性 过滤条件
     * <IMCProp 属性, 是否包含 true / false> , 对应值 1/0
     */
    private List<PairTuple<IMCProp, Boolean>> binaryPropFilter = new ArrayList<>();

    /**
     * Holds every filter that parseOtherFilter could not turn into a predicate, number selection
     * or binary flag, plus the date filters added by setEndDate.
     */
    private transient List<QFilter> notSupportQFilters = new ArrayList<>();

    private transient Predicate<Long> accMIdFilterFunc = null;

    private transient Predicate<Long> accIdFilterFunc = null;

    /**
     * 构建使用下级长编码的查询入参
     *
     * @param specificParentLongNums 父编码长编码集合
     */
    public void setSubordinateAndSelfWithLongNums(Collection<String> specificParentLongNums) {
        // A null or empty input means no number restriction. Because setNumberQueryType ignores
        // ALL once a type exists, this call never overwrites an earlier selection.
        if (CollectionUtils.isEmpty(specificParentLongNums)) {
            setNumberQueryType(SpecificType.ALL, new HashSet<>());
        } else {
            // Each long number is converted with '_' as the separator, and duplicates collapse in
            // the set.
            Set<String> specificNums = specificParentLongNums.stream().map(longNum -> LongNumUtil.getNumByLongNum(longNum, '_')).collect(Collectors.toSet());
            setNumberQueryType(SpecificType.SUBORDINATE_AND_SELF, specificNums);
        }
    }

    /**
     * 设置number查询类型，注意specificNums已经是普通number的集合，而不是longNumber
     * @param type 指定查询类型
     * @param specificNums 普通number，已经被转换
     */
    public void setNumberQueryType(SpecificType type, Set<String> specificNums) {
        // Example: after a number filter sets SELF, a later ALL is silently ignored, but a later
        // SUBORDINATE_AND_SELF throws MemoryCalException.
        SpecificType oriType = this.getSpecificType();
        if (oriType != null) {
            if (type == SpecificType.ALL) {
                // 已设置查询类型时忽略ALL
                return;
            } else {
                // 不允许重复设置查询类型
                throw new MemoryCalException("repeat set number query.");
            }
        }
        this.specificType = type;
        this.specificNums = specificNums;
    }

    public static AccountQueryTemplate create(Long accountTableId, Set<Long> useOrgIds, List<String> flexes, Long endPeriodId) {
        // A missing period yields a null end date, which is passed on unchanged.
        DynamicObject period = PeriodUtil.getPeriod(endPeriodId, "enddate");
        Date endDate = period != null ? period.getDate("enddate") : null;
        return create(accountTableId, useOrgIds, flexes, endDate);
    }

    public static AccountQueryTemplate create(Long accountTableId, Set<Long> useOrgIds,
                                              List<String> flexes, Date endDate) {
        // The two-argument create does not validate; only this overload does, after setting the
        // date and flexes.
        AccountQueryTemplate tpl = create(accountTableId, useOrgIds);
        tpl.setEndDate(endDate);
        if (flexes != null) {
            tpl.flexes = flexes;
        }
        // validate runs before any setOtherFilters call, so number selections captured later are
        // not checked by it.
        tpl.validate();
        return tpl;
    }

    /**
     * 创建账户查询模板
     *
     * @param accountTableId 账簿id
     * @param useOrgIds      使用组织id
     * @return 查询模板
     */
    public static AccountQueryTemplate create(Long accountTableId, Set<Long> useOrgIds) {
        AccountQueryTemplate tpl = new AccountQueryTemplate();
        tpl.useOrgIds = useOrgIds;
        tpl.accountTableId = accountTableId;
        return tpl;
    }

    public void setOtherFilters(List<QFilter> otherFilters) {
        // The list is copied so that removing nulls does not modify the caller's list.
        otherFilters = otherFilters == null ? new ArrayList<>(0) : new ArrayList<>(otherFilters);
        otherFilters.removeIf(Objects::isNull);
        otherFilters = FIQFilterUtil.recombine(otherFilters);
        parseOtherFilter(otherFilters);
    }

    private void parseOtherFilter(List<QFilter> otherFilters) {
        List<QFilter> filters = FIQFilterUtil.recombine(otherFilters);
        for (QFilter filter : filters) {
            String accProp = filter.getProperty();
            String cp = filter.getCP();
            Object value = filter.getValue();
            // Only simple conditions are captured: a non-null value, no nested filters, "=" or
            // "in", and a value that is not an expression. Everything else goes to
            // notSupportQFilters.
            if (value != null && CollectionUtils.isEmpty(filter.getNests(false))
                    && (cp.equals("=") || cp.equals("in"))
                    && !filter.isExpressValue()) {
                // number = , id = , masterid =
                if ("id".equals(accProp)) {
                    // Only the first usable id condition becomes a predicate. Example: "id in [1L,
                    // 2L]" sets a contains-check, and a later "id = 3L" lands in
                    // notSupportQFilters. A value of an unrecognised type also lands there.
                    if (getAccIdFilterFunc() == null) {
                        Set<Long> ids = toLongIdValues(value);
                        if (ids != null) {
                            this.setAccIdFilterFunc(ids::contains);
                            continue;
                        }
                    }
                }
                else if ("masterid".equals(accProp)) {
                    // Handled like the id case: only the first usable masterid condition becomes a
                    // predicate.
                    if (getAccMIdFilterFunc() == null) {
                        Set<Long> ids = toLongIdValues(value);
                        if (ids != null) {
                            this.setAccMIdFilterFunc(ids::contains);
                            continue;
                        }
                    }
                }
                else {
                    // A number condition becomes a SELF selection only while no number type has
                    // been set and its value is text. Otherwise number conditions fall through to
                    // the binary check and the residual list.
                    if ("number".equals(accProp) && getSpecificType() == null) { // 目前规则：只接收第一个筛选的number条件，其余作为其他筛选条件
                        Set<String> numberSets = getNumberSets(value);
                        if (numberSets != null) {
                            this.setNumberQueryType(SpecificType.SELF, numberSets);
                            continue;
                        }
                    }
                    IMCProp imcProp = IMCProp.getByPropKey(accProp);
                    // Only "=" is accepted for binary properties; an "in" goes to
                    // notSupportQFilters.
                    if (imcProp != null && imcProp.isBinary()
                            && cp.equals("=")) {
                        String valueStr = value.toString();
                        // Only "true" or "1" count as true. Example: "0" or "false" gives false.
                        boolean booleanTrue = valueStr.equals(Boolean.TRUE.toString()) || valueStr.equals("1");
                        binaryPropFilter.add(new PairTuple<>(imcProp, booleanTrue));
                        continue;
                    }
                }
            }
            // Reached by every filter that was not captured above and skipped with continue.
            notSupportQFilters.add(filter);
        }
    }

    /**
     * Accepts a String, a String[], or a collection made only of Strings. A collection containing
     * any other element returns null.
     */
    private Set<String> getNumberSets(Object value) {
        if (getSpecificType() != null) {
            return null;
        }
        Set<String> numbers = new HashSet<>(16);
        if (value instanceof String) {
            numbers.add((String) value);
        }
        if (value instanceof String[]) {
            numbers.addAll(Arrays.asList((String[]) value));
        }
        if (value instanceof Collection<?>) {
            for (Object number : (Collection<?>) value) {
                if (number instanceof String) {
                    numbers.add((String) number);
                } else {
                    return null;
                }
            }
        }
        return numbers;
    }

    /**
     * Accepts a Long, a Long[], a long[], or a collection made only of Longs. Anything else,
     * including an Integer or a collection with a single Integer, returns null, and the caller
     * then keeps the filter as unsupported.
     */
    private Set<Long> toLongIdValues(Object value) {
        Set<Long> ids = new HashSet<>(128);
        if (value instanceof Long) {
            ids.add((Long) value);
        } else if (value instanceof Long[]) {
            ids.addAll(Arrays.asList((Long[]) value));
        } else if (value instanceof long[]) {
            for (long id : (long[]) value) {
                ids.add(id);
            }
        } else if (value instanceof Collection<?>) {
            for (Object id : (Collection<?>) value) {
                if (id instanceof Long) {
                    ids.add((Long) id);
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
        return ids;
    }


    /**
     * 校验参数正确性
     *
     * @return 校验通过返回true
     */
    private boolean validate() {
        // Returns true whenever it returns at all; every failure is raised as an exception.
        try {
            if (null == accountTableId) {
                throw new MemoryCalException("AccountQueryTemplate accountTableId required.");
            }
            if (CollectionUtils.isEmpty(useOrgIds)) {
                throw new MemoryCalException("AccountQueryTemplateparam useOrgIds need to be set. ");
            }
            // Example: specificNums set while specificType is null fails this check.
            if ((specificNums != null && specificType == null) || (specificNums == null && specificType != null)) {
                throw new MemoryCalException("AccountQueryTemplate param specificNums, specificType must be set at the same time. ");
            }
            if (DebugTrace.enable()) {
                LOG.info("Create QueryTemplate : " + this);
            }
            return true;
        } catch (MemoryCalException e) {
            // With auto fallback enabled, the MemoryCalException propagates as is. Otherwise it is
            // logged as an error and rethrown as a KDBizException with the same message.
            if (IMCConfig.isAutoFallBack()) {
                LOG.warn(e.getMessage());
                throw e;
            } else {
                LOG.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 账簿id
     *
     * @return 账簿id
     */
    public Long getAccountTableId() {
        return accountTableId;
    }

    /**
     * 使用组织id
     *
     * @return 使用组织id
     */
    public Set<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public Set<String> getSpecificNums() {
        return specificNums;
    }

    public SpecificType getSpecificType() {
        return specificType;
    }

    /**
     * 多核算字段
     *
     * @return 多核算字段
     */
    public List<String> getFlexes() {
        return flexes;
    }

    public List<PairTuple<IMCProp, Boolean>> getBinaryPropFilter() {
        return binaryPropFilter;
    }

    public List<QFilter> getNotSupportQFilters() {
        return notSupportQFilters;
    }

    public void setIncludeHistory() {
        // Switches from the default CURRENT_USE so that the query also covers historical use.
        useRangeType = AccountQueryTemplate.UseRangeType.HISTORY_AND_CURRENT_USE;
    }

    public void setEndDate(Date endDate) {
        // When the date property is enabled, the date is stored directly.
        if (IMCConfig.ENABLE_ACC_DATE_PROP.getBoolean()) {
            this.endDate = endDate;
        } else {
            List<QFilter> notSupportQFilters = this.getNotSupportQFilters();
            // Otherwise endDate stays null, and two filters keep accounts whose start is on or
            // before the date and whose end is strictly after it. An account ending exactly on the
            // date is therefore excluded. Each call appends another pair of filters.
            notSupportQFilters.add(new QFilter("startdate",
                    "<=",
                    endDate));
            notSupportQFilters.add(new QFilter("enddate",
                    ">",
                    endDate));
        }

    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public String toString() {
        return "AccountQueryTemplate{" +
                "accountTableId=" + accountTableId +
                ", useOrgIds=" + useOrgIds +
                ", specificNums=" + specificNums +
                ", specificType=" + specificType +
                ", flexes=" + flexes +
                ", useRangeType=" + useRangeType +
                ", endDate=" + endDate +
                ", binaryPropFilter=" + binaryPropFilter +
                ", notSupportQFilters=" + notSupportQFilters +
                ", accMIdFilterFunc=" + accMIdFilterFunc +
                '}';
    }

    public UseRangeType getUseRangeType() {
        return useRangeType;
    }

    public void setUseRangeType(UseRangeType useRangeType) {
        this.useRangeType = useRangeType;
    }

    public Predicate<Long> getAccMIdFilterFunc() {
        return accMIdFilterFunc;
    }

    public void setAccMIdFilterFunc(Predicate<Long> accMIdFilterFunc) {
        this.accMIdFilterFunc = accMIdFilterFunc;
    }

    public Predicate<Long> getAccIdFilterFunc() {
        return accIdFilterFunc;
    }

    public void setAccIdFilterFunc(Predicate<Long> accIdFilterFunc) {
        this.accIdFilterFunc = accIdFilterFunc;
    }

    /**
     * Within this class only SELF, SUBORDINATE_AND_SELF and ALL are ever set.
     */
    public enum SpecificType {
        SELF,
        SUBORDINATE,
        SUBORDINATE_AND_SELF,
        PARENT,
        PARENT_AND_SELF,
        SUBORDINATE_AND_PARENT_AND_SELF,
        ALL
    }

    /**
     * New templates default to CURRENT_USE; setIncludeHistory selects HISTORY_AND_CURRENT_USE.
     */
    public enum UseRangeType {
        HISTORY_USE,
        HISTORY_AND_CURRENT_USE,
        CURRENT_USE
    }
}
