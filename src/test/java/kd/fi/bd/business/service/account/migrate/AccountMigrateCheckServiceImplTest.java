/*
 * Checks that the migration check service reports, per org, every staged account that breaks a
 * consistency rule, together with its message. check() boots a fresh host for each call and loads
 * the ORGS fixture plus the given bd_account_migrate rows. It then calls the service with the org
 * number "HQ" and the table number "T42". answers() flattens each failure map into an "org account
 * source message" string. The ORGS fixture is shared with AccountVersionMigrateServiceImplTest.
 */
package kd.fi.bd.business.service.account.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateCheckService;

class AccountMigrateCheckServiceImplTest {

    // Orgs HQ 100 > East 110 > East-1 111; table 42 belongs to HQ.
    static final String ORGS = "'bos_org': [{'id': 100, 'number': 'HQ', 'name': 'HQ'}, {'id': 110, 'number': 'E', 'name': 'East'},"
            + " {'id': 111, 'number': 'E1', 'name': 'East-1'}],"
            + "'bos_org_structure': [{'id': 1, 'view': 10, 'org': 100}, {'id': 2, 'view': 10, 'org': 110, 'parent': 100},"
            + " {'id': 3, 'view': 10, 'org': 111, 'parent': 110}],"
            + "'bd_accounttable': [{'id': 42, 'number': 'T42', 'name': 'Chart A', 'org': 100}],"
            + "'bd_asstacttype': [{'id': 901, 'number': 'C', 'name': 'Customer', 'flexfield': 'f0001'}],";

    /** A migration row of table 42; extra is more JSON properties (or ""). */
    static String row(int id, String number, String longNumber, int level, long org, String extra) {
        // The level is passed apart from the long number so a test can make them disagree. The
        // extra text is pasted before the closing brace, so it must begin with ", ".
        return "{'id': " + id + ", 'srcaccount': 'S" + id + "', 'number': '" + number + "', 'longnumber': '" + longNumber
                + "', 'level': " + level + ", 'name': 'N" + number + "', 'createorg': " + org + ", 'accounttable': 42, 'enable': '1',"
                + " 'accrualdirection': '1', 'orgcontrollevel': 1, 'acctcurrency': 'nocurrency'" + extra + "}";
    }

    /**
     * Each call reboots and reloads, so no test sees rows left by another.
     */
    static Map<String, Object> check(String rows) throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{'context': {'tenant': 't1', 'account': 'b', 'user': 1}, 'entities': {" + ORGS
                + "'bd_account_migrate': [" + rows + "]}}"));
        Map<String, Object> params = new HashMap<>();
        params.put("org", "HQ");
        params.put("accounttable", "T42");
        return BDGLServiceFactory.getService(IAccountMigrateCheckService.class).checkAccMidTableDataByParamNum(params);
    }

    @SuppressWarnings("unchecked")
    static List<String> answers(Map<String, Object> result) {
        List<String> answers = new ArrayList<>();
        // The "result" entry holds a list of failure maps, which is why the cast is unchecked.
        for (Map<String, Object> failure : (List<Map<String, Object>>) result.get("result")) {
            answers.add(failure.get("orgId") + " " + failure.get("accNumber") + " " + failure.get("srcAccId") + " " + failure.get("errorMessage"));
        }
        return answers;
    }

    @Test
    void answersTheFailedAccountsOfEachOrgWithTheirMessages() throws Exception {
        // HQ: cash 1001 > non-cash 100101; East: both cash, but its 100101 is entered on the other side;
        // 2001 is at HQ and East-1 but not at East in between.
        Map<String, Object> result = check(row(1, "1001", "1001", 1, 100, ", 'iscash': true") + ","
                + row(2, "100101", "1001_100101", 2, 100, "") + ","
                + row(3, "1001", "1001", 1, 110, ", 'iscash': true") + ","
                + row(4, "100101", "1001_100101", 2, 110, ", 'iscash': true, 'accrualdirection': '-1'") + ","
                + row(5, "2001", "2001", 1, 100, "") + "," + row(6, "2001", "2001", 1, 111, ""));

        // Failures come in org order: HQ, East, East-1. Row 2 fails because its parent 1001 is
        // cash and it is not. Row 4 gets two messages joined by "\n": its direction -1 differs
        // from HQ's 100101 and from its own parent 1001. Row 6 (2001 at East-1, with no East row
        // in between) is reported as a wrong long number.
        List<String> expected = new ArrayList<>();
        expected.add("100 100101 S2 当前组织（HQ）：上级科目“1001”是现金科目，此科目（100101）不是。");
        expected.add("110 100101 S4 上级组织（HQ）科目“100101”的录入方向为1，当前组织（East）的此科目为-1。\n"
                + "当前组织（East）：上级科目（1001）科目的录入方向为1，当前科目（100101）为-1。");
        expected.add("111 2001 S6 组织：East-1的2001科目，长编码不正确。");
        assertEquals(expected, answers(result));
        // Three accounts fail, so a failed account with two messages still counts once. The table
        // id comes back as a Long.
        assertEquals(3, result.get("failedCount"));
        assertEquals(42L, result.get("accountTableId"));
    }

    @Test
    void messagesNameTheAccountAndTheCurrentOrg() throws Exception {
        // HQ's 1001 has the Customer assist that East's 1001 lacks; HQ's 100102 is at level 3 with a two-part long number.
        String customer = ", 'checkitementry': [{'asstactitem': {'_entity': 'bd_asstacttype', 'id': 901}, 'enaccheck': true,"
                + " 'isrequire': true, 'isdetail': true}]";
        Map<String, Object> result = check(row(1, "1001", "1001", 1, 100, customer) + ","
                + row(2, "100102", "1001_100102", 3, 100, customer) + "," + row(3, "1001", "1001", 1, 110, ""));

        // HQ's 100102 fails because level 3 does not match its two-part long number. East's 1001
        // fails because it lacks HQ's Customer assist.
        List<String> expected = new ArrayList<>();
        expected.add("100 100102 S2 组织：HQ的100102科目，长编码不正确。");
        expected.add("110 1001 S3 上级组织（HQ）科目（1001）有'Customer'核算维度，当前组织（East）的此科目未包含该维度。");
        assertEquals(expected, answers(result));
    }
}
