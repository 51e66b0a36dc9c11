/*
 * Checks that reSetingSchJobStatus sets the status of one schedule and one job to "1", found by
 * their fixed ids, and leaves other schedules alone.
 */
package kd.fi.bd.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import host.Host;
import kd.bos.orm.impl.EntityStore;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IVoucherCountSchTaskService;
import org.junit.jupiter.api.Test;

class VoucherCountSchTaskServiceImplTest {
    @Test
    void resetsScheduleAndJobStatus() throws Exception {
        Host.boot();
        // fastjson accepts these single-quoted keys and values as JSON.
        Host.load(JSON.parseObject("{'entities': {"
                + "'sch_schedule': [{'id': '2W2X9/FOMM4L', 'number': 'gl_vouchercount_SKDP_S', 'status': '0'}, {'id': 'OTHER', 'number': 'x', 'status': '0'}],"
                + "'sch_job': [{'id': '2W2X32QFRJLA', 'number': 'gl_vouchercount_SKDJ_S', 'status': '2'}]}}"));
        BDGLServiceFactory.getService(IVoucherCountSchTaskService.class).reSetingSchJobStatus();
        // The schedule goes from "0" to "1" and the job from "2" to "1".
        assertEquals("1", EntityStore.find("sch_schedule", "2W2X9/FOMM4L").getString("status"));
        // A schedule with any other id keeps its status.
        assertEquals("0", EntityStore.find("sch_schedule", "OTHER").getString("status"));
        assertEquals("1", EntityStore.find("sch_job", "2W2X32QFRJLA").getString("status"));
    }
}
