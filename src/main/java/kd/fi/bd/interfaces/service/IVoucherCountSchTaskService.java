package kd.fi.bd.interfaces.service;

/**
 * 重置凭证生成检索表记录数的定时任务
 */
public interface IVoucherCountSchTaskService {

    /**
     * 重置定时任务的完成状态，以便于后续继续执行相同的任务
     */
    void reSetingSchJobStatus();
}
