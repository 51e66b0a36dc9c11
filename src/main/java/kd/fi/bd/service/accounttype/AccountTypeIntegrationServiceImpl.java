/*
 * Places account book types of one accounting system and type under a shared preset root once a
 * second top-level record appears. getParentAccountTypeId first checks for another level-1 record
 * with a different number, and returns 0 if there is none. Otherwise it looks up the root, whose
 * number is the type code plus PRESET. When the root is missing, it builds and saves it, reads
 * back its id, and then pushes every existing record of that system and type one level down
 * beneath it. The rewrite needs the new root's id, so these steps must run in this order.
 */
package kd.fi.bd.service.accounttype;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.consts.AccountTypeEnum;

public class AccountTypeIntegrationServiceImpl implements AccountTypeIntegrationService {
    /**
     * Suffix added to the type code to form the preset root's number and long number; type "0"
     * gives a root numbered "0PRESET".
     */
    private static final String NUMBER_SUFFIX = "PRESET";

    @Override
    public long getParentAccountTypeId(long accountTableId, String accountType, String number) {
        // A shared root is needed only when another top-level record of the same system and type
        // exists whose number differs from the one being handled.
        if (isAccountTypeRepeat(accountTableId, accountType, number)) {
            return getVirtualRootId(accountTableId, accountType);
        }
        // Zero tells the caller there is no parent, so the record stays at the top level.
        return 0;
    }

    /**
     * 判断指定类型+会计核算体系下是否存在现有账簿类型
     * @param accountTableId 核算体系ID
     * @param accountType 账簿类型编码
     * @param number 当前操作的账簿类型编码
     * @return true 该核算体系下此类型是否存在多个，false-只存在当前一个
     */
    private boolean isAccountTypeRepeat(long accountTableId, String accountType, String number){
        // Excluding the current number means the record being saved never counts against itself,
        // so the first record of a type yields false.
        return QueryServiceHelper.exists("bd_accounttype",
                new QFilter[]{new QFilter("accounttableid", "=", accountTableId),
                        new QFilter("accounttype", "=", accountType),
                        new QFilter("level", "=", 1),
                        new QFilter("number", "!=", number)});
    }

    /**
     * 获取根账簿类型的ID
     * @param accountTableId 会计核算体系
     * @param accountType 账簿类型
     */
    private long getVirtualRootId(long accountTableId, String accountType){
        long rootId = queryVirtualRootId(accountTableId, accountType);
        // Zero from the query means no root exists yet, which triggers creation.
        if (rootId == 0){
            rootId = buildAndGetVirtualRootId(accountTableId, accountType);
        }
        return rootId;
    }

    private long buildAndGetVirtualRootId(long accountTableId, String accountType){
        // 构造预置的虚拟账簿类型
        DynamicObject virtualRoot = buildVirtualRoot(accountTableId, accountType);
        SaveServiceHelper.save(new DynamicObject[]{virtualRoot});
        // The id is read back by querying the stored row rather than taken from the built object.
        long rootId = queryVirtualRootId(accountTableId, accountType);
        // 更新历史分配数据
        updateHistoryData(accountTableId, accountType, rootId);
        return rootId;
    }

    /**
     * 构建预置的账簿类型对象
     * @param accountTableId 会计核算体系ID
     * @param accountTypeNum 账簿类型编码
     */
    private DynamicObject buildVirtualRoot(long accountTableId, String accountTypeNum){
        DynamicObject accountType = BusinessDataServiceHelper.newDynamicObject("bd_accounttype");
        accountType.set("number", accountTypeNum + NUMBER_SUFFIX);
        accountType.set("enable", "1");
        accountType.set("level", 1);
        accountType.set("longnumber", accountTypeNum + NUMBER_SUFFIX);
        accountType.set("isleaf", "0");
        accountType.set("accounttype", accountTypeNum);
        accountType.set("accounttableid", accountTableId);
        accountType.set("status", "C");
        String classify = "0";
        //根据预置的账簿类型编码，设置上层类别的值
        if ("0".equals(accountTypeNum)) {
            classify = "1";
        } else if ("1".equals(accountTypeNum)) {
            classify = "3";
        }
        accountType.set("classify", classify);
        accountType.set("fullname", AccountTypeEnum.getName(accountTypeNum));
        accountType.set("name", AccountTypeEnum.getName(accountTypeNum));
        return accountType;
    }

    /**
     * 更新历史分配数据
     */
    private void updateHistoryData(long accountTableId, String accountTypeNum, long parentId){
        DynamicObject[] accountTypes = BusinessDataServiceHelper.load("bd_accounttype",
                "id, parent, level, longnumber, fullname, masterid",
                new QFilter[]{new QFilter("accounttableid", "=", accountTableId),
                        new QFilter("accounttype", "=", accountTypeNum)});
        for(DynamicObject accountType : accountTypes){
            // The new root only gets its masterid set to its own id; it is not moved or renamed.
            if (accountType.getLong("id") == parentId) {
                accountType.set("masterid", parentId);
            } else {
                // Former top-level records are hung under the root; deeper records keep their
                // parent but still shift down one level.
                if (accountType.getInt("level") == 1) {
                    accountType.set("parent", parentId);
                }
                accountType.set("level", accountType.getInt("level") + 1);
                // Example with type "0": a level-1 record with long number "A01" becomes level 2
                // with long number "0PRESET.A01", and its full name gains the type name and a dot
                // as a prefix.
                accountType.set("longnumber", accountTypeNum + NUMBER_SUFFIX + "." + accountType.getString("longnumber"));
                accountType.set("fullname", AccountTypeEnum.getName(accountTypeNum) + "." + accountType.getString("fullname"));
            }

        }
        // All loaded rows, the root included, are saved in one call.
        SaveServiceHelper.save(accountTypes);
    }

    /**
     * 查询虚拟的根账簿类型对象ID
     */
    private long queryVirtualRootId(long accountTableId, String accountType){
        // At most one row is fetched, and it must be at level 1 with the exact number formed by
        // the type code plus the suffix.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_accounttype", "id",
                new QFilter[]{new QFilter("accounttableid", "=", accountTableId),
                        new QFilter("accounttype", "=", accountType),
                        new QFilter("level", "=", 1),
                        new QFilter("number", "=", accountType + NUMBER_SUFFIX)}, null, 1)) {
            if (!dataSet.hasNext()){
                // An empty result returns 0, the same value getVirtualRootId checks for.
                return 0;
            }
            return dataSet.next().getLong("id");
        }
    }
}
