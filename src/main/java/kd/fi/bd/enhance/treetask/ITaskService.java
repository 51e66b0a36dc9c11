/*
 * Defines how the tree executor turns task contexts into results: an optional pre-check whose
 * present result skips execution, a batch run that by default calls execute once per context in
 * input order, and builders for the results of failed or skipped tasks.
 */
package kd.fi.bd.enhance.treetask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.orm.util.CollectionUtils;

public interface ITaskService<V extends ITaskResult, C extends ITaskContext> {


    V buildExceptionResult(C taskContext, Exception exception);

    V buildFastFailResult(C taskContext);

    Optional<V> validateBeforeExecution(C taskContext);

    // 单个任务的执行逻辑 (供批量执行的默认实现调用)
    V execute(C taskContext);

    // 批量调度执行方法，子类按需覆写 (实现方法必须保证结果集合与输入集合等长)
    default List<V> batchExecute(List<C> taskContexts) {
        if (CollectionUtils.isEmpty(taskContexts)) {
            // Null or empty input returns an immutable empty list, so callers must not add to it.
            return Collections.EMPTY_LIST;
        }
        List<V> results = new ArrayList<>(8);
        for (C c : taskContexts) {
            results.add(execute(c));
        }
        return results;
    }

    default String showStatisticInfo(){
        return "";
    }
}
