/*
 * Describes one common assist attribute of an account table: its key, sequence, number, name,
 * value source and flags. The of factories build instances from service-layer objects, taking the
 * number, name and source from a CommonAssistProperty. The deprecated createComAssist methods
 * build them from account table rows instead. Keys follow PREFIX_COMASSIST plus the sequence, and
 * equality covers every field, including the public mutable flags.
 */
package kd.fi.bd.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistField;
import kd.fi.bd.business.vo.comassist.CommonAssistEntry;
import kd.fi.bd.business.vo.comassist.CommonAssistProperty;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.model.schema.basedata.AccountTableSchema;
import kd.fi.bd.model.schema.property.Prop;
import kd.sdk.annotation.SdkDeprecated;

public class CommonAssist {

    private static final ICommonAssistService commonAssistService = BDGLServiceFactory.getService(ICommonAssistService.class);
    /**
     * 取值来源类型 资料档案
     */
    private static final String ASSISTANT_TYPE = "2";

    /**
     * Keys are formed by appending the sequence, so seq 3 yields "comassist3".
     */
    public static final String PREFIX_COMASSIST = "comassist";

    public final String key; // entry prop key  schema entry

    public final int seq; // 排序
    public final String number; // 辅助属性编码
    public final String name; // 辅助属性名称
    public final String valueSourceType; // 取值来源数据类型
    public final String valueSource; // 取值来源
    public final Long assistType; // 来源表的辅助表id
    /**
     * isBalanced, isRequired and accheck are public and non-final, and they take part in equals
     * and hashCode. Changing them on an instance held in a hashed collection breaks lookups.
     */
    public boolean isBalanced;
    public boolean isRequired;
    public boolean accheck;
    /**
     * Stays 0 when the instance comes from the deprecated ten-argument constructor or from the
     * seven-argument one.
     */
    private long propertyId;

    @Deprecated
    public CommonAssist(String key, int seq, String number, String name, String valueSourceType, String valueSource, Long assistType, boolean isBalanced, boolean isRequired, boolean accheck) {
        this(key, seq, number, name, valueSourceType, valueSource, assistType, isBalanced, isRequired, accheck, 0);
    }

    public CommonAssist(String key, int seq, String number, String name, String valueSourceType, String valueSource, Long assistType, boolean isBalanced, boolean isRequired, boolean accheck, long propertyId) {
        this.key = key;
        this.seq = seq;
        this.number = number;
        this.name = name;
        this.valueSourceType = valueSourceType;
        this.valueSource = valueSource;
        this.assistType = assistType;
        this.isBalanced = isBalanced;
        this.isRequired = isRequired;
        this.accheck = accheck;
        this.propertyId = propertyId;
    }

    /**
     * Leaves the three flags false and propertyId 0, their Java defaults.
     */
    public CommonAssist(String key, int seq, String number, String name, String valueSourceType, String valueSource, Long assistType) {
        this.key = key;
        this.seq = seq;
        this.number = number;
        this.name = name;
        this.valueSourceType = valueSourceType;
        this.valueSource = valueSource;
        this.assistType = assistType;
    }


    /**
     * Goes through the seven-argument constructor, so the result always has every flag false and
     * propertyId 0. Number, name, value source type, value source and assist type all come from
     * the field's property.
     */
    public static CommonAssist of(CommonAssistField commonAssistField) {
        return new CommonAssist(commonAssistField.getKey(), commonAssistField.getIndex(), commonAssistField.getProperty().getNumber(),
                commonAssistField.getProperty().getName(), commonAssistField.getProperty().getValueType(),
                commonAssistField.getProperty().getValueSource(), commonAssistField.getProperty().getAssistantType());
    }

    /**
     * Looks up the property by the entry's property id and throws IllegalStateException when the
     * map lacks it. The key is built from the entry's seq, so seq 2 gives "comassist2". The
     * entry's reciprocal flag becomes accheck.
     */
    public static CommonAssist of(CommonAssistEntry entry, Map<Long, CommonAssistProperty> propertyByIdMap) {
        CommonAssistProperty property = propertyByIdMap.get(entry.getPropertyId());
        if (property == null) {
            throw new IllegalStateException("Unable to find a common auxiliary attribute with property ID");
        }
        return new CommonAssist(CommonAssist.PREFIX_COMASSIST + entry.getSeq(), entry.getSeq(), property.getNumber(),
                property.getName(), property.getValueType(),
                property.getValueSource(), property.getAssistantType(), entry.isBalanced(), entry.isRequired(), entry.isReciprocal(),
                entry.getPropertyId());
    }

    @SdkDeprecated
    public String getKey() {
        return key;
    }

    public int getSeq() {
        return seq;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getValueSourceType() {
        return valueSourceType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public Long getAssistType() {
        return assistType;
    }

    public boolean isBalanced() {
        return isBalanced;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public boolean isAccheck() {
        return accheck;
    }

    public long getPropertyId() {
        return propertyId;
    }

    /**
     * Builds a new LocaleString from name on every call.
     */
    public LocaleString getLocaleName() {
        return new LocaleString(name);
    }

    /**
     * The constant is the receiver, so a null valueSourceType yields false instead of throwing.
     */
    public boolean isAssistantSource() {
        return ASSISTANT_TYPE.equals(valueSourceType);
    }

    @Override
    public boolean equals(Object o) {
        // There is no identity shortcut. A null or an instance of a subclass is unequal, and every
        // field, including propertyId, must match.
        if (!(o != null && getClass() == o.getClass())) return false;
        CommonAssist that = (CommonAssist) o;
        return seq == that.seq &&
                isBalanced == that.isBalanced &&
                isRequired == that.isRequired &&
                accheck == that.accheck &&
                propertyId == that.propertyId &&
                Objects.equals(key, that.key) &&
                Objects.equals(number, that.number) &&
                Objects.equals(name, that.name) &&
                Objects.equals(valueSourceType, that.valueSourceType) &&
                Objects.equals(valueSource, that.valueSource) &&
                Objects.equals(assistType, that.assistType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, seq, number, name, valueSourceType, valueSource, assistType, isBalanced, isRequired, accheck, propertyId);
    }

    /**
     * Requires table control on the account table before anything is loaded. It then returns the
     * assists from a per-thread cache keyed "CommonAssistInfo#" plus the table id, loading the
     * table only on a miss. The cached list is copied into a new ArrayList on each call, so
     * callers can change their result without touching the cached value.
     */
    @SdkDeprecated
    @Deprecated
    public static List<CommonAssist> createComAssist(long accountaTableId) {
        // 先来判断这个表是否有管控。
        BDGLServiceFactory.getService(ICommonAssistService.class).requireTableControl(accountaTableId);
        AccountTableSchema schema = AccountTableSchema.instance;
        return new ArrayList<>((Collection) ThreadCache.get("CommonAssistInfo#" + accountaTableId, () -> {

            DynamicObject accountTableDyn = BusinessDataServiceHelper.loadSingleFromCache(accountaTableId, "bd_accounttable"
                    , Prop.toSelectFieldStr(schema.comAssistNumber, schema.comAssistName, schema.valueSourceType
                            , schema.valueSource, schema.assistantValueSource, schema.isRequired, schema.isBalanced, schema.accheck));
            // A missing account table throws KDBizException with a localized message instead of
            // producing an empty list.
            if (accountTableDyn != null) {
                DynamicObjectCollection commonAssistEntry = accountTableDyn.getDynamicObjectCollection(schema.comAssistEntry.toString());
                return createComAssist(commonAssistEntry);
            } else {
                throw new KDBizException(ResManager.loadKDString("当前“科目表”不存在。", "CommonAssist_0", "fi-bd-common"));
            }
        }, true));
    }


    /**
     * Numbers rows from 1 in collection order and ignores any stored sequence. It uses the
     * deprecated ten-argument constructor, so propertyId is always 0. An empty collection gives an
     * empty list.
     */
    @Deprecated
    static List<CommonAssist> createComAssist(DynamicObjectCollection entry) {
        AccountTableSchema acctTableSchema = AccountTableSchema.instance;
        List<CommonAssist> assists = new ArrayList<>(entry.size());
        int i = 1;
        for (DynamicObject row : entry) {
            String valueSourceType = row.getString(acctTableSchema.valueSourceType.toString());
            // When the value source type equals ASSISTANT_TYPE, the source is fixed to the
            // assistant data detail entity name. Otherwise it is the id of the referenced source,
            // read as a string.
            String valueSource = ASSISTANT_TYPE.equals(valueSourceType) ?
                    "bos_assistantdata_detail" : row.getString(acctTableSchema.valueSource + ".id");
            // Arguments are evaluated left to right, so the key and seq both use i before it is
            // incremented. The first row gets "comassist1" and seq 1, and the second gets
            // "comassist2" and seq 2.
            assists.add(new CommonAssist(
                    PREFIX_COMASSIST + i, i++,
                    row.getString(acctTableSchema.comAssistNumber.toString()),
                    row.getString(acctTableSchema.comAssistName.toString()),
                    valueSourceType,
                    valueSource,
                    row.getLong(acctTableSchema.assistantValueSource + ".id"),
                    row.getBoolean(acctTableSchema.isBalanced.toString()),
                    row.getBoolean(acctTableSchema.isRequired.toString()),
                    row.getBoolean(acctTableSchema.accheck.toString())
            ));
        }
        return assists;
    }

}
