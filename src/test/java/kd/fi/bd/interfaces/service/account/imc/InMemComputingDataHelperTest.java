/*
 * Drives the in-memory account data build end to end: the host is loaded with two accounts of
 * table 100 and bill parameters that switch the feature on and point it at a temporary directory.
 * The gate existOrSubmitRepoInitTask is then asked about version 0. It answers false and starts a
 * build on background threads, so each test waits for those threads before it reads the newest row
 * of t_bd_imcdataversion.
 */
package kd.fi.bd.interfaces.service.account.imc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import host.Host;
import java.io.File;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.fileservice.FileServiceFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InMemComputingDataHelperTest {

    /**
     * Builds one single-quoted JSON account of table 100 whose master id equals its id; it is a
     * leaf exactly when level is 2, so account 11 (level 1) is a parent and 12 (level 2) a leaf.
     */
    static String account(long id, String number, String longNumber, int level, String ctrl) {
        return "{'id': " + id + ", 'masterid': " + id + ", 'number': '" + number + "', 'longnumber': '" + longNumber
            + "', 'level': " + level + ", 'isleaf': " + (level == 2) + ", 'enable': true, 'isjournal': false, 'isbank': false,"
            + " 'iscash': false, 'iscashequivalent': false, 'ismanual': false, 'ctrlstrategy': '" + ctrl + "', 'createorg': 1,"
            + " 'startdate': '2020-01-01', 'enddate': '2999-12-31', 'accounttable': 100}";
    }

    /**
     * Backslashes in the temporary path become forward slashes so that no escape sequence starts
     * inside the JSON string; the extra tables text goes right after the t_fa_billparam array, so
     * it must be empty or begin with a comma.
     */
    static String data(File localDir, String tables) {
        return "{'context': {'tenant': 't1', 'account': 'a1', 'user': 7},"
            + " 'entities': {'bd_accountview': [" + account(11, "1001", "1001", 1, "5") + ", "
            + account(12, "100101", "1001_100101", 2, "7") + "], 'bd_asstacttype': [{'id': 501, 'flexfield': 'f0001'}]},"
            + " 'tables': {'t_fa_billparam': [{'fid': 1, 'fparam': 'fi.bd.account.imc.enable', 'fvalue': '1'},"
            + " {'fid': 2, 'fparam': 'fi.bd.account.imc.localpath', 'fvalue': '" + localDir.getPath().replace('\\', '/') + "'}]"
            + tables + "}}";
    }

    // [id, status, dataurl] of the table's newest version once the background build and load are done (or after 10 s)
    static Object[] awaitLoaded(long table) throws InterruptedException {
        ThreadService.awaitIdle(10000);
        // Rows come sorted by fid descending and only the first is read, so the newest version
        // wins; null comes back when the table has no version row yet.
        return DB.query(DBRoute.of("fi"), "select fid, fstatus, fdataurl from t_bd_imcdataversion where facctableid = ? order by fid desc",
            new Object[]{table}, rs -> rs.next() ? new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3)} : null);
    }

    @Test
    void buildsIndexFilesAndMovesVersionToReady(@TempDir File dir) throws Exception {
        Host.boot();
        // Adds a use-org row for account 12, an exclusion row for account 11 and an assist row
        // that ties account 12 to assist type 501, so the build has rows in each of these tables.
        Host.load(JSON.parseObject(data(dir, ", 't_bd_account_u': [{'fdataid': 12, 'fuseorgid': 2}],"
            + " 't_bd_accountexc': [{'fdataid': 11, 'fuseorgid': 3}], 't_bd_accountasstactitem': [{'fid': 12, 'fasstactitemid': 501}]")));

        // the gate answers false and builds a first version in the background
        assertFalse(InMemComputingDataHelper.existOrSubmitRepoInitTask(100, 0));
        Object[] ver = awaitLoaded(100);

        assertEquals("2", ver[1]);
        assertTrue(FileServiceFactory.getAttachmentFileService().exists((String) ver[2]));
        // id and master id of each of the two accounts
        assertEquals(32, new File(dir, "a1/100/" + ver[0] + "/idx.bin").length());
        // Asked again with the id of the loaded version, the gate answers true.
        assertTrue(InMemComputingDataHelper.existOrSubmitRepoInitTask(100, (Long) ver[0]));
        // Removes the stored attachment so it does not stay in the file service after the test.
        FileServiceFactory.getAttachmentFileService().delete((String) ver[2]);
    }

    @Test
    void buildsTableWithoutUseExclusionOrAssistRows(@TempDir File dir) throws Exception {
        Host.boot();
        // Only the bill parameter table is given, yet the build still ends with status "2".
        Host.load(JSON.parseObject(data(dir, "")));

        assertFalse(InMemComputingDataHelper.existOrSubmitRepoInitTask(100, 0));
        Object[] ver = awaitLoaded(100);

        assertEquals("2", ver[1]);
        FileServiceFactory.getAttachmentFileService().delete((String) ver[2]);
    }
}
