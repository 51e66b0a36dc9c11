/*
 * Tests FIXDBShardingHelper on gl_voucher before and after sharding is configured for it. Without
 * sharding, the callback gets a null context and the query SQL is returned unchanged. With
 * sharding, filters become column hints, table names gain a slice suffix, and query values are
 * grouped per slice.
 */
package kd.fi.bd.util.xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.xdb.XDBConfig;
import kd.fi.bd.util.filter.QFilterBuilder;

class FIXDBShardingHelperTest {

    private static final String SQL = "select v.fid from T_GL_VOUCHER v inner join t_gl_voucherentry e on e.fid = v.fid";

    /**
     * Renders what the sharding callback receives as one string: "none" for a null context,
     * otherwise the table followed by its hints.
     */
    private static String hintOf(QFilterBuilder filters) {
        return FIXDBShardingHelper.doSharingTableOperation("gl_voucher", filters,
                (ctx, hints) -> ctx == null ? "none" : ctx.getTable() + " " + hints);
    }

    @Test
    void shardedTablesGetHintsAndSliceNames() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{\"entities\":{\"gl_voucher\":[{\"id\":9001,\"org\":1,\"period\":202401}]}}"));
        EntityMetadataCache.getDataEntityType("gl_voucher").setAlias("t_gl_voucher");
        // Cleared here, after the alias is set, and again in finally, so each assertion works from
        // the sharding state of the moment.
        FIXDBShardingHelper.clearShardedCache();
        QFilterBuilder filters = QFilterBuilder.create("org", "=", 1L).add("period", "in", Arrays.asList(202401L));

        assertEquals("none", hintOf(filters));
        assertEquals(SQL, FIXDBShardingHelper.updateGLQuerySQL(1L, 202401L, SQL));

        // The slice function gives org*100 + period%100, or null when either value is missing; org
        // 1 with period 202401 gives 100 + 1 = 101, the $101 suffix below, and org 2 gives 201.
        XDBConfig.setSharding("t_gl_voucher", "gl_voucher", "gl",
                v -> v.get("org") == null || v.get("period") == null ? null
                        : (int) (((Long) v.get("org")) * 100 + ((Long) v.get("period")) % 100), "org", "period");
        try {
            assertEquals("t_gl_voucher [forg in [1], fperiod in [202401]]", hintOf(filters));
            // With an id filter present, the hint is expected to use fid alone, leaving out the
            // org condition.
            assertEquals("t_gl_voucher [fid in [9001]]", hintOf(QFilterBuilder.create("id", "=", 9001L).add("org", "=", 1L)));
            assertEquals("select v.fid from t_gl_voucher$101 v inner join t_gl_voucherentry$101 e on e.fid = v.fid",
                    FIXDBShardingHelper.updateGLQuerySQL(1L, 202401L, SQL));

            Map<String, Set<Object>> values = new LinkedHashMap<>();
            values.put("org", new LinkedHashSet<Object>(Arrays.asList(1L, 2L)));
            values.put("period", new LinkedHashSet<Object>(Arrays.asList(202401L)));
            assertEquals("{t_gl_voucher$101={org=[1], period=[202401]}, t_gl_voucher$201={org=[2], period=[202401]}}",
                    FIXDBShardingHelper.calcShardingQueryParamGroups("gl_voucher", values).toString());
        } finally {
            XDBConfig.clearSharding();
            FIXDBShardingHelper.clearShardedCache();
        }
    }
}
