/*
 * Checks whether a common dimension id is referenced, searching account books first and then
 * account tables through the dimension id in their entry rows. The first referencing record found
 * produces a localized message that names the dimension number and that record's number. If
 * nothing references the id, the result is empty.
 */
package kd.fi.bd.util;

import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 公共维度引用校验
 *
 */
public class ComAssistRefChecker {

    /**
     * 公共维度引用校验
     * 1. 检查公共维度是否被引用
     *
     * @param comAsstNumber 公共维度编码
     * @param comAssistId 公共维度ID
     * @return 错误提示，如果校验通过则返回Optional.empty()
     */
    public static Optional<String> checkComAssistRef(String comAsstNumber, long comAssistId) {
        QFilter filter = new QFilter("comasstentryentity.commonassist", "=", comAssistId);
        // queryOne fetches a single matching book, so the message names only one book even when
        // several reference the dimension.
        DynamicObject accountBook = QueryServiceHelper.queryOne("gl_accountbook", "comasstentryentity.commonassist,number", filter.toArray());
        if (Objects.nonNull(accountBook)) {
            // 公共维度“%1$s”已被账簿“%2$s”引用。
            String errMsg = ResManager.loadKDString("公共维度“%1$s”已被账簿“%2$s”引用。", "ComAssistRefChecker_1", "fi-bd-common", new Object[]{comAsstNumber, accountBook.getString("number")});
            return Optional.of(errMsg);
        }
        // Account tables are searched only when no book references the id, so at most one message
        // is returned.
        QFilter tableFilter = new QFilter("comassistentry.comassist", "=", comAssistId);
        DynamicObject actTable = QueryServiceHelper.queryOne("bd_accounttable", "comassistentry.comassist,number", tableFilter.toArray());
        if (Objects.nonNull(actTable)) {
            // 公共维度“%1$s”已被科目表“%2$s”引用。
            String errMsg = ResManager.loadKDString("公共维度“%1$s”已被科目表“%2$s”引用。", "ComAssistRefChecker_2", "fi-bd-common", new Object[]{comAsstNumber, actTable.getString("number")});
            return Optional.of(errMsg);
        }
        return Optional.empty();
    }

}
