/*
 * Checks BizHappenUtils' test of whether an account is in use in an org, using a voucher index
 * row, a balance row and a reconciliation init row for account 1001 in org 10. Each call goes
 * through Host.run with the data, the class name, the method name and its arguments as JSON text,
 * and its answer is compared as text. The batch checks return bit sums per org and account.
 */
package kd.fi.bd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.fi.bd.account.IgnoreIntegrationContext;

class BizHappenUtilsTest {

    // Account 1001 has a voucher (Jan), a balance (Mar) and an ended reconciliation init (Feb) in org 10; 1002 has
    // nothing. Org 20 keeps no account book.
    private static final String DATA = "{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1},\"entities\":{"
            + "\"bd_accountview\":["
            + "{\"id\":1001,\"masterid\":1001,\"ctrlstrategy\":\"1\",\"startdate\":\"2024-01-01\",\"enddate\":\"2999-12-31\","
            + "\"accounttable\":42,\"createorg\":10,\"isleaf\":true},"
            + "{\"id\":1002,\"masterid\":1002,\"ctrlstrategy\":\"1\",\"startdate\":\"2024-01-01\",\"enddate\":\"2999-12-31\","
            + "\"accounttable\":42,\"createorg\":10,\"isleaf\":true}],"
            + "\"gl_accountbook\":[{\"id\":501,\"org\":10,\"isbizunit\":\"1\",\"bookstype\":7,\"accounttable\":42}],"
            + "\"bd_period\":[{\"id\":202401,\"begindate\":\"2024-01-01\",\"enddate\":\"2024-01-31\"},"
            + "{\"id\":202402,\"begindate\":\"2024-02-01\",\"enddate\":\"2024-02-29\"},"
            + "{\"id\":202403,\"begindate\":\"2024-03-01\",\"enddate\":\"2024-03-31\"}]},"
            + "\"tables\":{"
            + "\"t_bd_account\":[{\"fid\":1001,\"fmasterid\":1001},{\"fid\":1002,\"fmasterid\":1002}],"
            + "\"t_bd_accountusereg\":[{\"fdataid\":1001,\"fuseorgid\":10},{\"fdataid\":1002,\"fuseorgid\":10}],"
            + "\"t_gl_tempvoucher_index\":[{\"fid\":1,\"fvoucherid\":9001,\"forgid\":10,\"fperiodid\":202401,\"faccountid\":1001}],"
            + "\"t_gl_balance\":[{\"fid\":1,\"forgid\":10,\"faccountid\":1001,\"fperiodid\":202403}],"
            + "\"t_gl_reci_init_state\":[{\"fid\":1,\"forgid\":10,\"fbooktypeid\":7,\"faccountid\":1001,"
            + "\"fendinitperiod\":202402,\"fisendinit\":\"1\"}]}}";

    /**
     * Class name that Host.run uses to find the methods called below.
     */
    private static final String UTILS = BizHappenUtils.class.getName();

    @Test
    void tellsUsedFromUnusedAccountsAndOrsTheBatchBits() throws Exception {
        // 1001 has business in org 10, 1002 has none, and org 20 keeps no book, so 1001 counts as
        // unused there.
        assertEquals("true", Host.run(DATA, UTILS, "exist", "1001", "[10]"));
        assertEquals("false", Host.run(DATA, UTILS, "exist", "1002", "[10]"));
        assertEquals("false", Host.run(DATA, UTILS, "exist", "1001", "[20]"));
        // from February on the January voucher no longer counts, the March balance does
        assertEquals("true", Host.run(DATA, UTILS, "existOnLaterPeriods", "1001", "[10]", "\"2024-02-15\""));
        // VOUCHER 1 | BALANCE 2 | RECISTATE 8, then without the January voucher
        assertEquals("{\"10\":{\"1001\":11}}", Host.run(DATA, UTILS, "batchCheckBizTypeOnLaterPeriods", "42",
                "{\"10\":[1001,1002]}", "\"2024-01-01\"").replaceAll("\\s", ""));
        // From 2024-02-01 the January voucher no longer counts, giving 2 + 8 = 10; account 1002 is
        // missing from both maps because it has no business, and whitespace is stripped so layout
        // does not matter.
        assertEquals("{\"10\":{\"1001\":10}}", Host.run(DATA, UTILS, "batchCheckBizTypeOnLaterPeriods", "42",
                "{\"10\":[1001,1002]}", "\"2024-02-01\"").replaceAll("\\s", ""));
        // Checks account 1001 over the org domain of org 10.
        assertEquals("true", Host.run(DATA, UTILS, "batchExistsOnOrgDomain", "[1001]", "10"));
        // Inside an IgnoreIntegrationContext the same checks answer false for account 1001, which
        // has business outside it; try-with-resources closes the context at the end of the block.
        try (IgnoreIntegrationContext ignored = new IgnoreIntegrationContext()) {
            assertEquals("false", Host.run(DATA, UTILS, "exist", "1001", "[10]"));
            assertEquals("false", Host.run(DATA, UTILS, "batchExistsOnOrgDomain", "[1001]", "10"));
        }
    }
}
