/*
 * Checks which accounts of table 100 org 2 may use, with five accounts loaded both as
 * bd_accountview entities and as t_bd_account rows holding the same values. Master 21 has two
 * versions that meet on 2024-03-01, so results depend on the date passed. Account 41 is not
 * approved and appears in no result.
 */
package kd.fi.bd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AccountUtilsTest {

    /**
     * Builds an account entity whose number is its master id; each one is a leaf of table 100 with
     * enable '1'.
     */
    static String account(long id, long mid, String ctrl, long createOrg, String start, String end, String status) {
        return "{'id': " + id + ", 'masterid': " + mid + ", 'number': '" + mid + "', 'ctrlstrategy': '" + ctrl
                + "', 'createorg': " + createOrg + ", 'status': '" + status + "', 'enable': '1', 'isleaf': true,"
                + " 'accounttable': 100, 'startdate': '" + start + "', 'enddate': '" + end + "'}";
    }

    /**
     * Same values as account(), but with the column names of t_bd_account.
     */
    static String row(long id, long mid, String ctrl, long createOrg, String start, String end, String status) {
        return "{'fid': " + id + ", 'fmasterid': " + mid + ", 'faccounttableid': 100, 'fcreateorgid': " + createOrg
                + ", 'fctrlstrategy': '" + ctrl + "', 'fstatus': '" + status + "', 'fstartdate': '" + start
                + "', 'fenddate': '" + end + "'}";
    }

    /** 11 shared; 21/22 two versions assigned to org 2; 31 created by org 2 (private); 41 shared but not approved. */
    static final String DATA = "{'context': {'tenant': 't1', 'account': 'a1', 'user': 7}, 'entities': {"
            + "'bd_period': [{'id': 2, 'enddate': '2024-06-30'}], 'bd_accountview': ["
            + account(11, 11, "5", 1, "1900-01-01", "2999-12-31", "C") + ", " + account(21, 21, "2", 1, "1900-01-01", "2024-03-01", "C")
            + ", " + account(22, 21, "2", 1, "2024-03-01", "2999-12-31", "C") + ", " + account(31, 31, "7", 2, "1900-01-01", "2999-12-31", "C")
            + ", " + account(41, 41, "5", 1, "1900-01-01", "2999-12-31", "A") + "]},"
            + "'tables': {'t_bd_account': [" + row(11, 11, "5", 1, "1900-01-01", "2999-12-31", "C") + ", "
            + row(21, 21, "2", 1, "1900-01-01", "2024-03-01", "C") + ", " + row(22, 21, "2", 1, "2024-03-01", "2999-12-31", "C")
            + ", " + row(31, 31, "7", 2, "1900-01-01", "2999-12-31", "C") + ", " + row(41, 41, "5", 1, "1900-01-01", "2999-12-31", "A") + "],"
            + " 't_bd_account_u': [{'fdataid': 21, 'fuseorgid': 2}, {'fdataid': 22, 'fuseorgid': 2}, {'fdataid': 31, 'fuseorgid': 2}],"
            + " 't_bd_accountusereg': [{'fdataid': 21, 'fuseorgid': 2}, {'fdataid': 22, 'fuseorgid': 2}]}}";

    static TreeSet<Long> set(Long... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    /**
     * Reads the filter's value as the list of ids; the filter must hold a collection of Long.
     */
    static TreeSet<Long> inIds(QFilter idFilter) {
        return new TreeSet<>((Collection<Long>) idFilter.getValue());
    }

    @Test
    void findsTheAccountsAnOrgMayUse() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(DATA));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

        // On 2024-01-31 master 21 is in its first version, so 21 is returned; 22 only starts on
        // 2024-03-01.
        assertEquals(set(11L, 21L, 31L), new TreeSet<>(AccountUtils.getAccountIds(2L, 100L, day.parse("2024-01-31"), null)));
        // With no date, the second version 22 takes the place of 21.
        assertEquals(set(11L, 22L, 31L), new TreeSet<>(AccountUtils.getAccountIds(2L, 100L, null, null)));
        // The history range covers 2024, during which both versions of master 21 were valid, so
        // both appear.
        assertEquals(set(11L, 21L, 22L, 31L), new TreeSet<>(AccountUtils.queryHistoryAcctIds(2L, 100L,
                day.parse("2024-01-01"), day.parse("2024-12-31"))));
        TreeSet<Long> visible = new TreeSet<>();
        // Applies the org 2 base data filter to bd_accountview and collects the ids it lets
        // through.
        for (DynamicObject o : QueryServiceHelper.query("bd_accountview", "id", new QFilter[]{AccountUtils.getBaseDataFilter(2L)})) {
            visible.add(o.getLong("id"));
        }
        // Both versions of master 21 pass; 41 does not.
        assertEquals(set(11L, 21L, 22L, 31L), visible);
        assertEquals(Long.valueOf(100L), AccountUtils.getAccountTableIdByMasterId(21L));
        // An unknown master id gives null rather than a default table.
        assertNull(AccountUtils.getAccountTableIdByMasterId(99L));
        // no licence is held here, so the common-assist licence check answers without one
        assertFalse(AccountTableUtil.getHasLicense().getHasLicense());
    }

    @Test
    void baseAccountFilterNarrowsByTheGivenMastersOrIds() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(DATA));

        // With no masters or ids given, the filter lists the current ids 11, 22 and 31.
        assertEquals(set(11L, 22L, 31L), inIds(AccountUtils.getBaseAcctFilter(2L, 2L, 100L, null, null)));
        // Master 21 narrows the list to its current version, 22.
        assertEquals(set(22L), inIds(AccountUtils.getBaseAcctFilter(2L, 2L, 100L, new HashSet<>(Collections.singleton(21L)), null)));
        // Of ids 11 and 21, only 11 is among the current ids, so 21 is dropped.
        assertEquals(set(11L), inIds(AccountUtils.getBaseAcctFilter(2L, 2L, 100L, null, Arrays.asList(11L, 21L))));
    }
}
