/*
 * Builds a SingleOrgExcuteParam for org 100 from reference 900 and checks the account map it
 * loads, the assist default and both change flags. It then checks that reference 901 fails with
 * its mapping errors gathered into one message. Finally it checks that ShareLockExcutor runs the
 * work only when it gets the lock for the org and the old table.
 */
package kd.fi.bd.accounttableref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;

class SingleOrgExcuteParamTest {

    // Org 100 uses Cash/Payable in table 1 and in table 2. Reference 900 (own) maps them pairwise, with a customer
    // default on Payable; reference 901 (shared, created by org 200) crosses them, so both account types differ.
    private static final String DATA = "{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1},\"entities\":{"
            + "\"bd_accounttype\":[{\"id\":501,\"accounttype\":\"0\"},{\"id\":502,\"accounttype\":\"1\"}],"
            + "\"bd_customer\":[{\"id\":5001,\"masterid\":5001,\"createorg\":100}],"
            + "\"bd_accountview\":[" + account(11, 1, "1001", "Cash", 501) + "," + account(12, 1, "2202", "Payable", 502) + ","
            + account(21, 2, "1001", "Cash", 501) + "," + account(22, 2, "2202", "Payable", 502) + "],"
            + "\"bd_accounttableref\":["
            + "{\"id\":900,\"masterid\":900,\"enabledate\":\"2024-01-01\",\"createorg\":100,\"oldacttable\":1,\"newacttable\":2,"
            + "\"checkaccounttype\":true,\"mappingentry\":[" + row(11, 21, false, "") + "," + row(12, 22, true,
            "{\"value\":\"5001\",\"assisttype\":{\"id\":77,\"valuetype\":\"1\",\"valuesource\":{\"number\":\"bd_customer\"}}}") + "]},"
            + "{\"id\":901,\"masterid\":901,\"enabledate\":\"2024-01-01\",\"createorg\":200,\"ctrlstrategy\":\"5\",\"status\":\"C\","
            + "\"oldacttable\":1,\"newacttable\":2,\"checkaccounttype\":true,"
            + "\"mappingentry\":[" + row(11, 22, true, "") + "," + row(12, 21, true, "") + "]}]},"
            + "\"tables\":{\"t_bd_account_u\":[{\"fdataid\":11,\"fuseorgid\":100},{\"fdataid\":12,\"fuseorgid\":100},"
            + "{\"fdataid\":21,\"fuseorgid\":100},{\"fdataid\":22,\"fuseorgid\":100}]}}";

    /**
     * Builds one bd_accountview row whose masterid equals its id. The row is enabled from
     * 2020-01-01 to 2999-12-31 and has one required Customer assist item: id 77, flex field f0001,
     * values from bd_customer.
     */
    private static String account(long id, long table, String number, String name, long type) {
        return "{\"id\":" + id + ",\"masterid\":" + id + ",\"number\":\"" + number + "\",\"name\":\"" + name + "\",\"longnumber\":\""
                + number + "\",\"accounttable\":" + table + ",\"accounttype\":" + type + ",\"enable\":\"1\",\"startdate\":\"2020-01-01\","
                + "\"enddate\":\"2999-12-31\",\"checkitementry\":[{\"isrequire\":true,\"asstactitem\":{\"id\":77,\"valuetype\":\"1\","
                + "\"valuesource\":{\"number\":\"bd_customer\"},\"flexfield\":\"f0001\",\"name\":\"Customer\"}}]}";
    }

    /**
     * Builds one mappingentry row from an old account to a new one. The assist entries are raw
     * JSON, and an empty string means none.
     */
    private static String row(long oldId, long newId, boolean change, String assist) {
        return "{\"ischange\":" + change + ",\"oldaccount\":{\"id\":" + oldId + ",\"masterid\":" + oldId + "},"
                + "\"newaccount\":{\"id\":" + newId + ",\"masterid\":" + newId + "},\"assgrpentry\":[" + assist + "]}";
    }

    @Test
    void loadsTheReferenceGathersMappingErrorsAndRunsUnderTheLock() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(DATA));
        // The date matches the enabledate of both references, 2024-01-01.
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01");
        SingleOrgExcuteParam param = SingleOrgExcuteParam.create(100L, date, 900L, null);
        AccountTableRef ref = param.getAccountTableRef();
        // The map goes from new account id to old one. Reference 900 maps 11 to 21 and 12 to 22,
        // which gives {21=11, 22=12}.
        assertEquals("{21=11, 22=12}", ref.getAccountRef().getAccountRef().toString());
        // The assist default is keyed by new account 22 and then by the flex field f0001 of assist
        // item 77. Its value is customer 5001, taken from the Payable row's assgrpentry.
        assertEquals(5001L, ref.getAccountRef().getAssgrpRef().get(22L).get("f0001"));
        assertTrue(param.isRefChanged() && param.isAccountTableChanged());

        // The lambda both creates the param and loads the reference, so the error may come from
        // either step.
        KDBizException e = assertThrows(KDBizException.class,
                () -> SingleOrgExcuteParam.create(100L, date, 901L, null).getAccountTableRef());
        // The data leads to three lines: one because org 200, not 100, created reference 901, and
        // one for each crossed row whose account types differ (11 to 22 and 12 to 21).
        assertEquals(3, e.getMessage().split("\n").length);
        // The message opens with the complaint that the versioned reference was not created by
        // this org.
        assertTrue(e.getMessage().startsWith("非本组织创建的科目表版本化对照关系"));

        // The lock is free here, so requireLock runs the supplier and returns its value.
        assertEquals("done", ShareLockExcutor.requireLock(param, () -> "done"));
        // The key is org 100 with table 1, reference 900's old table. The lock is held only inside
        // this try block.
        try (ShareLockResult held = ShareLockService.requireLock(ShareLockExcutor.getLockKey(100L, 1L), false, 30)) {
            // While the same key is held elsewhere, requireLock does not run the work and returns
            // null.
            assertNull(ShareLockExcutor.requireLock(param, () -> "done"));
        }
    }
}
