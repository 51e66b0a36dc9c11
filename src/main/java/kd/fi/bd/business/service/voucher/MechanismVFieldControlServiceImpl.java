/*
 * Decides which fields of a gl_voucher may be edited, and how locks are applied.
 * buildControlParams turns saved vouchers into VoucherParamDTO items, and getFieldControlConfig
 * maps each voucher id to a VoucherEditConfigDTO. It builds these from business-entry lookups,
 * system parameters and per-organization field-change rules. getMechanismVUnmodifiableConfig reads
 * a VoucherEditConfigDTO and inverts its modifiable-field set into locked fields for the bill
 * header, the entry rows and the right-hand tab. getDirtyProperties reports what changed on a
 * voucher, and isIgnoreControlInOperation says when an operation skips control. Uncontrolled and
 * force-unmodifiable fields are removed from every field list before any lock is computed.
 */
package kd.fi.bd.business.service.voucher;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.dao.DapVoucherDao;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.MechanismVDirtyProperties;
import kd.fi.bd.business.vo.MechanismVUnmodifiableConfig;
import kd.fi.bd.business.vo.VoucherEditConfigDTO;
import kd.fi.bd.business.vo.VoucherParamDTO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService;

/**
 * 职责：凭证字段控制服务
 *
 */
public class MechanismVFieldControlServiceImpl implements IMechanismVFieldControlService {

    /**
     * Parameter key passed to DapVoucherDao.queryFahVoucherWithParam; the vouchers it returns are
     * treated as having business entries whatever their organization settings.
     */
    private static final String FAH_CONTROL_VOUCHER_EDIT="fah.control.voucher.edit";

    /**
     * System parameter key; when it reads false, getFieldControlConfig takes the old-data path and
     * drops vouchers of organizations without business vouchers enabled.
     */
    private static final String FAH_CLIENT_NEW_8_0 = "fah.client.new.8.0.flag";

    //key：凭证字段名称
    //value：凭证右侧页签编辑字段名称
    private static final Map<String, String> RIGHT_TAB_FIELD_MAPPING = Maps.newHashMap();

    static {
        // Only these eight entry fields have tab counterparts, so locking for example maincfamount
        // also locks the tab field maincfamt; the tab names are themselves uncontrolled, so this
        // mapping is the only way they get locked.
        RIGHT_TAB_FIELD_MAPPING.put("maincfitem", "maincf");
        RIGHT_TAB_FIELD_MAPPING.put("maincfamount", "maincfamt");
        RIGHT_TAB_FIELD_MAPPING.put("maincforiamount", "maincforiamt");
        RIGHT_TAB_FIELD_MAPPING.put("maincfcurrency", "mcfcurrency");
        RIGHT_TAB_FIELD_MAPPING.put("maincfassgrp", "mcfassgrp");
        RIGHT_TAB_FIELD_MAPPING.put("suppcfitem", "suppcf");
        RIGHT_TAB_FIELD_MAPPING.put("suppcfamount", "suppcfamt");
        RIGHT_TAB_FIELD_MAPPING.put("suppcforiamount", "suppcforiamt");
    }


    /**
     * Fields that getAllModifiableProperties filters out, so they never appear in any locked set
     * however a rule is configured.
     */
    private static final Set<String> UncontrolledFields = Collections.unmodifiableSet(Sets.newHashSet(
        "billstatus" //单据状态
        , "creator" //录入人
        , "modifier" //修改人
        , "auditor" //审核人
        , "auditdate" //审核日期
        , "modifytime" //修改日期
        , "createtime" //录入日期

        , "maincf" //主现金流量
        , "mcfcurrency" //现金流量币别
        , "maincfamt" //主本位币现金流量
        , "maincforiamt" //主原币现金流量
        , "suppcf" //辅助现金流量项目
        , "suppcfamt" //辅助本位币现金流量
        , "suppcforiamt" //辅助原币现金流量

        , "cashtotal" //收现数
        , "pltotal" //收外币数
        , "cashunused" //已收现数
        , "plunused" //已收外币数
        , "oricashtotal" //本币收现数
        , "oripltotal" //本币收外币数
        , "oricashunused" //本币已收现数
        , "oriplunused" //本币已收外币数

        , "mcfassgrp" //现金流量辅助项目
        , "errormsg" //凭证错误消息
        , "book" //余额表
        , "canceller" //作废人
        , "sourcetype" //来源类型
        , "poster" //过账人
        , "cashier" //出纳人

        , "sourcebilltype" //业务单据类型
        , "vdescription" //凭证描述
        , "debitlocamount" //借方本币合计
        , "creditlocamount" //贷方本币合计
        , "sourcesys" //来源系统
        , "isreverse" //是否冲销
        , "hasreverse" //是否被冲销

        , "localcur" //记账本位币
        , "ispost" //过账标志
        , "mainstatus" //主币制状态
        , "suppstatus" //辅币状态
        , "sourcebill" //反处理回源
        , "ischeck" //出纳复核标志
        , "sendnotice" //已发送通知
        , "posttime" //过账日期
        , "errorstatus" //反处理错误状态
        , "submitter" //提交人

        , "financialdebitlocal" //财务辅币借方本币合计
        , "financialcreditlocal" //财务辅币贷方本币合计
        , "budgetdebitlocal" //预算辅币借方本币合计
        , "budgetcreditlocal" //预算辅币贷方本币合计
        , "extsystemvchid" //外系统凭证ID
        , "extsystemvchno" //外系统凭证号
        , "sourcesystem" //外系统标识
        , "againsttype" //冲销方式
        , "isdap" //业务凭证
        , "biznumrecord" //业务编号记录
        , "ratetype" //汇率类型(币别维度)
        , "eorg" //期末调汇组织
        , "eperiod" //期末调汇期间
        , "accountingtype" //核算维度
        , "descflexes" //业务描述字段（树形排序）
        , "relationbillno" //关联单据编号
        , "relationbillname" //关联单据名称
        , "billtag" //单据标签
        , "billid" //源单ID
        , "relationuser" //关联人员账号

        , "vouchertext" //摘要
        , "voucherno" //凭证号
        , "voucherid" //凭证标识
    ));

    /**
     * Always locked: they are filtered out of the controllable list and then added back to the
     * bill-level locked set.
     */
    private static final Set<String> ForceUnmodifiableFields = Collections.unmodifiableSet(Sets.newHashSet(
            "org" //核算组织
            , "booktype" //账簿类型
    ));

    @Override
    public Set<String> getUncontrolledFields() {
        // Adds the exchange-rate-type field of each enabled local currency, so this set grows with
        // the enabled currencies; each call builds a new unmodifiable set.
        Set<String> uncontrolledFields = LocalCurrencyConfigService.queryEnableCurrencies().stream()
                .map(x -> x.getVoucherField(MCT.EX_RATE_TYPE).getMetaId())
                .collect(Collectors.toSet());
        uncontrolledFields.addAll(UncontrolledFields);
        return Collections.unmodifiableSet(uncontrolledFields);
    }

    @Override
    public Set<String> getForceUnmodifiableFields() {
        return ForceUnmodifiableFields;
    }

    @Override
    public Set<String> getAllModifiableFields() {
        // Names of the controllable properties, i.e. every gl_voucher field minus the uncontrolled
        // and force-unmodifiable ones.
        return getAllModifiableProperties().stream()
                .map(IMetadata::getName)
                .collect(Collectors.toSet());
    }

    @Override
    public List<IDataEntityProperty> getAllModifiableProperties() {
        // Includes entry-level fields as well as header fields; getMechanismVUnmodifiableConfig
        // tells them apart by the property's parent.
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType("gl_voucher").getAllFields();

        Set<String> uncontrolledFields = getUncontrolledFields();
        Set<String> forceUnmodifiableFields = getForceUnmodifiableFields();

        return allFields.values().stream()
                .filter(x -> !uncontrolledFields.contains(x.getName()) &&
                        !forceUnmodifiableFields.contains(x.getName()))
                .collect(Collectors.toList());
    }

    @Override
    public MechanismVUnmodifiableConfig getMechanismVUnmodifiableConfig(
            VoucherEditConfigDTO modifiableConfig) {
        MechanismVUnmodifiableConfig unmodifiableConfig = new MechanismVUnmodifiableConfig();
        Set<String> modifiableFields;
        // A null config or a null field set returns an empty config, so nothing is locked, not
        // even org and booktype; an empty set instead locks every controllable field.
        if (modifiableConfig == null ||
                (modifiableFields = modifiableConfig.getModifiableFields()) == null) {
            return unmodifiableConfig;
        }
        Set<String> controlInBillFields = new HashSet<>(8);
        Set<String> controlInRowFields = new HashSet<>(8);
        Set<String> controlInTabFields = new HashSet<>(2);

        // Inverts the whitelist: every controllable property whose name is not listed as
        // modifiable becomes locked.
        for (IDataEntityProperty modifiableProperty : getAllModifiableProperties()) {
            String field = modifiableProperty.getName();
            if (!modifiableFields.contains(field)) {
                // 非可修改字段、分录字段或其他
                IDataEntityType parent;
                // Only properties whose parent is named entries (any case) are row-level;
                // properties of any other parent land in the bill-level set.
                if ((parent = modifiableProperty.getParent()) != null &&
                        "entries".equalsIgnoreCase(parent.getName())) {
                    controlInRowFields.add(field);
                } else {
                    controlInBillFields.add(field);
                }

                // 凭证右侧页签编辑设置
                if (RIGHT_TAB_FIELD_MAPPING.containsKey(field)) {
                    controlInTabFields.add(RIGHT_TAB_FIELD_MAPPING.get(field));
                }
            }
        }

        // The forced fields must be added here because the loop never sees them, as
        // getAllModifiableProperties already excluded them.
        controlInBillFields.addAll(getForceUnmodifiableFields());

        unmodifiableConfig.setControlInBillFields(controlInBillFields);
        unmodifiableConfig.setControlInRowFields(controlInRowFields);
        unmodifiableConfig.setControlInRightTabFields(controlInTabFields);
        return unmodifiableConfig;
    }

    @Override
    public MechanismVDirtyProperties getDirtyProperties(DynamicObject voucher) {
        Objects.requireNonNull(voucher);

        MechanismVDirtyProperties dirtyProperties = new MechanismVDirtyProperties();
        // Copied into a new list so entry-level changes can be appended below without touching the
        // list held by the entity state.
        List<IDataEntityProperty> changedProperties = new ArrayList<>(voucher.getDataEntityState().GetDirtyProperties());
        dirtyProperties.setChangedProperties(changedProperties);
        // 添加分录变化的字段
        DynamicProperty entryProperty = voucher.getDynamicObjectType().getProperty("entries");
        if (entryProperty != null) {
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            // Only updated rows flagged isdap contribute, and the set removes a property repeated
            // across several such rows.
            changedProperties.addAll(
                    entries.getUpdateRows().stream()
                            .filter(x -> x.getBoolean("isdap"))
                            .flatMap(x -> x.getDataEntityState().GetDirtyProperties().stream())
                            .collect(Collectors.toSet())
            );
            // Deleted rows are also limited to isdap rows and recorded by their seq value.
            List<DynamicObject> deleteRows = entries.getDeleteRows();
            dirtyProperties.setDeletedEntryRows(
                    deleteRows.stream()
                            .filter(x->x.getBoolean("isdap"))
                            .map(x -> x.getInt("seq"))
                            .collect(Collectors.toList())
            );
            // Inserted rows are reported by seq whatever their isdap flag.
            dirtyProperties.setAddedEntryRows(
                    entries.getInsertRows().stream()
                            .map(x -> x.getInt("seq"))
                            .collect(Collectors.toList())
            );
        }
        return dirtyProperties;
    }

    @Override
    public boolean isIgnoreControlInOperation(OperateOption option) {
        Objects.requireNonNull(option);

        // Any one of the three option variables reading true (case-insensitive) skips control; an
        // absent variable defaults to false.
        return Boolean.parseBoolean(option.getVariableValue(
                "isFirstOperation", Boolean.FALSE.toString()
        )) || Boolean.parseBoolean(option.getVariableValue(
                "isExcuteByIds", Boolean.FALSE.toString()
        )) || Boolean.parseBoolean(option.getVariableValue(
                "bos_fromFormViewOp", Boolean.FALSE.toString()
        ));
    }

    @Override
    public List<VoucherParamDTO> buildControlParams(Collection<DynamicObject> vouchers) {

        // A null or empty input gives an empty list rather than an error.
        if(CollectionUtils.isEmpty(vouchers)){
            return new ArrayList<>(1);
        }

        // Unsaved vouchers and those whose sourcetype is not 4 are left out, so the result can be
        // shorter than the input.
        return vouchers.stream()
                .filter(x -> x.getDataEntityState().getFromDatabase()
                        //仅已保存且来源类型为4的凭证参与控制
                        && "4".equalsIgnoreCase(x.getString("sourcetype"))
                )
                .map(x ->
                        new VoucherParamDTO(x.getLong("id"),
                                x.getLong("org_id"),
                                x.getString("sourcesys.id"),
                                x.getString("sourcebilltype.id"))
                )
                .collect(Collectors.toList());
    }

    /**
     * 查询是否允许删除分录（allowdelentry参数），默认true
     */
    private boolean isAllowDeleteRow(long orgId){
        // Cached in ThreadCache per organization id, so the parameter is loaded once per
        // organization while the cache lives; a missing parameter means deleting entries is
        // allowed.
        return (boolean) ThreadCache.get(this.getClass().getSimpleName() + "_isAllowDeleteRow_" + orgId,
                () -> {
                    Object param = SystemParamServiceHelper.loadAppParameterFromCache(
                            new AppParam("83bfebc8000017ac","10",orgId,0L),
                            "allowdelentry");

                    if (null != param) {
                        return Boolean.parseBoolean(param.toString());
                    }

                    //默认可删除分录
                    return true;
                });
    }

    /**
     * 查询是否启用业务凭证，true启用，false未启用
     */
    private boolean isBizVoucherEnable(long orgId){
        // Same caching scheme as isAllowDeleteRow, but a missing parameter means business vouchers
        // are off.
        return (boolean) ThreadCache.get(this.getClass().getSimpleName() + "_isBizVoucherEnable_" + orgId,
                () -> {
                    Object param = SystemParamServiceHelper.loadAppParameterFromCache(
                            new AppParam("83bfebc8000017ac","10",orgId,0L),
                            "isbizvoucher");

                    if (null != param) {
                        return Boolean.parseBoolean(param.toString());
                    }

                    //默认不启用业务凭证
                    return false;
                });
    }

    /**
     * 查询8.0客户端标识系统参数，false时按老数据处理
     */
    private boolean isNewClient8_0(){
        // Not cached here, so every getFieldControlConfig call reads the flag again.
        return DapVoucherDao.querySysParams(FAH_CLIENT_NEW_8_0);
    }


    @Override
    public Map<Long, VoucherEditConfigDTO> getFieldControlConfig(List<VoucherParamDTO> voucherDTOList) {

        // Unlike buildControlParams, an empty input is an error here, so callers must check the
        // list produced by buildControlParams before passing it.
        if(CollectionUtils.isEmpty(voucherDTOList)){
            throw new KDBizException("param voucherDTOList cannot be empty");
        }

        // Ids of the vouchers that have original business-voucher entries are looked up in one
        // batch for the whole list.
        List<Long> voucherIds = voucherDTOList.stream().map(VoucherParamDTO::getVoucherId).collect(Collectors.toList());
        //有原始业务凭证分录
        Set<Long> hasEntryVoucherIdSet = DapVoucherDao.queryBizVoucherEntry(voucherIds);

        // Old-data path: ids are grouped by organization, and each organization without business
        // vouchers enabled has all its ids removed, e.g. org 1 disabled with vouchers 10 and 11
        // means both count as having no business entries.
        if(!isNewClient8_0()){
            //老数据处理
            Map<Long, Set<Long>>  orgVchIds = new HashMap<>(8);
            for(VoucherParamDTO voucherParamDTO : voucherDTOList){
                orgVchIds.computeIfAbsent(voucherParamDTO.getOrgId(), k -> new HashSet<>())
                        .add(voucherParamDTO.getVoucherId());
            }
            for(Map.Entry<Long, Set<Long>> orgVchIdsEntry : orgVchIds.entrySet()){
                Long orgId = orgVchIdsEntry.getKey();
                Set<Long> vchIds = orgVchIdsEntry.getValue();
                if(!isBizVoucherEnable(orgId)){
                    //集合中移除该组织的凭证
                    hasEntryVoucherIdSet.removeAll(vchIds);
                }
            }
        }

        //查询fah凭证可编辑参数配置
        hasEntryVoucherIdSet.addAll(DapVoucherDao.queryFahVoucherWithParam(FAH_CONTROL_VOUCHER_EDIT, voucherIds));


        // The fah-parameter vouchers were added after the old-data removal, so they stay in the
        // business-entry branch. Rules are cached per concatenated org, application and bill type
        // key, so vouchers sharing all three share one rule lookup.
        Map<Long, VoucherEditConfigDTO> returnMap = new HashMap<>(voucherDTOList.size());
        //按组织、应用、单据类型缓存凭证可编辑字段规则
        Map<String, DynamicObject> changeFieldConfigMap = new LinkedHashMap<>();
        for(VoucherParamDTO voucherDTO : voucherDTOList){
            StringBuilder builder = new StringBuilder();
            Long voucherId = voucherDTO.getVoucherId();
            builder.append(voucherDTO.getOrgId())
                    .append(voucherDTO.getSysAppId())
                    .append(voucherDTO.getBillType());

            DynamicObject dynamicObject = changeFieldConfigMap.computeIfAbsent(builder.toString(), k -> getChangeFieldDynamic(voucherDTO.getOrgId(), voucherDTO.getSysAppId(), voucherDTO.getBillType()));
            // Business-entry vouchers use the rule's fields only when usebizvoucheredit is true;
            // otherwise an empty set locks every controllable field.
            if(hasEntryVoucherIdSet.contains(voucherId)){
                //有原始业务凭证分录
                if(null != dynamicObject && dynamicObject.getBoolean("usebizvoucheredit")){
                    // 可设置编辑字段
                    returnMap.put(voucherId,new VoucherEditConfigDTO(getEntryChangeFields(dynamicObject),false, false));
                }else {
                    returnMap.put(voucherId,new VoucherEditConfigDTO(new HashSet<>(1),false, false));
                }
            } else {
                //无原始业务凭证分录
                //查询是否允许删除分录
                boolean allowDeleteRow = isAllowDeleteRow(voucherDTO.getOrgId());
                // Vouchers without business entries use the rule's fields only when
                // usebizvoucheredit is false; otherwise a null field set makes
                // getMechanismVUnmodifiableConfig lock nothing. The third argument carries the
                // allowdelentry setting.
                if(null != dynamicObject && !dynamicObject.getBoolean("usebizvoucheredit")){
                    // 可设置编辑字段
                    returnMap.put(voucherId, new VoucherEditConfigDTO(getEntryChangeFields(dynamicObject),true, allowDeleteRow));
                }else{
                    returnMap.put(voucherId, new VoucherEditConfigDTO(null,true, allowDeleteRow));
                }
            }
        }
        return returnMap;
    }

    /**
     * Collects the voucherfield value of each rule entry; repeated values collapse into one set
     * member.
     */
    private Set<String> getEntryChangeFields(DynamicObject dynamicObject){
        //获取分录中凭证可编辑字段集合
        DynamicObjectCollection entryField = dynamicObject.getDynamicObjectCollection("entryentity");
        Set<String> editFieldList = new HashSet<>(entryField.size());
        for(DynamicObject entry : entryField){
            editFieldList.add(entry.getString("voucherfield"));
        }
        return editFieldList;
    }

    /**
     * Picks one rule for the organization. A rule whose applications match and whose bill list
     * contains billType is returned at once. Otherwise the last matching-application rule with no
     * bills wins, then the last rule with no applications, else null. A rule whose applications
     * match but whose bills do not is never chosen.
     */
    private DynamicObject getChangeFieldDynamic(Long orgId, String sysAppId, String billType){
        DynamicObject[] fieldRuleDynamicArray = DapVoucherDao.getVoucherChangeFieldRule(orgId);
        DynamicObject[] result = new DynamicObject[3];
        // Child applications of sysAppId are loaded once per lookup, so a rule naming either the
        // application itself or one of its children matches.
        List<String> extSys = queryExtSys(sysAppId);
        for(DynamicObject dynamic : fieldRuleDynamicArray){
            DynamicObjectCollection apps = dynamic.getDynamicObjectCollection("applyapp");
            DynamicObjectCollection bills = dynamic.getDynamicObjectCollection("applybill");
            if(!apps.isEmpty()){
                boolean appFit = false;
                for(DynamicObject app : apps){
                    String appID = app.getDynamicObject("fbasedataid").getString("id");
                    // 业务应用是外部系统或内部系统
                    if(sysAppId.equals(appID) || extSys.contains(appID)){
                        appFit = true;
                        break;
                    }
                }
                if(appFit) {
                    if(bills.isEmpty()){
                        result[1] = dynamic;
                    }else {
                        for(DynamicObject bill : bills){
                            String billNum = bill.getDynamicObject("fbasedataid").getString("number");
                            if(billNum.equals(billType)){
                                result[2] = dynamic;
                                return dynamic;
                            }
                        }
                    }
                }
            }else {
                result[0] = dynamic;
            }
        }
        // Returning result[1] first makes an application-specific rule outrank the generic rule
        // that has no applications.
        return result[1] == null ? result[0] : result[1];
    }

    private List<String> queryExtSys(String sysAppId){
        List<String> result = new ArrayList<>();
        // Returns the ids of applications whose master is sysAppId; an empty result means only
        // direct matches count.
        String sql = "select fid from t_meta_bizapp where fmasterid = ?";
        // Try-with-resources closes the DataSet even when reading a row throws.
        try(DataSet dataSet = DB.queryDataSet(MechanismVFieldControlServiceImpl.class.getName(), DBRoute.meta, sql, new Object[]{sysAppId})){
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()){
                Row row = iterator.next();
                result.add(row.getString("fid"));
            }
        }
        return result;
    }
}
