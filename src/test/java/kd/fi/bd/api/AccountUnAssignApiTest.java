/*
 * Exercises AccountUnAssignApi against a two-org fixture, first through its validate call and then
 * through execute. execute takes a JSON UnAssignCtx and returns one with every requested account
 * marked as kept or withdrawn, each with its message. The test then reads both usage tables
 * directly to check which rows the withdrawal removed. The two execute calls run in order on the
 * same database, so the second sees the rows the first left.
 */
package kd.fi.bd.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bd.assign.unassign.OrgAccountInfo;
import kd.fi.bd.assign.unassign.UnAssignCtx;

class AccountUnAssignApiTest {

    // Table 42: 1002 with children 100201, 100202, and 1122. Org 20 has all four; org 30, below 20, has 1002 and
    // 100201, which carries a February voucher there.
    private static final String DATA = "{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1},\"entities\":{"
            + "\"bos_org\":[{\"id\":20,\"name\":\"East\"},{\"id\":30,\"name\":\"Shanghai\"}],"
            + "\"bd_accountview\":[" + account(1, "1002") + "," + account(2, "100201") + "," + account(3, "100202") + ","
            + account(4, "1122") + "],"
            + "\"gl_accountbook\":[{\"id\":502,\"org\":30,\"isbizunit\":\"1\",\"bookstype\":7,\"accounttable\":42}],"
            + "\"bd_period\":[{\"id\":202402,\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"},"
            + "{\"id\":202403,\"begindate\":\"2024-03-01\",\"enddate\":\"2024-03-31\"}]},"
            + "\"tables\":{\"t_bd_account\":[{\"fid\":1,\"fnumber\":\"1002\",\"faccounttableid\":42},"
            + "{\"fid\":2,\"fnumber\":\"100201\",\"faccounttableid\":42},{\"fid\":3,\"fnumber\":\"100202\",\"faccounttableid\":42},"
            + "{\"fid\":4,\"fnumber\":\"1122\",\"faccounttableid\":42}],"
            + "\"t_bd_accountusereg\":[" + uses() + "],\"t_bd_account_u\":[" + uses() + "],"
            + "\"t_gl_tempvoucher_index\":[{\"fid\":1,\"fvoucherid\":9001,\"forgid\":30,\"fperiodid\":202402,\"faccountid\":2}]}}";

    /**
     * Every account uses control strategy "1", belongs to table 42 and is valid from 2024-01-01.
     */
    private static String account(long id, String number) {
        return "{\"id\":" + id + ",\"masterid\":" + id + ",\"number\":\"" + number + "\",\"ctrlstrategy\":\"1\","
                + "\"startdate\":\"2024-01-01\",\"enddate\":\"2999-12-31\",\"accounttable\":42}";
    }

    /**
     * Both usage tables start with these same six rows: org 20 uses ids 1 to 4, and org 30 uses
     * ids 1 and 2.
     */
    private static String uses() {
        return "{\"fdataid\":1,\"fuseorgid\":20},{\"fdataid\":2,\"fuseorgid\":20},{\"fdataid\":3,\"fuseorgid\":20},"
                + "{\"fdataid\":4,\"fuseorgid\":20},{\"fdataid\":1,\"fuseorgid\":30},{\"fdataid\":2,\"fuseorgid\":30}";
    }

    /**
     * Gives the org tree for execute: 30 sits below 20, and 20's parent 10 has no row in the
     * fixture.
     */
    private static final String TREE = "\"assignOrgTreeNodeMap\":{\"20\":{\"orgId\":20,\"parentId\":10},\"30\":{\"orgId\":30,\"parentId\":20}}";

    @Test
    void withdrawsOnlyTheAccountsNoOrgBelowOrChildStillNeeds() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(DATA));
        AccountUnAssignApi api = new AccountUnAssignApi();
        // The two dates fall in periods 202402 and 202403. The only voucher index row, for account
        // 2 in org 30, is in 202402.
        long feb = new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-01").getTime();
        long mar = new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01").getTime();
        // The same account and org give true at February, the period of the voucher, and false at
        // March.
        assertTrue(api.validate(2L, 30L, feb).getData());
        assertFalse(api.validate(2L, 30L, mar).getData());

        // org 30 keeps 1002 and 100201, so org 20 keeps them too; 100202 and 1122 go
        String ctx = "{\"accountTableId\":42,\"orgAndDatas\":{\"20\":{\"1002\":{\"number\":\"1002\"},"
                + "\"100201\":{\"number\":\"100201\"},\"100202\":{\"number\":\"100202\"},\"1122\":{\"number\":\"1122\"}}}," + TREE + "}";
        // execute returns its answer as a JSON string, which is read back into an UnAssignCtx.
        UnAssignCtx answer = SerializationUtils.fromJsonString(api.execute(20L, ctx).getData(), UnAssignCtx.class);
        OrgAccountInfo kept = answer.getOrgAndDatas().get(20L).get("100201");
        // 100201 was asked for without a ref flag. It comes back flagged ref and not withdrawn,
        // because org 30 below still uses it.
        assertTrue(kept.isRef() && !kept.isUnAssigned());
        assertEquals("组织“East”的下级组织“Shanghai”仍使用科目“100201”，不允许取消分配。", kept.getMsg());
        assertTrue(answer.getOrgAndDatas().get(20L).get("1122").isUnAssigned());
        // The two messages presumably cover the accounts org 20 must keep; the test checks only
        // their count.
        assertEquals(2, answer.getAcctCheckErrMsg().size());
        // Rows 3-20 and 4-20 (100202 and 1122 in org 20) are gone from both tables, and the rows
        // of the kept accounts remain.
        assertEquals("[1-20, 1-30, 2-20, 2-30]", rows("t_bd_accountusereg"));
        assertEquals("[1-20, 1-30, 2-20, 2-30]", rows("t_bd_account_u"));

        // in org 30, 1002 stays as the parent of 100201, which is kept there
        ctx = "{\"accountTableId\":42,\"orgAndDatas\":{\"30\":{\"1002\":{\"number\":\"1002\"},"
                + "\"100201\":{\"number\":\"100201\",\"ref\":true}}}," + TREE + "}";
        // Here 100201 is sent with ref set to true, so 1002, its parent by number, cannot be
        // withdrawn in org 30.
        answer = SerializationUtils.fromJsonString(api.execute(30L, ctx).getData(), UnAssignCtx.class);
        assertEquals("组织“Shanghai”的科目“1002”有不取消分配的下级科目，不允许取消分配。",
                answer.getOrgAndDatas().get(30L).get("1002").getMsg());
        // The table is unchanged from the first call, so this call withdrew nothing.
        assertEquals("[1-20, 1-30, 2-20, 2-30]", rows("t_bd_account_u"));
    }

    /**
     * Lists the rows of a usage table as "dataid-useorgid" strings, ordered by both columns, on
     * the gl route.
     */
    private static String rows(String table) {
        return DB.query(DBRoute.of("gl"), "select fdataid, fuseorgid from " + table + " order by fdataid, fuseorgid",
                new Object[0], rs -> {
                    List<String> out = new ArrayList<>();
                    while (rs.next()) {
                        out.add(rs.getLong(1) + "-" + rs.getLong(2));
                    }
                    return out;
                }).toString();
    }
}
