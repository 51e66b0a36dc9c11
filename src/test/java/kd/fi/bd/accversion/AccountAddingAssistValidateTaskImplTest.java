/*
 * Checks which answer the assist-adding validation gives for every account and org pair in a small
 * org and account tree. The test loads a fixture into the host and builds an AssistAddingContext
 * for assist type 901 on account table 42 as of 2024-03-01. It initialises the root task and runs
 * AccountAddingAssistValidateTaskImpl over that tree with the depth-first executor. It then walks
 * the tree and compares every node's status, code and proxy node against a fixed table.
 */
package kd.fi.bd.accversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.fi.bd.enhance.treetask.AccountContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.TreeDepthFirstScheduleExecutor;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AssistEntryVO;

class AccountAddingAssistValidateTaskImplTest {

    // Orgs 100 > 110 > 111 and 100 > 120. Account 1001 (created by 100, used by all) has the leaves 100101 (created
    // by 100, used by 110 and 111, already has assist 901) and 100102 (created by 110, used by 111, a voucher and a
    // balance log of 110 in March).
    private static final String DATA = "{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1},\"entities\":{"
            + "\"bos_org\":[{\"id\":100,\"name\":\"HQ\"},{\"id\":110,\"name\":\"East\"},{\"id\":111,\"name\":\"East-1\"},{\"id\":120,\"name\":\"West\"}],"
            + "\"bos_org_structure\":[{\"id\":1,\"view\":10,\"org\":100},{\"id\":2,\"view\":10,\"org\":110,\"parent\":100},"
            + "{\"id\":3,\"view\":10,\"org\":111,\"parent\":110},{\"id\":4,\"view\":10,\"org\":120,\"parent\":100}],"
            + "\"bd_accountview\":["
            + account(1, "1001", "1001", 100, false) + "," + account(2, "100101", "1001_100101", 100, true) + ","
            + account(3, "100102", "1001_100102", 110, true) + "],"
            + "\"bd_asstacttype\":[{\"id\":901,\"name\":\"Customer\"}],"
            + "\"gl_accountbook\":[{\"id\":501,\"org\":100,\"periodtype\":7}],"
            + "\"bd_period\":[{\"id\":2402,\"periodtype\":7,\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"},"
            + "{\"id\":2403,\"periodtype\":7,\"begindate\":\"2024-03-01\",\"enddate\":\"2024-03-31\"}]},"
            + "\"tables\":{\"t_bd_account_u\":[{\"fdataid\":1,\"fuseorgid\":110},{\"fdataid\":1,\"fuseorgid\":111},{\"fdataid\":1,\"fuseorgid\":120},"
            + "{\"fdataid\":2,\"fuseorgid\":110},{\"fdataid\":2,\"fuseorgid\":111},{\"fdataid\":3,\"fuseorgid\":111}],"
            + "\"t_bd_accountasstactitem\":[{\"fid\":2,\"fasstactitemid\":901}],"
            + "\"t_gl_tempvoucher_index\":[{\"fid\":1,\"forgid\":110,\"fperiodid\":2403,\"faccountid\":3}],"
            + "\"t_gl_balance_log\":[{\"fid\":1,\"fcalculated\":\"0\",\"forgid\":110,\"fperiodid\":2403,\"faccountid\":3}]}}";

    /**
     * Builds one bd_accountview row in which id and masterid are equal, the table is always 42 and
     * the strategy is "2". The validity range is wide enough to cover 2024-03-01.
     */
    private static String account(long id, String number, String longNumber, long createOrg, boolean leaf) {
        return "{\"id\":" + id + ",\"masterid\":" + id + ",\"number\":\"" + number + "\",\"longnumber\":\"" + longNumber
                + "\",\"accounttable\":42,\"createorg\":" + createOrg + ",\"ctrlstrategy\":\"2\",\"isleaf\":" + leaf
                + ",\"startdate\":\"2020-01-01\",\"enddate\":\"2999-12-31\"}";
    }

    @Test
    void eachAccountAndOrgPairGetsItsAnswer() throws Exception {
        // Booting before loading starts the host fresh, so rows from other tests do not leak into
        // this fixture.
        Host.boot();
        Host.load(JSON.parseObject(DATA));
        // Period 2403 begins on the chosen date, so March is the period under check; this matches
        // the March voucher and balance log recorded against 100102 in org 110.
        AssistAddingContext context = new AssistAddingContext(1L, 100L, 42L, new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01"),
                Collections.singletonList(new AssistEntryVO(901L)), new AddingAssistServiceImpl());
        // The context must build its task tree here, before getRootTask is handed to the executor.
        context.initRootTask();

        // The executor visits the tree depth first and calls the validate task on each node,
        // storing each answer in the node's AccountContext.
        new TreeDepthFirstScheduleExecutor<>(context.getRootTask()).execute(new AccountAddingAssistValidateTaskImpl());

        Map<String, String> answers = new TreeMap<>();
        // A one-element array lets the lambda below keep the E002 message, because a lambda cannot
        // assign a local variable.
        String[] e002 = new String[1];
        context.getRootTask().preTravel(node -> {
            TaskExecutionResult<?> result = ((AccountContext) node.getData()).getExecutionResult();
            if ("E002".equals(result.getCode())) {
                e002[0] = result.getFailedMsg();
            }
            // Only a delayed node carries a proxy, and its id is appended to the answer. For
            // 100102_111 this gives "DELAY S004 100102_110".
            DependBiTreeNode<?> proxy = ((DependBiTreeNode<?>) node).getProxyNode();
            // Node ids take the form "number_org", such as "100102_110". Each value is built as
            // "STATUS CODE" with an optional " proxyId".
            answers.put(node.getId(), result.getStatus() + " " + result.getCode() + (proxy == null ? "" : " " + proxy.getId()));
        });
        // TreeMap prints its keys in sorted order, so a failed comparison is easy to read.
        Map<String, String> expected = new TreeMap<>();
        // 1001 is the only non-leaf account in the fixture, and each of its four orgs is expected
        // to give E003.
        expected.put("1001_100", "FAST_FAIL E003");
        expected.put("1001_110", "FAST_FAIL E003");
        expected.put("1001_111", "FAST_FAIL E003");
        expected.put("1001_120", "FAST_FAIL E003");
        expected.put("100101_100", "SKIPPED S002");
        expected.put("100101_110", "SKIPPED S002");
        expected.put("100101_111", "SKIPPED S002");
        // Org 120 neither creates nor is assigned 100101 or 100102, and those are the only two
        // pairs expected as S001.
        expected.put("100101_120", "SKIPPED S001");
        expected.put("100102_100", "FAST_FAIL E003");
        expected.put("100102_110", "FAILED E002");
        expected.put("100102_111", "DELAY S004 100102_110");
        expected.put("100102_120", "SKIPPED S001");
        assertEquals(expected, answers);
        // the batch check's ORed kinds are all listed
        assertTrue(e002[0].endsWith("凭证，余额日志"), e002[0]);
    }
}
