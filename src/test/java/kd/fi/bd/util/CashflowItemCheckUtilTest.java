/*
 * Checks whether cash flow item master 1001 counts as in use on org 1 at a given date, and which
 * item ids have cash flow log rows. The fixture has two periods, January (101) and February (102),
 * an org tree with org 2 under org 1, and a book whose cash flow starts in February. It also holds
 * an initial cash flow row for version 1002 and one log row per version.
 */
package kd.fi.bd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;

class CashflowItemCheckUtilTest {

    @Test
    void itemIsInUseOnlyWhereLaterPeriodsHaveBusiness() throws Exception {
        // Host.boot clears the H2 tables, the entity store, caches, the sharding config and the
        // request context, so rows from an earlier test cannot leak into this fixture.
        Host.boot();
        // item CF01 of org 1: version 1001 until February, 1002 from then on; org 2 is under org 1
        Host.load(JSON.parseObject("{\"entities\":{"
                + "\"bd_period\":[{\"id\":101,\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"},"
                + "{\"id\":102,\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"}],"
                + "\"bos_org_structure\":[{\"id\":1,\"org\":1,\"parent\":0,\"view\":10},{\"id\":2,\"org\":2,\"parent\":1,\"view\":10}],"
                + "\"gl_accountbook\":[{\"id\":901,\"org\":1,\"cashinitperiod\":102}],"
                + "\"gl_cashflowitem\":[{\"id\":1001,\"masterid\":1001,\"createorg\":1,\"ctrlstrategy\":\"1\"},"
                + "{\"id\":1002,\"masterid\":1001,\"createorg\":1,\"ctrlstrategy\":\"1\"}]},"
                + "\"tables\":{\"t_bd_accountbooks\":[{\"fid\":901,\"forgid\":1,\"fbookstypeid\":1,\"fstartperiodid\":102}],"
                + "\"t_gl_initcashflow\":[{\"fid\":1,\"forgid\":1,\"fbooktypeid\":1,\"fcfitemid\":1002,\"ftabdelete\":\"0\"}],"
                + "\"t_gl_cashflow_log\":[{\"fid\":1,\"forgid\":1,\"fperiodid\":101,\"fcfitemid\":1001,\"fcalculated\":\"0\"},"
                + "{\"fid\":2,\"forgid\":1,\"fperiodid\":102,\"fcfitemid\":1002,\"fcalculated\":\"1\"}]}}"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

        // the initial cash flow of version 1002 sits on a book starting in February
        assertTrue(CashflowItemCheckUtil.existsBizOnOrg(1001L, 1L, day.parse("2024-02-10")));
        // March 1 lies past both loaded periods (February ends on the 29th), and here no business
        // is expected, so the answer depends on the date and not only on the item.
        assertFalse(CashflowItemCheckUtil.existsBizOnOrg(1001L, 1L, day.parse("2024-03-01")));
        // Only 1001 is expected back, though the log holds a row for each version; the two rows
        // differ in period (101 against 102) and in fcalculated ("0" against "1").
        assertEquals(Arrays.asList(1001L), CashflowItemCheckUtil.getExistCashflowLog(Arrays.asList(1001L, 1002L)));
    }
}
