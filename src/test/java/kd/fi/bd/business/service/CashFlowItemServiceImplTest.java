/*
 * Checks how ICashFlowItemService picks the cash-flow item versions an org may use in a period,
 * and how replaceDBItem moves voucher references from one version to another. The fixture holds
 * two versions of CF01 that split at 2024-02-01, an item assigned to org 1, an item with strategy
 * "5" created by org 9, and an item private to org 2. Vouchers in January and February point at
 * version 1001.
 */
package kd.fi.bd.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.fi.bd.business.BDGLServiceFactory;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.interfaces.service.ICashFlowItemService;

class CashFlowItemServiceImplTest {

    /**
     * Builds one gl_cashflowitem row of type "0". Versions of one item share master and number and
     * differ in their date range.
     */
    private static String item(long id, long master, String number, long org, String strategy, String start, String end) {
        return "{\"id\":" + id + ",\"masterid\":" + master + ",\"number\":\"" + number + "\",\"type\":\"0\",\"createorg\":" + org
                + ",\"ctrlstrategy\":\"" + strategy + "\",\"startdate\":\"" + start + "\",\"enddate\":\"" + end + "\"}";
    }

    @Test
    void versionsOfAPeriodThatAnOrgMayUse() throws Exception {
        Host.boot();
        // Period 101 is January 2024 and period 102 is February. Version 1001 ends on 2024-02-01
        // and version 1002 starts that day.
        Host.load(JSON.parseObject("{\"entities\":{"
                + "\"bd_period\":[{\"id\":101,\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"},"
                + "{\"id\":102,\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"}],"
                + "\"gl_cashflowitem\":[" + item(1001, 1001, "CF01", 1, "1", "1900-01-01", "2024-02-01") + ","
                + item(1002, 1001, "CF01", 1, "1", "2024-02-01", "2999-12-31") + ","
                + item(1003, 1003, "CF02", 2, "1", "1900-01-01", "2999-12-31") + ","
                + item(1004, 1004, "CF03", 9, "5", "1900-01-01", "2999-12-31") + ","
                + item(1005, 1005, "CF04", 2, "1", "1900-01-01", "2999-12-31") + "]},"
                + "\"tables\":{\"t_gl_cashflowitem_u\":[{\"fdataid\":1003,\"fuseorgid\":1}],"
                + "\"t_gl_voucher\":[{\"fid\":1,\"fperiodid\":101},{\"fid\":2,\"fperiodid\":102}],"
                + "\"t_gl_voucherentry\":[{\"fentryid\":11,\"fid\":1,\"fmaincfitemid\":1001},"
                + "{\"fentryid\":21,\"fid\":2,\"fmaincfitemid\":1001,\"fsuppcfitemid\":1001}],"
                + "\"t_gl_tempvoucher_cf_index\":[{\"fid\":51,\"fvoucherid\":2,\"fcashflowitemid\":1001}]}}"));
        ICashFlowItemService service = BDGLServiceFactory.getService(ICashFlowItemService.class);

        // org 1 uses its own CF01, CF02 assigned to it and the shared CF03, not org 2's CF04
        assertEquals("1001,1003,1004", service.loadVersionByOrg(1L, 101L, null).stream()
                .map(x -> String.valueOf(x.getId())).collect(Collectors.joining(",")));
        // In February the lookup by number CF01 resolves to version 1002.
        assertEquals(1002L, service.loadSingleForVersion("CF01", 1L, 102L).get().getId());
        // The map is keyed by the id asked for, 1001, and holds the version valid in period 102.
        assertEquals(1002L, service.loadForVersion(new Long[]{1001L}, 1L, 102L).get(1001L).getId());
        // CF04 is created by org 2 and has no use row for org 1, so the lookup is empty.
        assertEquals(false, service.loadSingleForVersion("CF04", 1L, 102L).isPresent());

        // from February on, the data of version 1001 moves to 1002; January's voucher keeps it
        assertEquals(2, service.replaceDBItem(1001L, 1002L, 102L));
        // The three union branches read the main item, the supplementary item where one is set,
        // and the temporary index. Entry 11 of the January voucher keeps 1001, and the three
        // February references become 1002.
        assertEquals(Arrays.asList(1001L, 1002L, 1002L, 1002L), DB.query(DBRoute.of("fi"),
                "select fmaincfitemid from t_gl_voucherentry union all select fsuppcfitemid from t_gl_voucherentry where fsuppcfitemid > 0"
                        + " union all select fcashflowitemid from t_gl_tempvoucher_cf_index order by 1", rs -> {
                    java.util.List<Long> ids = new java.util.ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                }));
    }
}
