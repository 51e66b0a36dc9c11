/*
 * Resets two scheduler records in a fresh transaction. A sch_schedule row and a sch_job row, each
 * picked by a fixed number and id, get status "1" when they hold any other status. Running this
 * again once both already have "1" finds nothing and saves nothing.
 */
package kd.fi.bd.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.interfaces.service.IVoucherCountSchTaskService;

/**
 * 自定义接口实现，重置定时任务状态
 */
public class VoucherCountSchTaskServiceImpl implements IVoucherCountSchTaskService {

    private static final Log LOGGER = LogFactory.getLog(VoucherCountSchTaskServiceImpl.class);

    @Override
    public void reSetingSchJobStatus() {
        // requiresNew keeps this work apart from any caller transaction; an exception in either
        // step is logged and only marks this transaction for rollback, so a saved schedule change
        // is undone if the job step fails, and the caller sees no exception.
        try (TXHandle txHandle = TX.requiresNew("reSetingSchJobStatus")) {
            try{
                QFilter filterSch = new QFilter("number", "=", "gl_vouchercount_SKDP_S");
                filterSch.and(new QFilter("id", "=", "2W2X9/FOMM4L"));
                filterSch.and(new QFilter("status", "!=", "1"));
                DynamicObject schedule = BusinessDataServiceHelper.loadSingleFromCache("sch_schedule",filterSch.toArray());
                if (schedule != null) {
                    schedule.set("status", "1");
                    SaveServiceHelper.save(new DynamicObject[]{schedule});
                }
                QFilter filterJob = new QFilter("number", "=", "gl_vouchercount_SKDJ_S");
                filterJob.and(new QFilter("id", "=", "2W2X32QFRJLA"));
                filterJob.and(new QFilter("status", "!=", "1"));
                DynamicObject job = BusinessDataServiceHelper.loadSingleFromCache("sch_job",filterJob.toArray());
                if (job != null) {
                    job.set("status", "1");
                    SaveServiceHelper.save(new DynamicObject[]{job});
                }
            }catch (Exception e){
                LOGGER.error("reSetingSchJobStatus error: " + e.getMessage(), e);
                txHandle.markRollback();
            }
        }
    }
}
