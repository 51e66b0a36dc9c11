package kd.fi.bd.service.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.orm.query.QFilter;

class VoucherQueryUtilsTest {

    private static String voucher(long id, long org, long period, String date, String status, long account, String desc) {
        return "{\"id\":" + id + ",\"org\":{\"_entity\":\"bos_org\",\"id\":" + org + "},"
                + "\"booktype\":{\"_entity\":\"bd_accountbookstype\",\"id\":11},"
                + "\"period\":{\"_entity\":\"bd_period\",\"id\":" + period + "},\"bookeddate\":\"" + date + "\","
                + "\"billno\":\"V" + id + "\",\"billstatus\":\"" + status + "\",\"vdescription\":\"" + desc + "\","
                + "\"entries\":[{\"id\":" + id + "1,\"eorg\":" + org + ",\"eperiod\":" + period + ","
                + "\"account\":{\"_entity\":\"bd_accountview\",\"id\":" + account + "}}]}";
    }

    private static String account(long id) {
        return "{\"id\":" + id + ",\"number\":\"" + id + "\",\"status\":\"C\",\"ctrlstrategy\":\"5\","
                + "\"startdate\":\"2000-01-01\",\"enddate\":\"2099-12-31\"}";
    }

    private static final String ENTITIES = "\"entities\":{"
            + "\"bos_org\":[{\"id\":1,\"number\":\"ORG1\"},{\"id\":2,\"number\":\"ORG2\"}],"
            + "\"gl_accountbook\":[{\"id\":501,\"org\":1},{\"id\":502,\"org\":2}],"
            + "\"perm_userorg\":[{\"id\":1,\"user\":7,\"org\":1,\"entity\":\"gl_voucher\",\"permitem\":\"VIEW\"}],"
            + "\"bd_accountbookstype\":[{\"id\":11,\"number\":\"BT1\"}],"
            + "\"bd_period\":[{\"id\":202401,\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"},"
            + "{\"id\":202402,\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"}],"
            + "\"bd_accountview\":[" + account(1001) + "," + account(1002) + "],"
            + "\"gl_voucher\":[" + voucher(9001, 1, 202401, "2024-01-15", "C", 1001, "pay rent") + ","
            + voucher(9002, 1, 202402, "2024-02-10", "A", 1002, "bank fee") + ","
            + voucher(9003, 2, 202401, "2024-01-20", "C", 1001, "pay rent") + ","
            + voucher(9004, 1, 202401, "2024-01-25", "A", 1002, "bank interest") + "]}";

    private static final String INDEX_ROWS = "\"t_gl_tempvoucher_index\":["
            + "{\"fid\":1,\"fvoucherid\":9002,\"forgid\":1,\"fperiodid\":202402,\"faccountid\":1002},"
            + "{\"fid\":2,\"fvoucherid\":9004,\"forgid\":1,\"fperiodid\":202401,\"faccountid\":1002}]";

    private static void load(String tables) throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":7}," + ENTITIES
                + ",\"tables\":{" + tables + "}}"));
    }

    private static List<Long> ids(DataSet ds) {
        List<Long> ids = new ArrayList<>();
        for (Row row : ds) {
            ids.add(row.getLong("id"));
        }
        ids.sort(null);
        return ids;
    }

    @Test
    void rewritesFiltersAndQueriesVouchers() throws Exception {
        load(INDEX_ROWS + ",\"t_gl_balance\":[{\"fid\":1,\"forgid\":2,\"faccountid\":1002,\"fperiodid\":202312}]");

        DataSet ds = VoucherQueryUtils.queryDataSet("id,billno", new QFilter[]{new QFilter("org.number", "=", "ORG1"),
                new QFilter("bookeddate", ">=", "2024-01-01"), new QFilter("bookeddate", "<=", "2024-01-31"),
                new QFilter("entries.account.number", "=", "1002"), new QFilter("billstatus", "=", "A")}, "", 100);
        assertEquals(Arrays.asList(9004L), ids(ds));
        // user 7 may view vouchers of org 1 only: org 2 keeps a book, but its voucher 9003 is not shown
        assertEquals(Arrays.asList(), ids(VoucherQueryUtils.queryDataSet("id", new QFilter[]{
                new QFilter("org.number", "=", "ORG2")}, "", 100)));

        VoucherEnhancedFilters enhanced = VoucherFilterEnhanceService.Builder.commonBuilder().build().enhancFilters(
                new QFilter[]{new QFilter("org.number", "=", "ORG1"), new QFilter("booktype", "=", 11L),
                        new QFilter("bookeddate", ">=", "2024-02-01")});
        assertEquals(Arrays.asList(1L), enhanced.getValues().get(VoucherFilterProp.ORG).getValue());
        assertEquals(Arrays.asList(11L), enhanced.getValues().get(VoucherFilterProp.BOOK_TYPE).getValue());
        assertEquals(Arrays.asList(202402L), enhanced.getValues().get(VoucherFilterProp.PERIOD).getValue());

        Tuple<Set<Long>, Set<Long>> orgsAndPeriods = VoucherQueryUtils.getBizPeroidAndOrgsByAccountId(
                new HashSet<>(Arrays.asList(1002L)), 0L);
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), orgsAndPeriods.item1);
        assertEquals(new HashSet<>(Arrays.asList(202312L, 202401L, 202402L)), orgsAndPeriods.item2);
    }

    @Test
    void tempVoucherIndexNarrowsOnlyTheSavedStatus() throws Exception {
        load(INDEX_ROWS);
        assertEquals(Arrays.asList(9002L, 9004L), ids(VoucherQueryUtils.queryDataSet("id",
                new QFilter[]{new QFilter("org", "=", 1L), new QFilter("billstatus", "=", "A")}, "", -1)));
        assertEquals(Arrays.asList(9001L, 9002L, 9004L), ids(VoucherQueryUtils.queryDataSet("id",
                new QFilter[]{new QFilter("org", "=", 1L), new QFilter("billstatus", "in", Arrays.asList("A", "C"))}, "", -1)));
    }

    @Test
    void accountSplitMergesTheBatches() throws Exception {
        load("\"t_fa_billparam\":[{\"fid\":1,\"fparam\":\"fi.gl.account.vchQueryBatchIdSize\",\"fvalue\":\"1\"}]");
        QFilter[] filters = {new QFilter("entries.account", "in", Arrays.asList(1001L, 1002L)), new QFilter("org", "=", 1L)};
        try (VoucherQueryHint hint = VoucherQueryHint.getOrCreate()) {
            hint.setSplitByAccount(true);
            assertEquals(Arrays.asList(9001L, 9002L, 9004L), ids(VoucherQueryUtils.queryDataSet("id", filters, "", -1)));
            assertEquals(2, ids(VoucherQueryUtils.queryDataSet("id", filters, "", 2)).size());
        }
    }

    @Test
    void descriptionFilterIsAnsweredFromTheFullTextIndex() throws Exception {
        load("\"t_fa_billparam\":[{\"fid\":1,\"fparam\":\"fi.bd.es.bd_regtextinfo.enable\",\"fvalue\":\"true\"}],"
                + "\"t_bd_regtextownership\":[{\"fid\":301,\"fownerrecid\":9001},{\"fid\":304,\"fownerrecid\":9004}]");
        try {
            // The index knows "rent" only for voucher 9001, although 9003 says so too (org 2 is not indexed).
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("org", 1L);
            doc.put("period", 202401L);
            doc.put("regtext", "pay rent");
            FullTextFactory.getFullTextUpdater("bd_regtextinfo").save(301L, doc);
            doc.put("regtext", "bank interest");
            FullTextFactory.getFullTextUpdater("bd_regtextinfo").save(304L, doc);

            QFilter org = new QFilter("org", "in", Arrays.asList(1L, 2L));
            QFilter period = new QFilter("period", "=", 202401L);
            assertEquals(Arrays.asList(9001L), VoucherQueryUtils.queryPrimaryKeys(
                    new QFilter[]{org, period, new QFilter("vdescription", "like", "%rent%")}, "id", -1));
            assertEquals(Arrays.asList(), VoucherQueryUtils.queryPrimaryKeys(
                    new QFilter[]{org, period, new QFilter("vdescription", "like", "%salary%")}, "id", -1));
        } finally {
            FullTextFactory.clear();
        }
    }
}
