/*
 * Checks that IAccountQueryFacadeService answers an org's account ids either from the database or
 * from an in-memory index, depending on parameters in t_fa_billparam. A size parameter makes an
 * oversized answer throw. The memory switch, once on, makes the facade build a local repo in the
 * background and answer from it. The test changes those parameter rows between calls on one
 * facade, so each call reads the current rows.
 */
package kd.fi.bd.business.service.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.ThreadService;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.interfaces.service.account.imc.repo.ImcRepoServiceImpl;

class AccountQueryFacadeRouteTest {

    /**
     * Combines fixed accounts with the given parameter rows. Account 11 has strategy "5", account
     * 22 (master 21) starts 2024-03-01 and is assigned to org 2, and account 31 is created by org
     * 2.
     */
    static String data(String params) {
        return "{'context': {'tenant': 't1', 'account': 'a1', 'user': 7}, 'entities': {"
                + "'bd_period': [{'id': 2, 'enddate': '2024-06-30'}], 'bd_accountview': ["
                + AccountQueryServiceImplTest.account(11, 11, "1001", "5", 1, "1900-01-01", "2999-12-31", "C", 100) + ", "
                + AccountQueryServiceImplTest.account(22, 21, "2001", "2", 1, "2024-03-01", "2999-12-31", "C", 100) + ", "
                + AccountQueryServiceImplTest.account(31, 31, "3001", "7", 2, "1900-01-01", "2999-12-31", "C", 100) + "]},"
                + "'tables': {'t_fa_billparam': [" + params + "], 't_bd_account_u': [{'fdataid': 22, 'fuseorgid': 2}]}}";
    }

    /**
     * Asks for org 2's ids in table 100 at period 2, which ends 2024-06-30. The TreeSet makes the
     * comparison independent of order.
     */
    static Set<Long> queryIds(IAccountQueryFacadeService facade) {
        return new TreeSet<>(facade.queryId(Collections.singleton(2L), 100L, 2L, null));
    }

    @Test
    void answersFromTheDatabaseOrTheMemoryIndexWithinTheSizeLimit(@TempDir File dir) throws Exception {
        Host.boot();
        // The parameter fi.bd.account.maxQueryIdSize is set to 2.
        Host.load(JSON.parseObject(data("{'fid': 1, 'fparam': 'fi.bd.account.maxQueryIdSize', 'fvalue': '2'}")));
        IAccountQueryFacadeService facade = BDGLServiceFactory.getService(IAccountQueryFacadeService.class);
        // three accounts for org 2 exceed a limit of two
        assertThrows(KDBizException.class, () -> queryIds(facade));
        // Raising the limit to 10 in the table lets the same facade return all three accounts,
        // without building a new one.
        DB.execute(DBRoute.of("fi"), "update t_fa_billparam set fvalue = '10' where fid = 1");
        assertEquals(new TreeSet<>(Arrays.asList(11L, 22L, 31L)), queryIds(facade));

        // memory computing on: the first query builds the index; once it is ready, a use row removed from the
        // database afterwards still shows in the memory answer, and disappears when memory computing is off again
        Host.boot();
        Host.load(JSON.parseObject(data("{'fid': 1, 'fparam': 'fi.bd.account.imc.enable', 'fvalue': '1'},"
                + " {'fid': 2, 'fparam': 'fi.bd.account.imc.localpath', 'fvalue': '" + dir.getPath().replace('\\', '/') + "'}")));
        assertEquals(new TreeSet<>(Arrays.asList(11L, 22L, 31L)), queryIds(facade));
        // Waits for the background work started by the first query before the repo is checked.
        ThreadService.awaitIdle(30000);
        // Takes the highest version id, or 0 if the table is empty.
        long ver = DB.query(DBRoute.of("fi"), "select max(fid) from t_bd_imcdataversion", rs -> rs.next() ? rs.getLong(1) : 0L);
        assertTrue(new ImcRepoServiceImpl().existsRepo(100, ver));
        DB.execute(DBRoute.of("fi"), "delete from t_bd_account_u where fdataid = 22");
        assertEquals(new TreeSet<>(Arrays.asList(11L, 22L, 31L)), queryIds(facade));
        // Setting the memory flag to '0' sends the query back to the database, where the use row
        // of 22 is now gone.
        DB.execute(DBRoute.of("fi"), "update t_fa_billparam set fvalue = '0' where fid = 1");
        assertEquals(new TreeSet<>(Arrays.asList(11L, 31L)), queryIds(facade));
    }
}
