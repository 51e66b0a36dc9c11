/*
 * Checks that the migration query service filters staged rows and change records, and builds an
 * account tree from header infos. Rows must match the table, the creating orgs and the numbers,
 * and must be enabled. Tree building links each header to the one whose long number is its parent
 * path.
 */
package kd.fi.bd.business.service.account.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateQueryService;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.accountmigrate.AccountMigrateHeaderInfo;
import kd.fi.bd.vo.accountmigrate.AccountMigrateVO;

class AccountMigrateQueryServiceImplTest {

    /**
     * The header id is always 0, and every header uses create org 100 and table 42. Only the
     * source id, number, long number and level vary.
     */
    static AccountMigrateHeaderInfo header(String src, String number, String longNumber, int level) {
        AccountMigrateHeaderInfo header = new AccountMigrateHeaderInfo(0L);
        header.setSrcAccountId(src);
        header.setNumber(number);
        header.setLongNumber(longNumber);
        header.setLevel(level);
        header.setCreateOrgId(100L);
        header.setAccountTableId(42L);
        return header;
    }

    @Test
    void queriesRecordsAndBuildsTheAccountTree() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{'context': {'tenant': 't1', 'account': 'b', 'user': 1}, 'entities': {'bd_account_migrate': ["
                + "{'id': 1, 'srcaccount': 'S1', 'number': '1001', 'accounttable': 42, 'createorg': 100, 'enable': '1'},"
                + "{'id': 2, 'srcaccount': 'S2', 'number': '1002', 'accounttable': 42, 'createorg': 100, 'enable': '0'},"
                + "{'id': 3, 'srcaccount': 'S3', 'number': '1001', 'accounttable': 43, 'createorg': 100, 'enable': '1'},"
                + "{'id': 4, 'srcaccount': 'S4', 'number': '1001', 'accounttable': 42, 'createorg': 110, 'enable': '1'}],"
                + "'bd_asstaccount_change': [{'id': 1, 'srcaccount': 'S1', 'startdate': '2024-03-01', 'afterassistinfo': '[]'},"
                + "{'id': 2, 'srcaccount': 'S9', 'startdate': '2024-04-01'}]}}"));
        IAccountMigrateQueryService service = BDGLServiceFactory.getService(IAccountMigrateQueryService.class);

        // enabled rows of table 42 created by org 100
        List<String> found = new ArrayList<>();
        for (DynamicObject row : service.queryAccountMigrate(42L, Collections.singleton(100L), "number,srcaccount",
                new HashSet<>(Arrays.asList("1001", "1002")))) {
            found.add(row.getString("srcaccount"));
        }
        // Row 2 is disabled, row 3 belongs to table 43 and row 4 was created by org 110, so only
        // S1 remains.
        assertEquals(Arrays.asList("S1"), found);
        // Only change 1 carries source account S1. Change 2 belongs to S9.
        DynamicObject[] changes = service.queryAssistChangeRecordsBySrcAccountIds(Collections.singleton("S1"));
        assertEquals(1, changes.length);

        // parents come before children; a row whose parent is missing, and a second first-level row, are left out
        LinkedHashSet<AccountMigrateHeaderInfo> headers = new LinkedHashSet<>(Arrays.asList(header("S1", "1001", "1001", 1),
                header("S2", "100101", "1001_100101", 2), header("S3", "10010101", "1001_100101_10010101", 3),
                header("S4", "100199", "1001_100188_100199", 3), header("S5", "2001", "2001", 1)));
        BiTreeNode<String, AccountMigrateVO> root = service.buildAccountTreeNode(headers);
        List<String> tree = new ArrayList<>();
        // Pre-order visits the root first. The root has a null parent id, and each child records
        // its parent's source account id.
        root.preTravel(node -> tree.add(node.getId() + "<" + node.getParentId() + ":" + node.getData().getSrcParentAccId()));
        assertEquals(Arrays.asList("1001<null:null", "100101<1001:S1", "10010101<100101:S2"), tree);
    }
}
