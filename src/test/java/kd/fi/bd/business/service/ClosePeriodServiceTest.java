/*
 * Checks the close-period service in both directions. triggerClose publishes one JSON message on
 * the financial close queue, and queryCloseResult answers from the close check records of one
 * company, app, booking type and period. The fixture has two records for the same key, a
 * successful one and a later failed one by user 78, plus the close state row 900 for that key.
 */
package kd.fi.bd.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.mq.MQFactory;

class ClosePeriodServiceTest {

    private static final String DATA = "{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":77},"
            + "\"entities\":{\"bd_closecheckitem\":["
            + "{\"id\":1,\"company\":100,\"bizapp\":\"app1\",\"period\":5,\"booktypeid\":\"bt1\",\"optype\":\"1\","
            + "\"accountbooks\":\"500\",\"closeresult\":\"2\",\"closeuser\":77,\"starttime\":\"2024-01-31 10:00:00\"},"
            + "{\"id\":2,\"company\":100,\"bizapp\":\"app1\",\"period\":5,\"booktypeid\":\"bt1\",\"optype\":\"1\","
            + "\"accountbooks\":\"500\",\"closeresult\":\"3\",\"closeuser\":78,\"starttime\":\"2024-02-01 09:00:00\","
            + "\"errorinfo\":\"voucher not posted\"}],"
            + "\"gl_closestate\":[{\"id\":900,\"company\":100,\"period\":5,\"optype\":\"1\",\"accountbooks\":\"500\"}]}}";

    @Test
    void triggerPublishesAndQueryAnswersLatestRecord() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(DATA));
        IClosePeriodService service = new ClosePeriodServiceImpl();

        // This call supplies the company, booking type, app and period; the test checks that org,
        // bookType and curPeriodId reach the message.
        service.triggerClose(100L, "bt1", "gl", 5L);
        // MQFactory.published returns what was sent to the named queue, one String per message.
        List<Object> sent = MQFactory.published("fi.bd.financialclose_queue");
        assertEquals(1, sent.size());
        JSONObject info = JSON.parseObject((String) sent.get(0));
        assertEquals(100L, info.getLongValue("org"));
        assertEquals("bt1", info.getString("bookType"));
        assertEquals(5L, info.getLongValue("curPeriodId"));

        // The query names app1, org 100, booking type bt1 and period 5, which both check records
        // match.
        JSONObject result = JSON.parseObject(service.queryCloseResult(
                "{\"bizAppId\":\"app1\",\"orgId\":\"100\",\"subBizAppCode\":\"bt1\",\"periodId\":\"5\"}"));
        // The answer follows record 2, which started later: result "3" shows as "E", together with
        // its error text and user 78.
        assertEquals("E", result.getString("executeStatus"));
        assertEquals("voucher not posted", result.getString("errMsg"));
        assertEquals(78L, result.getLongValue("executor"));
        // The detail form parameter refers to the close state row 900 of the same company and
        // period.
        assertTrue(result.getString("detailFormShowParam").contains("900"));
    }
}
