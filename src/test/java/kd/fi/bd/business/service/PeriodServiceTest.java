/*
 * Checks IPeriodService lookups over four periods of type 10. These are December 2024, an
 * adjusting period on 2024-12-31 that overlaps it, January 2025 and February 2025. The lookups
 * cover finding a period by date with and without a flag, the first period of a year, the latest
 * period and a single load.
 */
package kd.fi.bd.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;

import com.alibaba.fastjson.JSON;

import kd.fi.bd.business.BDGLServiceFactory;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.fi.bd.interfaces.service.IPeriodService;

class PeriodServiceTest {

    /**
     * Each period runs from 00:00:00 on its first day to 23:59:59 on its last day.
     */
    private static String period(long id, int year, String begin, String end, boolean adjust) {
        return "{\"id\":" + id + ",\"periodtype\":10,\"periodyear\":" + year + ",\"begindate\":\"" + begin
                + " 00:00:00\",\"enddate\":\"" + end + " 23:59:59\",\"isadjustperiod\":" + adjust + "}";
    }

    @Test
    void periodLookups() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1},\"entities\":{\"bd_period\":["
                + period(202412, 2024, "2024-12-01", "2024-12-31", false) + ","
                + period(202413, 2024, "2024-12-31", "2024-12-31", true) + ","
                + period(202501, 2025, "2025-01-01", "2025-01-31", false) + ","
                + period(202502, 2025, "2025-02-01", "2025-02-28", false) + "]}}"));
        IPeriodService service = BDGLServiceFactory.getService(IPeriodService.class);
        // a time late on the last day still falls in the period ending that day
        java.util.Date lastDay = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-12-31 18:30");

        // 18:30 on 2024-12-31 lies in both 202412 and the adjusting 202413, and this call picks
        // 202413.
        assertEquals(202413L, service.findPeriodByDate(lastDay, 10L).getId());
        // With the extra argument false, the same date gives the ordinary period 202412.
        assertEquals(202412L, service.findPeriodByDate(lastDay, 10L, false).getId());
        // No period of type 20 exists, so the lookup returns null.
        assertNull(service.findPeriodByDate(lastDay, 20L));
        assertEquals(202501L, service.findFirstPeriodByYear(2025, 10L).getId());
        // 202502 ends last of the type-10 periods.
        assertEquals(202502L, service.findMaxPeriod(10L).getId());
        assertEquals(2025, service.loadSingle(202502L).getPeriodYear());
    }
}
