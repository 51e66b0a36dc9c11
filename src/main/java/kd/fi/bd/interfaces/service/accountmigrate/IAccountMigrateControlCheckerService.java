package kd.fi.bd.interfaces.service.accountmigrate;

import java.util.Map;

import kd.fi.bd.accountmigrate.TaskContext;

/**
 * 科目启用、禁用状态监听器
 *
 */
public interface IAccountMigrateControlCheckerService {
    /**
     * 获取不可用科目
     */
    Map<String, String> apply(TaskContext taskContext);
}
