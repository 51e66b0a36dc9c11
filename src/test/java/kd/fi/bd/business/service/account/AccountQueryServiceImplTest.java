package kd.fi.bd.business.service.account;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;

class AccountQueryServiceImplTest {

    static String account(long id, long mid, String number, String ctrl, long createOrg, String start, String end,
                          String status, long table) {
        return "{'id': " + id + ", 'masterid': " + mid + ", 'number': '" + number + "', 'longnumber': '" + number
                + "', 'level': 1, 'isleaf': true, 'ctrlstrategy': '" + ctrl + "', 'createorg': " + createOrg
                + ", 'status': '" + status + "', 'accounttable': " + table + ", 'startdate': '" + start
                + "', 'enddate': '" + end + "'}";
    }

    /** 11 shared; 21/22 two versions of an account assigned to org 2 (and 22 to org 3); 31 private to org 2;
     *  41 not approved; 51 of another table. Period 1 ends 2024-01-31, period 2 ends 2024-06-30. */
    static final String DATA = "{'context': {'tenant': 't1', 'account': 'a1', 'user': 7}, 'entities': {"
            + "'bd_period': [{'id': 1, 'enddate': '2024-01-31'}, {'id': 2, 'enddate': '2024-06-30'}],"
            + "'bd_accountview': [" + account(11, 11, "1001", "5", 1, "1900-01-01", "2999-12-31", "C", 100) + ", "
            + account(21, 21, "2001", "2", 1, "1900-01-01", "2024-03-01", "C", 100) + ", "
            + account(22, 21, "2001", "2", 1, "2024-03-01", "2999-12-31", "C", 100) + ", "
            + account(31, 31, "3001", "7", 2, "1900-01-01", "2999-12-31", "C", 100) + ", "
            + account(41, 41, "4001", "5", 1, "1900-01-01", "2999-12-31", "A", 100) + ", "
            + account(51, 51, "5001", "5", 1, "1900-01-01", "2999-12-31", "C", 200) + "]},"
            + "'tables': {'t_bd_account_u': [{'fdataid': 21, 'fuseorgid': 2}, {'fdataid': 22, 'fuseorgid': 2},"
            + " {'fdataid': 22, 'fuseorgid': 3}],"
            + " 't_bd_accountusereg': [{'fdataid': 21, 'fuseorgid': 2}, {'fdataid': 22, 'fuseorgid': 2}]}}";

    static Set<Long> ids(DataSet ds) {
        Set<Long> ids = new TreeSet<>();
        for (Row row : ds) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void answersTheAccountsAnOrgMayUseAtAPeriod() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(DATA));
        IAccountQueryService service = BDGLServiceFactory.getService(IAccountQueryService.class);

        assertEquals(new TreeSet<>(Arrays.asList(11L, 21L, 31L)),
                ids(service.queryAccount(Collections.singleton(2L), 1L, 100L, null, "id,number")));
        assertEquals(new TreeSet<>(Arrays.asList(11L, 22L)),
                ids(service.queryAccount(Collections.singleton(3L), 2L, 100L, null, "id")));
        // table 0 means every table; the limit caps the answer (VoucherQueryUtils asks for threshold + 1)
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Set<Long> history = service.queryHistoryAccountIds(new HashSet<>(Collections.singleton(2L)), 0L,
                day.parse("2024-04-01"), day.parse("2024-12-31"), null, 0);
        assertEquals(new TreeSet<>(Arrays.asList(11L, 22L, 31L, 51L)), new TreeSet<>(history));
        assertEquals(2, service.queryHistoryAccountIds(Collections.singleton(2L), 0L, day.parse("2024-04-01"),
                day.parse("2024-12-31"), null, 2).size());
        // the facade (NEW) and the comparing mode (DEBUG) also leave out 21, which ended before the start date
        for (String pattern : new String[] {"NEW", "DEBUG"}) {
            DB.execute(DBRoute.of("fi"), "delete from t_fa_billparam");
            DB.execute(DBRoute.of("fi"), "insert into t_fa_billparam(fid, fparam, fvalue) values (1, 'fi.bd.account.query.pattern', ?)",
                    new Object[] {pattern});
            assertEquals(new TreeSet<>(Arrays.asList(11L, 22L, 31L)), ids(service.queryHistoryAccount("id", Collections.singleton(2L),
                    100L, day.parse("2024-04-01"), day.parse("2024-12-31"), null)));
        }
    }
}
