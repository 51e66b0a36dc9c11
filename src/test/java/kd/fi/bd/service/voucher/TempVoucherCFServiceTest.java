/*
 * Checks how TempVoucherCFService keeps t_gl_tempvoucher_cf_index, one row per temp voucher and
 * cash flow item. reInit rebuilds that table from voucher entries, and updateOrInsert rewrites the
 * rows of the given vouchers. Results are read back as sorted text through index, and any sharding
 * a test sets is undone after it.
 */
package kd.fi.bd.service.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.fi.bd.util.xdb.FIXDBShardingHelper;

class TempVoucherCFServiceTest {

    // org 1 is on period 102 and org 3 has no current period; vouchers 1 and 5 carry main items, voucher 2 none
    private static final String DATA = "{\"entities\":{\"gl_accountbook\":["
            + "{\"id\":901,\"org\":1,\"curperiod\":102,\"isbizunit\":\"1\"},{\"id\":903,\"org\":3,\"curperiod\":0,\"isbizunit\":\"1\"}]},"
            + "\"tables\":{\"t_gl_voucher\":[{\"fid\":1,\"forgid\":1,\"fperiodid\":102},{\"fid\":2,\"forgid\":1,\"fperiodid\":102},"
            + "{\"fid\":5,\"forgid\":3,\"fperiodid\":102}],"
            + "\"t_gl_voucherentry\":[{\"fentryid\":11,\"fid\":1,\"fmaincfitemid\":1001,\"fsuppcfitemid\":1003},"
            + "{\"fentryid\":21,\"fid\":2,\"fmaincfitemid\":0,\"fsuppcfitemid\":0},{\"fentryid\":51,\"fid\":5,\"fmaincfitemid\":1004}],"
            + "\"t_gl_tempvoucher_index\":[{\"fid\":61,\"fvoucherid\":1,\"forgid\":1},{\"fid\":62,\"fvoucherid\":2,\"forgid\":1},"
            + "{\"fid\":65,\"fvoucherid\":5,\"forgid\":3}],"
            + "\"t_gl_tempvoucher_cf_index\":[{\"fid\":40,\"fvoucherid\":9,\"forgid\":1,\"fcashflowitemid\":1009}]}}";

    @AfterEach
    void unshard() {
        // Removes the sharding and the helper's cached sharding answers so a sharded run does not
        // affect the next test.
        XDBConfig.clearSharding();
        FIXDBShardingHelper.clearShardedCache();
    }

    private static String index() {
        // Each row becomes voucher/org/item, ordered by voucher and then item and joined by
        // spaces, so an empty table yields an empty string.
        return DB.query(DBRoute.of("fi"), "select fvoucherid, forgid, fcashflowitemid from t_gl_tempvoucher_cf_index"
                + " order by fvoucherid, fcashflowitemid", rs -> {
                    StringBuilder sb = new StringBuilder();
                    while (rs.next()) {
                        sb.append(rs.getLong(1)).append('/').append(rs.getLong(2)).append('/').append(rs.getLong(3)).append(' ');
                    }
                    return sb.toString().trim();
                });
    }

    private static void reInit(boolean sharded) throws Exception {
        Host.boot();
        if (sharded) {
            // Shards t_gl_voucher on fperiodid with a function that always answers 0; it is set
            // before the data are loaded.
            XDBConfig.setSharding("t_gl_voucher", "gl_voucher", "gl", values -> 0, "fperiodid");
        }
        Host.load(JSON.parseObject(DATA));
        // Clears cached sharding answers left from an earlier boot before reInit reads them.
        FIXDBShardingHelper.clearShardedCache();
        TempVoucherCFService.reInit();
    }

    @Test
    void reInitRebuildsTheIndexFromTempVouchers() throws Exception {
        reInit(false);
        // Voucher 1 gets its main item 1001 and supplementary item 1003, voucher 5 its main item
        // 1004, and voucher 2 nothing because both its items are 0; the old row for voucher 9 is
        // gone.
        assertEquals("1/1/1001 1/1/1003 5/3/1004", index());
        // sharded: only orgs whose book has a current period are rebuilt
        reInit(true);
        // Voucher 5 drops out because org 3's book has current period 0.
        assertEquals("1/1/1001 1/1/1003", index());
    }

    @Test
    void updateOrInsertMendsEveryVoucherWhenTheirRowsInterleave() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{\"tables\":{\"t_gl_tempvoucher_cf_index\":["
                + "{\"fid\":51,\"fvoucherid\":2,\"forgid\":1,\"fcashflowitemid\":1001},"
                + "{\"fid\":52,\"fvoucherid\":3,\"forgid\":2,\"fcashflowitemid\":1001},"
                + "{\"fid\":54,\"fvoucherid\":2,\"forgid\":1,\"fcashflowitemid\":1005},"
                + "{\"fid\":55,\"fvoucherid\":3,\"forgid\":2,\"fcashflowitemid\":1004}]}}"));
        // Maps each voucher to its org: voucher 2 to org 1, voucher 3 to org 2.
        Map<Long, Long> orgs = new HashMap<>();
        orgs.put(2L, 1L);
        orgs.put(3L, 2L);
        // Wanted items per voucher are one for voucher 2 and three for voucher 3; the existing
        // rows hold 1001 and 1005 for voucher 2, and 1001 and 1004 for voucher 3.
        Map<Long, Set<Long>> items = new HashMap<>();
        items.put(2L, new LinkedHashSet<>(Arrays.asList(1003L)));
        items.put(3L, new LinkedHashSet<>(Arrays.asList(1004L, 1002L, 1008L)));
        TempVoucherCFService.updateOrInsert(new HashSet<>(Arrays.asList(2L, 3L)), orgs, items);
        // voucher 2's rows 51 and 54 are split by voucher 3's: one is rewritten, the other deleted;
        // voucher 3 reuses row 52 and gets one new row, saved through the entity gl_tempvoucher_cf_index
        assertEquals("2/1/1003 3/2/1002 3/2/1004 3/2/1008", index());
    }
}
