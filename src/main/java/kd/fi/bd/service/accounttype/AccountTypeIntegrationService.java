/*
 * Contract for finding the parent id under which an account book type should be placed.
 */
package kd.fi.bd.service.accounttype;

/**
 * 对旧账簿类型配置的账簿类型集成到核算类型组织功能，数据的处理逻辑
 */
public interface AccountTypeIntegrationService {
    long getParentAccountTypeId(long accountTableId, String accountType, String number);
}
