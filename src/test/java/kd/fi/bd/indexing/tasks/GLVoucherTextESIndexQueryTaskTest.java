/*
 * Runs the voucher text full-text query task against an index seeded with three texts. It checks
 * the text ids found, the voucher filter built from them through the text ownership table, and the
 * statuses for no match and too many matches.
 */
package kd.fi.bd.indexing.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.constant.ESTextMatchModeEnum;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.model.indexing.es.ESVouDescIndexQueryResult;

class GLVoucherTextESIndexQueryTaskTest {

    /**
     * The ownership table links text 301 to voucher 9001, 302 to 9003 and 303 to 9002.
     */
    private static final String DATA = "{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":7},"
            + "\"entities\":{\"gl_voucher\":[{\"id\":9001,\"vdescription\":\"pay rent\"},{\"id\":9002,\"vdescription\":\"bank fee\"},"
            + "{\"id\":9003,\"vdescription\":\"office\"}]},"
            + "\"tables\":{\"t_bd_regtextownership\":[{\"fid\":301,\"fownerrecid\":9001},{\"fid\":302,\"fownerrecid\":9003},"
            + "{\"fid\":303,\"fownerrecid\":9002}]}}";

    @BeforeEach
    void seed() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(DATA));
        // All three texts belong to org 1; 303 is in period 202402 and the other two in 202401.
        index(301L, 1L, 202401L, "pay rent");
        index(302L, 1L, 202401L, "rent january");
        index(303L, 1L, 202402L, "rent february");
    }

    /**
     * Clearing the index after each test keeps one test's documents out of the next.
     */
    @AfterEach
    void clearIndex() {
        FullTextFactory.clear();
    }

    private static void index(long id, long org, long period, String text) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("org", org);
        doc.put("period", period);
        doc.put("regtext", text);
        FullTextFactory.getFullTextUpdater("bd_regtextinfo").save(id, doc);
    }

    /**
     * Builds the task with a null first argument, the bd_regtextinfo index, the page size, the
     * page count and wildcard matching, and runs call on the current thread.
     */
    private static ESVouDescIndexQueryResult search(int pageSize, int pages, QFilter... filters) {
        return new GLVoucherTextESIndexQueryTask(null, "bd_regtextinfo", Arrays.asList(filters), pageSize, pages,
                ESTextMatchModeEnum.Wildcard).call();
    }

    @Test
    void descriptionFilterIsAnsweredFromTheIndex() {
        // Texts 301 and 302 contain "rent" in period 202401. Text 303 also contains it but is in
        // period 202402.
        ESVouDescIndexQueryResult result = search(100, 10, new QFilter("org", "=", 1L), new QFilter("period", "=", 202401L),
                new QFilter("vdescription", "like", "%rent%"));

        assertEquals(RecordCheckStatus.Within_Limit, result.getRecordCheckStatus());
        // Set equality ignores order, so only membership is checked here.
        assertEquals(new LinkedHashSet<>(Arrays.asList(302L, 301L)), result.getTextIds());
        // Through the ownership table, texts 301 and 302 become vouchers 9001 and 9003, returned
        // sorted by id.
        List<Object> vouchers = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
                result.buildQFilter(false, true).toArray(), "id", -1);
        assertEquals(Arrays.asList(9001L, 9003L), vouchers);
    }

    @Test
    void noMatchAndTooManyMatchesAreReported() {
        // No indexed text contains "salary", so the query reports No_Record.
        assertEquals(RecordCheckStatus.No_Record, search(100, 10, new QFilter("org", "=", 1L),
                new QFilter("entries.edescription", "like", "%salary%")).getRecordCheckStatus());
        // page 1 fetches 1000 (the index's page size), page 0 allows one page of one match in all
        assertEquals(RecordCheckStatus.Exceed_Limit, search(1, 1, new QFilter("org", "=", 1L),
                new QFilter("vdescription", "like", "%rent%")).getRecordCheckStatus());
        // an operator the index cannot take (a bound that includes its boundary) leaves the filters to the database
        assertEquals(RecordCheckStatus.Exceed_Limit, search(100, 10, new QFilter("org", "=", 1L),
                new QFilter("period", ">=", 202402L), new QFilter("vdescription", "like", "%rent%")).getRecordCheckStatus());
    }
}
