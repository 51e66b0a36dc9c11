/*
 * Holds the string constants shared by the account migration code. These are the entity keys for
 * the migration and dimension-change records, the field names, and the comma-separated field lists
 * used to load accounts and their entries for checks. They also include a set of properties left
 * out of syncing, and a separate group of camel-case names such as srcAccId, errorMessage and
 * isSuccess.
 */
package kd.fi.bd.accountmigrate.consts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Every member is a public static final string or set. Some field lists have a space after a
 * comma, as in "iscash, isbank", so any code that splits them on commas must trim each item.
 */
public class AccountMigrate {
    /**帐户迁移*/
    public static final String BD_ACCOUNT_MIGRATE = "bd_account_migrate";
    /**核算维度变更*/
    public static final String BD_ASSTACCOUNT_CHANGE = "bd_asstaccount_change";
    /**源科目*/
    public static final String SRC_ACCOUNT_ID = "srcaccount";
    /**同步状态*/
    public static final String SYN_STATUS = "synstatus";
    /**变更后*/
    public static final String AFTER_ASSISTINFO = "afterassistinfo";
    /**变更前*/
    public static final String BEFORE_ASSISTINFO = "beforeassistinfo";
    /**来源系统*/
    public static final String SRC_SYSTEM = "srcsystem";
    /**迁移状态*/
    public static final String MIGRATE_STATUS = "migratestatus";
    /**迁移结果*/
    public static final String MIGRATE_RESULT = "migrateresult";
    /**迁移校验字段*/
    public static final String MIGRATE_CHECK_FIELDS = "id,number,createorg,isjournal,ischangecurrency,acnotice,accrualdirection,isallowca,acctcurrency,orgcontrollevel,iscash, isbank,iscashequivalent,ismanual, isqty,longnumber,level,srcaccount,name,accounttable, dc";
    /**迁移校验分录字段*/
    public static final String MIGRATE_CHECK_ENTRY_FIELDS = "id,srcaccount,currencyentry, currencyentry.currency,checkitementry, checkitementry.asstactitem, checkitementry.enaccheck,acctcurrency,checkitementry.isrequire, checkitementry.isdetail, checkitementry.asstactitem.flexfield, checkitementry.asstactitem.name";
    /**科目核算维度变动记录字段*/
    public static final String ACCOUNT_ASSIST_CHANGE_FIELDS = "srcaccount, startdate, beforeassistinfo, afterassistinfo";
    /**不同步字段*/
    public static final Set < String > DIFFERENCE_PROPERTIES = new HashSet<>(Arrays.asList("srcaccount",
            "synstatus", "srcsystem", "migratestatus","migrateresult","nocurrencyradio","descurrencyradio","allcurrencyradio","id"));
    /**科目id*/
    public static final String SRC_ACC_ID = "srcAccId";
    /**科目编码*/
    public static final String ACC_NUMBER = "accNumber";
    /**组织id*/
    public static final String ORG_ID = "orgId";
    /**组织名字*/
    public static final String ORG_NAME = "orgName";
    /**错误信息*/
    public static final String ERROR_MESSAGE = "errorMessage";
    /**是否成功*/
    public static final String IS_SUCCESS = "isSuccess";
    /**返回结果*/
    public static final String RESULT = "result";
    /**科目表ID*/
    public static final String ACCOUNTTABLE_ID = "accountTableId";
    /**
     * The class has no instance fields, so an instance carries nothing beyond the static
     * constants.
     */
    public AccountMigrate() {
    }
}
