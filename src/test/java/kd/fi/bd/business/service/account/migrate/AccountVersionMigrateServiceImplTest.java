/*
 * Checks integration of staged migration rows into real accounts, org by org, and the status
 * written back to each staged row. boot() loads a fixture and returns the service. params() builds
 * the call arguments, always including child orgs. failures() flattens the returned failures.
 * statuses() waits for the background write-back and then reads each row's status and result.
 * account() finds an integrated account by number and creating org. The tests cover a full run, an
 * entry merge, refusal when balances exist, and a run limited to selected numbers.
 */
package kd.fi.bd.business.service.account.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountVersionMigrateService;

class AccountVersionMigrateServiceImplTest {

    /** A migration row of table 42 (type 7, P&L type 1); rows below level 1 carry the (empty) parent field. */
    static String row(int id, String number, String longNumber, int level, long org, String extra) {
        // References are nested objects carrying an _entity name. Rows below level 1 are leaves
        // and carry parent 0. The extra text is pasted before the closing brace, so it must begin
        // with ", ".
        return "{'id': " + id + ", 'srcaccount': 'S" + id + "', 'number': '" + number + "', 'longnumber': '" + longNumber
                + "', 'level': " + level + ", 'name': 'N" + number + "', 'createorg': {'_entity': 'bos_org', 'id': " + org + "},"
                + " 'useorg': {'_entity': 'bos_org', 'id': " + org + "}, 'accounttable': {'_entity': 'bd_accounttable', 'id': 42},"
                + " 'accounttype': {'_entity': 'bd_accounttype', 'id': 7}, 'pltype': '1', 'enable': '1', 'status': 'C', 'dc': '1',"
                + " 'accrualdirection': '1', 'orgcontrollevel': 1, 'acctcurrency': 'nocurrency', 'isleaf': " + (level > 1)
                + ", 'startdate': '2024-01-01'" + (level > 1 ? ", 'parent': 0" : "") + extra + "}";
    }

    // Orgs HQ 100 > East 110 > East-1 111 (a leaf); table 42 belongs to HQ. East's 1001 is HQ's (so it is assigned), East
    // adds 100102 below it, East-1 adds 100103 whose assists changed on 2024-03-01; HQ's 2001 exists with P&L type 2.
    static final String DATA = "{'context': {'tenant': 't1', 'account': 'b', 'user': 1}, 'entities': {" + AccountMigrateCheckServiceImplTest.ORGS
            + "'bd_accounttype': [{'id': 7, 'number': 'A1', 'accounttype': '1'}],"
            + "'bd_account_migrate': [" + row(1, "1001", "1001", 1, 100, "") + "," + row(2, "100101", "1001_100101", 2, 100, "") + ","
            + row(3, "1001", "1001", 1, 110, "") + "," + row(4, "100102", "1001_100102", 2, 110, ", 'isbank': true") + ","
            + row(5, "1001", "1001", 1, 111, "") + "," + row(6, "100103", "1001_100103", 2, 111, "") + ","
            + row(7, "2001", "2001", 1, 100, "") + "],"
            + "'bd_asstaccount_change': [{'id': 1, 'srcaccount': 'S6', 'startdate': '2024-03-01', 'beforeassistinfo': '',"
            + " 'afterassistinfo': '[{\"assistitemid\":901,\"isaccheck\":\"1\",\"srcseq\":1}]'}],"
            + "'bd_accountview': [{'id': 500, 'number': '2001', 'longnumber': '2001', 'level': 1, 'createorg': 100, 'accounttable': 42,"
            + " 'accounttype': 7, 'pltype': '2', 'ctrlstrategy': '1', 'status': 'C', 'startdate': '2020-01-01', 'enddate': '2999-12-31'}]},"
            + "'tables': {'t_bd_account_u': [{'fdataid': 500, 'fuseorgid': 100}]}}";

    static IAccountVersionMigrateService boot(String data) throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(data));
        return BDGLServiceFactory.getService(IAccountVersionMigrateService.class);
    }

    /**
     * Org and table are typed Object so the same helper serves both the by-number and by-id calls.
     * With no numbers, accountNumbers is null and the call covers every staged row.
     */
    static Map<String, Object> params(Object org, Object table, Object... numbers) {
        Map<String, Object> params = new HashMap<>();
        params.put("org", org);
        params.put("accounttable", table);
        params.put("isIncludeChildOrg", true);
        params.put("accountNumbers", numbers.length == 0 ? null : new ArrayList<>(Arrays.asList(numbers)));
        return params;
    }

    @SuppressWarnings("unchecked")
    static List<String> failures(Map<String, Object> result) {
        List<String> answers = new ArrayList<>();
        for (Map<String, Object> failure : (List<Map<String, Object>>) result.get("result")) {
            answers.add(failure.get("orgName") + " " + failure.get("accNumber") + " " + failure.get("srcAccId") + " " + failure.get("errorMessage"));
        }
        return answers;
    }

    /** src account -> "status result" of t_bd_account_migrate, once the background write-back is done. */
    static Map<String, String> statuses() throws Exception {
        // The write-back runs in the background. Reading before awaitIdle could see old statuses.
        // A TreeMap keeps the source ids sorted for comparison.
        ThreadService.awaitIdle(10000);
        Map<String, String> statuses = new TreeMap<>();
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("gl"), "select fsrcaccountid, fmigratestatus, fmigrateresult from t_bd_account_migrate")) {
            for (Row r : ds) {
                // A row the run never touched reads "null null".
                statuses.put(r.getString("fsrcaccountid"), r.getString("fmigratestatus") + " " + r.getString("fmigrateresult"));
            }
        }
        return statuses;
    }

    static DynamicObject account(String number, long org) {
        // Returns the first match, or null when the org created no account with that number.
        List<DynamicObject> accounts = EntityStore.select("bd_accountview", new QFilter[]{new QFilter("number", "=", number), new QFilter("createorg", "=", org)});
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    @Test
    void integratesOrgByOrgAndWritesEachRowsStatus() throws Exception {
        Map<String, Object> result = boot(DATA).saveAccFromMigrateByParamNum(params("HQ", "T42"));

        // The only failure is 2001: the existing view 500 has P&L type 2, while the staged row has
        // 1.
        assertEquals(Arrays.asList("HQ 2001 S7 科目（2001）: 当前操作不支持修改损益类型。"), failures(result));
        assertEquals(1, result.get("failedCount"));
        assertEquals("HQ", result.get("orgNumber"));
        // East and East-1 use HQ's 1001 through assignment; the new accounts hang below it
        DynamicObject hq1001 = account("1001", 100);
        // East gets no 1001 of its own, because it uses HQ's.
        assertEquals(null, account("1001", 110));
        assertEquals(hq1001.getPkValue(), account("100101", 100).getDynamicObject("parent").getPkValue());
        assertEquals(hq1001.getPkValue(), account("100102", 110).getDynamicObject("parent").getPkValue());
        assertEquals(true, account("100102", 110).getBoolean("isbank"));
        // The use rows form a chain: East is assigned by HQ, and East-1 by East.
        assertEquals(Arrays.asList("110 assigned by 100", "111 assigned by 110"), assignments(hq1001.getPkValue()));
        // the leaf org's account ends at its last assist version
        DynamicObject e1 = account("100103", 111);
        // The leaf org's account starts on the date of its change record and takes assist 901 from
        // that record's after-state.
        assertEquals("2024-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(e1.getDate("startdate")));
        assertEquals(901L, e1.getDynamicObjectCollection("checkitementry").get(0).getLong("asstactitem_id"));
        // The failed row leaves the existing account's P&L type at 2.
        assertEquals("2", account("2001", 100).getString("pltype"));

        Map<String, String> expected = new TreeMap<>();
        for (String ok : new String[]{"S1", "S2", "S3", "S4", "S5", "S6"}) {
            expected.put(ok, "1 success");
        }
        // The failed row gets status 2 and a JSON result keyed by a message code. Every other row
        // gets "1 success".
        expected.put("S7", "2 {\"39\":\"[\\\"2001\\\"]\"}");
        assertEquals(expected, statuses());
    }

    @Test
    void entryMergeDropsAccountRowsTheStagingRowLacks() {
        DynamicObject account = new DynamicObject();
        account.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", item(901L));
        DynamicObject staging = new DynamicObject();
        staging.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", item(902L));

        // The account starts with entry 901 and the staging row has 902. After the merge the
        // account holds only 902.
        MigrateAccountSaveServiceImpl.dealEntryProp(staging, account, "checkitementry", "asstactitem");

        List<Object> items = new ArrayList<>();
        account.getDynamicObjectCollection("checkitementry").forEach(e -> items.add(e.getDynamicObject("asstactitem").getPkValue()));
        assertEquals(Arrays.asList(902L), items);
    }

    /**
     * A bare object with only an id, enough to act as an entry's reference.
     */
    static DynamicObject item(long id) {
        DynamicObject item = new DynamicObject();
        item.set("id", id);
        return item;
    }

    /**
     * Reads the assignment rows of one account, ordered by using org.
     */
    static List<String> assignments(Object accountId) throws Exception {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("gl"), "select fuseorgid, fassignorgid from t_bd_accountusereg where fdataid = ?"
                + " order by fuseorgid", new Object[]{accountId})) {
            for (Row r : ds) {
                rows.add(r.getLong("fuseorgid") + " assigned by " + r.getLong("fassignorgid"));
            }
        }
        return rows;
    }

    @Test
    void refusesATableWithBalances() throws Exception {
        // Inserts a balance row for table 42 and org 100 ahead of the account views.
        IAccountVersionMigrateService service = boot(DATA.replace("'bd_accountview': [",
                "'gl_acctbalance': [{'id': 1, 'accounttable': 42, 'org': 100}], 'bd_accountview': ["));
        // The run throws, and no account 1001 is created for HQ.
        assertThrows(IllegalArgumentException.class, () -> service.saveAccFromMigrateByParamId(params(100L, 42L)));
        assertEquals(null, account("1001", 100));
    }

    @Test
    void selectedNumbersOnlyAndEachCallAnswersForItsOwnOrg() throws Exception {
        IAccountVersionMigrateService service = boot(DATA);
        // The first call integrates only 2001 for HQ and answers with HQ's number.
        assertEquals("HQ", service.saveAccFromMigrateByParamNum(params("HQ", "T42", "2001")).get("orgNumber"));
        // East's 100102 alone: its parent 1001 is not integrated yet
        Map<String, Object> result = service.saveAccFromMigrateByParamId(params(110L, 42L, "100102"));

        // The answer names the org of this call, "E", not the HQ of the previous call.
        assertEquals("E", result.get("orgNumber"));
        assertEquals(Arrays.asList("East 100102 S4 当前组织(East)，100102科目无上级科目或未分配上级科目，请先创建上级科目。"), failures(result));
        Map<String, String> statuses = statuses();
        assertEquals("2 {\"37\":\"[\\\"East\\\",\\\"100102\\\"]\"}", statuses.get("S4"));
        // S3 (East's 1001) was not selected, so its status stays unset. S7 keeps the failure
        // status from the first call.
        assertEquals("null null", statuses.get("S3"));
        assertEquals("2 {\"39\":\"[\\\"2001\\\"]\"}", statuses.get("S7"));
    }
}
