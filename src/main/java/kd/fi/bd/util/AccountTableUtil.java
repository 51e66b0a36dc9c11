/*
 * Loads account tables and finds which of them account books reference, resolves the common-assist
 * license with two fallbacks, and turns assist-item rows into CommonAssist value objects. The row
 * conversion reads either the linked common-assist record or the row's own fields, and derives the
 * value source from the value type.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.vo.CommonAssist;

public class AccountTableUtil {

    /**
     * 公共辅助项的许可分组
     */
    private static final String COMMON_ASSIST_GROUP = "PRO_GL_FSAB";
    public static final String  PREFIX_COMASSIST    = "comassist";

    /**
     * @param accountTableIdSet 会计科目表的ID
     * @param selectProperties  查询字段
     * @return 会计科目表id与表对象的map
     */
    public static Map<Long, DynamicObject> getAccountTableFromDB(Set<Long> accountTableIdSet, String selectProperties) {
        Map<Long, DynamicObject> accountTableIdToDyoMap = new HashMap<>(8);
        // A null or empty id set returns an empty map without querying.
        if (CollectionUtils.isNotEmpty(accountTableIdSet)) {
            DynamicObject[] accountTableDys = BusinessDataServiceHelper.load("bd_accounttable",
                    selectProperties, new QFilter[]{new QFilter("id", "in", accountTableIdSet)});
            for (DynamicObject accountTableDyo : accountTableDys) {
                accountTableIdToDyoMap.put(accountTableDyo.getLong("id"), accountTableDyo);
            }
        }
        return accountTableIdToDyoMap;
    }

    /**
     * 获取已经被账簿引用的会计科目表
     *
     * @param accountTableIdSet 会计科目表的ID
     * @return 被引用的会计科目表ID
     */
    public static Set<Long> getUsedAccountTableId(Set<Long> accountTableIdSet) {
        Set<Long> usedAccountTableIdSet = new HashSet<>(8);
        // The set removes duplicates when several books use the same table; null or empty input
        // returns an empty set.
        if (CollectionUtils.isNotEmpty(accountTableIdSet)) {
            DynamicObjectCollection accountBookDys = QueryServiceHelper.query("gl_accountbook",
                    "id, accounttable", new QFilter[]{new QFilter("accounttable", "in", accountTableIdSet)});
            for (DynamicObject accountBookDyo : accountBookDys) {
                usedAccountTableIdSet.add(accountBookDyo.getLong("accounttable"));
            }
        }
        return usedAccountTableIdSet;
    }

    /**
     * 判断是否有公共辅助项的许可，没有时再检查利润中心(PCA)模块许可与灰度许可
     *
     * @return kd.bos.license.api.LicenseCheckResult
     */
    public static LicenseCheckResult getHasLicense() {
        LicenseCheckResult ret = LicenseServiceHelper.checkPerformGroup(COMMON_ASSIST_GROUP);

        // The fallback order is the group license, then the PCA module license, then the gray
        // license for bd_profitcenter; the first one that has a license is returned.
        if (ret == null || !ret.getHasLicense()) {
            LicenseCheckResult pcaResult = LicenseServiceHelper.checkLicenseModulesAndValid("PCA");
            if (pcaResult != null && pcaResult.getHasLicense()) {
                return pcaResult;
            } else {
                LicenseCheckResult grayPcaResult = LicenseGrayServiceHelper.checkGrayLicense("bd_profitcenter");
                if (grayPcaResult != null && grayPcaResult.getHasLicense()) {
                    return grayPcaResult;
                }
            }
        }
        // When none of them has a license, this returns the group result, which may be null or may
        // carry no license.
        return ret;
    }

    /**
     * 通过科目辅组FormDy初始化公共辅助项vo对象
     *
     * @param dynamicObjectCollection 公共辅助项行
     * @return 公共辅助项vo对象
     */
    public static List<CommonAssist> createCommonAssist(DynamicObjectCollection dynamicObjectCollection) {
        //初始化公共辅助项信息
        List<CommonAssist> comAssistList = new ArrayList<>(8);
        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // Keys follow the row's position in the collection (comassist0, comassist1 and so on),
            // not its seq value; the prefix is the same text as PREFIX_COMASSIST.
            comAssistList.add(createCommonAssist(PREFIX_COMASSIST + i, dynamicObject));
            i += 1;
        }
        return comAssistList;
    }

    /**
     * 通过科目辅组行FormDy初始化公共辅助项vo对象
     *
     * @param key           公共辅助项标识
     * @param dynamicObject 公共辅助项行
     * @return 公共辅助项vo对象
     */
    public static CommonAssist createCommonAssist(String key, DynamicObject dynamicObject) {
        int seq = dynamicObject.getInt("seq");
        // 优先取关联的公共辅助项资料，否则取行上的字段
        String number;
        String name;
        String valueSourceType;
        // The containsProperty check avoids reading a property that the row's type does not have.
        if (dynamicObject.containsProperty("comassist") && dynamicObject.getDynamicObject("comassist") != null) {
            DynamicObject comAssistDyn = dynamicObject.getDynamicObject("comassist");
            number = comAssistDyn.getString("number");
            name = comAssistDyn.getString("name");
            valueSourceType = comAssistDyn.getString("valuetype");
        } else {
            number = dynamicObject.getString("comassistnumber");
            name = dynamicObject.getString("comassistname");
            valueSourceType = dynamicObject.getString("valuesourcetype");
        }
        // Read for every row, whatever the value type.
        long asistTypeId = dynamicObject.getLong("assistantvaluesource.id");
        // Value type "1" uses the row's valuesource id directly; any other type builds a key from
        // the assistant value source id, so id 100 gives "bos_assistantdata_detail-100".
        String valueSource = "1".equals(valueSourceType) ? dynamicObject.getString("valuesource.id")
                : "bos_assistantdata_detail-" + dynamicObject.getString("assistantvaluesource.id");
        boolean isBalance = dynamicObject.getBoolean("isbalance");
        boolean isRequire = dynamicObject.getBoolean("isrequire");
        boolean accheck = dynamicObject.getBoolean("accheck");
        return new CommonAssist(key, seq, number, name, valueSourceType, valueSource, asistTypeId, isBalance,
                isRequire, accheck);
    }
}
