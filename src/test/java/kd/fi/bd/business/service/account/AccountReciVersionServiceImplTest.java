package kd.fi.bd.business.service.account;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.vo.AccCheckAccountInfo;

class AccountReciVersionServiceImplTest {

    static String version(long id, long mid, String ctrl, String start, String end) {
        return "{'id': " + id + ", 'masterid': " + mid + ", 'number': '" + mid + "', 'longnumber': '" + mid
                + "', 'isleaf': true, 'accheck': true, 'ctrlstrategy': '" + ctrl + "', 'createorg': 1, 'status': 'C',"
                + " 'accounttable': 100, 'startdate': '" + start + "', 'enddate': '" + end + "'}";
    }

    static String row(long id, long mid, String ctrl, String start, String end) {
        return "{'fid': " + id + ", 'fmasterid': " + mid + ", 'fnumber': '" + mid + "', 'faccounttableid': 100,"
                + " 'fcreateorgid': 1, 'fctrlstrategy': '" + ctrl + "', 'fstatus': 'C', 'fisleaf': '1', 'faccheck': '1',"
                + " 'fstartdate': '" + start + "', 'fenddate': '" + end + "'}";
    }

    /** Master 21 (assigned to orgs 2 and 3) changes its reconciliation assists in March: 21 {801}, 22 {801, 802};
     *  shared master 81 keeps {801} over its two joined versions 81 and 82. */
    static String data(String extraAccounts, String extraRows) {
        return "{'context': {'tenant': 't1', 'account': 'a1', 'user': 7}, 'entities': {"
                + "'bd_period': [{'id': 2, 'enddate': '2024-06-30'}], 'bd_accounttable': [{'id': 100, 'org': 1}],"
                + " 'bd_accountview': [" + version(21, 21, "2", "1900-01-01", "2024-03-01") + ", "
                + version(22, 21, "2", "2024-03-01", "2999-12-31") + ", " + version(81, 81, "5", "1900-01-01", "2024-03-01")
                + ", " + version(82, 81, "5", "2024-03-01", "2999-12-31") + extraAccounts + "]},"
                + "'tables': {'t_bd_account': [" + row(21, 21, "2", "1900-01-01", "2024-03-01") + ", "
                + row(22, 21, "2", "2024-03-01", "2999-12-31") + ", " + row(81, 81, "5", "1900-01-01", "2024-03-01") + ", "
                + row(82, 81, "5", "2024-03-01", "2999-12-31") + extraRows + "],"
                + " 't_bd_account_u': [{'fdataid': 21, 'fuseorgid': 2}, {'fdataid': 22, 'fuseorgid': 2},"
                + " {'fdataid': 22, 'fuseorgid': 3}, {'fdataid': 81, 'fuseorgid': 1}, {'fdataid': 82, 'fuseorgid': 1}],"
                + " 't_bd_accountusereg': [{'fdataid': 21, 'fuseorgid': 2}, {'fdataid': 22, 'fuseorgid': 2}],"
                + " 't_bd_accountasstactitem': [{'fid': 21, 'fasstactitemid': 801, 'fenaccheck': '1'},"
                + " {'fid': 22, 'fasstactitemid': 801, 'fenaccheck': '1'}, {'fid': 22, 'fasstactitemid': 802, 'fenaccheck': '1'},"
                + " {'fid': 22, 'fasstactitemid': 803, 'fenaccheck': '0'}, {'fid': 81, 'fasstactitemid': 801, 'fenaccheck': '1'},"
                + " {'fid': 82, 'fasstactitemid': 801, 'fenaccheck': '1'}]}}";
    }

    /** Each group as "version ids:assists". */
    static Set<String> groups(Collection<AccCheckAccountInfo> infos) {
        Set<String> out = new TreeSet<>();
        for (AccCheckAccountInfo info : infos) {
            out.add(info.getAccountIds() + ":" + (info.getAssists() == null ? null : new TreeSet<>(info.getAssists())));
        }
        return out;
    }

    @Test
    void groupsLeafVersionsByTheirReconciliationAssists() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(data("", "")));
        IAccountReciVersionService service = BDGLServiceFactory.getService(IAccountReciVersionService.class);

        assertEquals(new TreeSet<>(Arrays.asList("[21]:[801]", "[22]:[801, 802]", "[81, 82]:[801]")),
                groups(service.queryHistorAccheckAccounts(2L, 100L, 0L, null)));
        Map<Long, Set<AccCheckAccountInfo>> byOrg = service.queryAccheckAccounts(new HashSet<>(Arrays.asList(2L, 3L)), 100L, 2L, null);
        assertEquals(new TreeSet<>(Arrays.asList("[22]:[801, 802]", "[82]:[801]")), groups(byOrg.get(2L)));
        assertEquals(new TreeSet<>(Arrays.asList("[22]:[801, 802]", "[82]:[801]")), groups(byOrg.get(3L)));
        assertEquals(new TreeSet<>(Arrays.asList(21L)), new TreeSet<>(service.queryCurrOrgAccCheckIdsById(2L, 21L)));
    }

    @Test
    void aSharedVersionInSeveralUsageRowsIsGroupedOnce() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(data("", "").replace("{'fdataid': 82, 'fuseorgid': 1}",
                "{'fdataid': 82, 'fuseorgid': 1}, {'fdataid': 82, 'fuseorgid': 2}")));
        IAccountReciVersionService service = BDGLServiceFactory.getService(IAccountReciVersionService.class);

        assertEquals(new TreeSet<>(Arrays.asList("[21]:[801]", "[22]:[801, 802]", "[81, 82]:[801]")),
                groups(service.queryAccheckAccounts(Collections.singleton(2L), 100L, 0L, null).get(2L)));
    }

    @Test
    void versionsWithoutReconciliationAssistsFormAGroupInsteadOfFailing() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(data(", " + version(91, 91, "5", "1900-01-01", "2024-03-01") + ", "
                + version(92, 91, "5", "2024-03-01", "2999-12-31"), ", " + row(91, 91, "5", "1900-01-01", "2024-03-01")
                + ", " + row(92, 91, "5", "2024-03-01", "2999-12-31"))));
        IAccountReciVersionService service = BDGLServiceFactory.getService(IAccountReciVersionService.class);

        assertEquals(new TreeSet<>(Arrays.asList("[21]:[801]", "[22]:[801, 802]", "[81, 82]:[801]", "[91, 92]:null")),
                groups(service.queryHistorAccheckAccounts(2L, 100L, 0L, null)));
        assertEquals(new TreeSet<>(Arrays.asList("[21]:[801]", "[22]:[801, 802]", "[81, 82]:[801]", "[91, 92]:null")),
                groups(service.queryAccheckAccounts(2L, 100L, 0L, null)));
    }
}
