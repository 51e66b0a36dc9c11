/*
 * Runs a fixed list of account-control checkers against one migration task and merges what they
 * find into one map from tip type to JSON message parameters. Each checker reads the same
 * TaskContext on its own. Results are merged in list order, so a later checker's entry replaces an
 * earlier one under the same key.
 */
package kd.fi.bd.business.service.account.migrate.checkutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.accountmigrate.TaskContext;
import kd.fi.bd.business.service.account.migrate.validate.MigrateAccountCompletenessChecker;
import kd.fi.bd.business.service.account.migrate.validate.ParentAccountControlChecker;
import kd.fi.bd.business.service.account.migrate.validate.SuperOrgAccountControlChecker;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateControlCheckerService;

/**
 * 账控检查工具类
 *
 */
public class ControllerCheckUtil {

    /**
     * Filled once in the static block, in the order completeness, parent account, superior org.
     * That order decides which checker's parameters are kept when two checkers report the same tip
     * type.
     */
    private static List<IAccountMigrateControlCheckerService> CONTROLLER_CHECKERS = new ArrayList<>(4);

    static {
        // 检查账控的完整性
        CONTROLLER_CHECKERS.add(new MigrateAccountCompletenessChecker());
        // 检查账控和父级科目的一致性
        CONTROLLER_CHECKERS.add(new ParentAccountControlChecker());
        // 检查账控和上级核算组织的一致性及差异性
        CONTROLLER_CHECKERS.add(new SuperOrgAccountControlChecker());
    }

    /**
     * 迁移组织平台内账控和完整性检查接口
     *
     * @param taskContext 当前迁移账号上下文信息封装对象
     * @return 返回检查结果，键为账控提示类型，值为提示参数的JSON串
     */

    public static Map<String, String> controllerCheck(TaskContext taskContext) {

        Map<String, String> errTypeToParams = new HashMap<>(8);
        for (IAccountMigrateControlCheckerService checker : CONTROLLER_CHECKERS) {
            // 依次执行各检查器并汇总结果
            Map<String, String> result = checker.apply(taskContext);
            // Null or empty results are skipped. putAll lets a later checker overwrite an earlier
            // entry with the same tip type.
            if (!CollectionUtils.isEmpty(result)) {
                errTypeToParams.putAll(result);
            }
        }
        return errTypeToParams;

    }
}
