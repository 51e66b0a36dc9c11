/*
 * Runs CheckUnAssignRes over a two-org context and checks which requested accounts become flagged
 * ref. A flag comes from an account having business in an org, from a child account by number that
 * is kept, or from an org lower in the tree that keeps it. process reads the usage, voucher and
 * account tables loaded into the host, sets the ref flags in place and collects error messages in
 * the context.
 */
package kd.fi.bd.assign.unassign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.dataentity.serialization.SerializationUtils;

class CheckUnAssignResTest {

    // Org 30 (below 20) uses 100201: a February voucher. 1002 is its parent; 1122 and 0201 are unused.
    private static final String DATA = "{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1},\"entities\":{"
            + "\"bos_org\":[{\"id\":20,\"name\":\"East\"},{\"id\":30,\"name\":\"Shanghai\"}],"
            + "\"bd_accountview\":[" + account(1, "1002") + "," + account(2, "100201") + "," + account(4, "1122") + "," + account(5, "0201") + "],"
            + "\"gl_accountbook\":[{\"id\":502,\"org\":30,\"isbizunit\":\"1\",\"bookstype\":7,\"accounttable\":42}],"
            + "\"bd_period\":[{\"id\":202402,\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"}]},"
            + "\"tables\":{\"t_bd_account\":[{\"fid\":1,\"fnumber\":\"1002\",\"faccounttableid\":42},"
            + "{\"fid\":2,\"fnumber\":\"100201\",\"faccounttableid\":42},{\"fid\":4,\"fnumber\":\"1122\",\"faccounttableid\":42},"
            + "{\"fid\":5,\"fnumber\":\"0201\",\"faccounttableid\":42}],"
            + "\"t_bd_accountusereg\":[{\"fdataid\":1,\"fuseorgid\":20},{\"fdataid\":4,\"fuseorgid\":20},"
            + "{\"fdataid\":1,\"fuseorgid\":30},{\"fdataid\":2,\"fuseorgid\":30},{\"fdataid\":5,\"fuseorgid\":30}],"
            + "\"t_gl_tempvoucher_index\":[{\"fid\":1,\"fvoucherid\":9001,\"forgid\":30,\"fperiodid\":202402,\"faccountid\":2}]}}";

    /**
     * Every account shares strategy "1", table 42 and a start date of 2024-01-01.
     */
    private static String account(long id, String number) {
        return "{\"id\":" + id + ",\"masterid\":" + id + ",\"number\":\"" + number + "\",\"ctrlstrategy\":\"1\","
                + "\"startdate\":\"2024-01-01\",\"enddate\":\"2999-12-31\",\"accounttable\":42}";
    }

    @Test
    void keepsTheUsedAccountAndItsParentsUpTheOrgTree() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(DATA));
        // the parent org 20 withdraws 1002 and 1122 but was not asked about 100201
        UnAssignCtx ctx = SerializationUtils.fromJsonString("{\"accountTableId\":42,\"orgAndDatas\":{"
                + "\"20\":{\"1002\":{\"number\":\"1002\"},\"1122\":{\"number\":\"1122\"}},"
                + "\"30\":{\"1002\":{\"number\":\"1002\"},\"100201\":{\"number\":\"100201\"},\"0201\":{\"number\":\"0201\"}}},"
                + "\"assignOrgTreeNodeMap\":{\"20\":{\"orgId\":20,\"parentId\":10},\"30\":{\"orgId\":30,\"parentId\":20}}}",
                UnAssignCtx.class);
        // process returns true even though some accounts were flagged ref.
        assertTrue(new CheckUnAssignRes().process(ctx));
        // 100201 has a February voucher in org 30, so it is flagged directly.
        assertTrue(ctx.getOrgAndDatas().get(30L).get("100201").isRef());
        // 1002 is kept in org 30 as the parent of 100201, and that carries up to org 20 through
        // the parentId of 30.
        assertTrue(ctx.getOrgAndDatas().get(30L).get("1002").isRef());
        assertTrue(ctx.getOrgAndDatas().get(20L).get("1002").isRef());
        // 1122 is used only by org 20 and has no business, so it stays withdrawable.
        assertFalse(ctx.getOrgAndDatas().get(20L).get("1122").isRef());
        // 100201 holds 0201 but does not start with it
        assertFalse(ctx.getOrgAndDatas().get(30L).get("0201").isRef());
        // Only the account with direct business produces an error message; the accounts kept as
        // parents produce none.
        assertEquals("[组织“Shanghai ”的科目“100201 ”已经发生业务，不允许取消分配。]", ctx.getAcctCheckErrMsg().toString());
    }
}
