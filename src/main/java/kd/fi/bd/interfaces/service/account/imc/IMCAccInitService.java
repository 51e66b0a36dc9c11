/*
 * Declares an initialisation step whose default submitInitTask hands init to ThreadService, so the
 * submitting caller returns before init finishes.
 */
package kd.fi.bd.interfaces.service.account.imc;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;

public interface IMCAccInitService {

    /**
     * 初始化
     * */
    void init();

    /**
     * 异步提交初始化任务
     * */
    default void submitInitTask() {
        ThreadService.execute(() -> init(), TaskType.FIBD_IMC_DATA_REBUILD_TASK, RequestContext.getOrCreate());
    }

}
