/*
 * Runs synData through the host against seeded account books and their assist rows, then reads the
 * rows back. The argument maps each account table id to the assists to copy onto that table's
 * books.
 */
package kd.fi.bd.business.service.comassist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import org.junit.jupiter.api.Test;

class AccountTabComAsstSynServiceImplTest {
    @Test
    void replacesBookAssistsOfSyncedTablesOnly() throws Exception {
        Host.boot();
        // Books 11 and 12 sit on table 5 and book 13 on table 6. Table 5's entry with comAssistId
        // 0 leaves no row in the result, so only assist 300 is written.
        String result = Host.run("{'tables': {"
                        + "'t_bd_accountbooks': [{'fid': 11, 'faccounttableid': 5}, {'fid': 12, 'faccounttableid': 5}, {'fid': 13, 'faccounttableid': 6}],"
                        + "'t_bd_accountbooks_cae': [{'fentryid': 1, 'fid': 11, 'fcomassistid': 900, 'fseq': 1}, {'fentryid': 2, 'fid': 13, 'fcomassistid': 901, 'fseq': 1}]}}",
                "IAccountTabComAsstSynService", "synData",
                "{'5': [{'comAssistId': 300, 'seq': 1, 'isBalanced': true}, {'comAssistId': 0, 'seq': 2}], '6': []}");
        assertEquals("null", result);
        List<String> rows = new ArrayList<>();
        // Ordering by fid then fcomassistid keeps the joined row string stable.
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("fi"), "select fid, fcomassistid, fseq, fisbalanced from t_bd_accountbooks_cae order by fid, fcomassistid")) {
            for (Row row : ds) {
                rows.add(row.getLong("fid") + ":" + row.getLong("fcomassistid") + ":" + row.getInteger("fseq") + ":" + row.getBoolean("fisbalanced"));
            }
        }
        // book 11 loses its old assist, book 12 gets the table's one valid assist, book 13 (table 6, nothing to sync) keeps its own
        assertEquals("[11:300:1:true, 12:300:1:true, 13:901:1:false]", rows.toString());
    }
}
