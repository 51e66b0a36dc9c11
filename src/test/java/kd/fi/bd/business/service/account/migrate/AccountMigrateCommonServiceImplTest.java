/*
 * Checks three helpers of the migration common service. The first builds an org subtree below an
 * account table's org. The second turns ordered assist-change records into dated versions. The
 * third turns an assist-change JSON string into check-item entries on an account.
 */
package kd.fi.bd.business.service.account.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateCommonService;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.OrgVO;

class AccountMigrateCommonServiceImplTest {

    @Test
    void orgTreeVersionRecordsAndAssistEntries() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{'context': {'tenant': 't1', 'account': 'b', 'user': 1}, 'entities': {"
                + "'bos_org': [{'id': 100, 'name': 'HQ'}, {'id': 110, 'name': 'East'}, {'id': 111, 'name': 'East-1'}, {'id': 200, 'name': 'Other'}],"
                + "'bos_org_structure': [{'id': 1, 'view': 10, 'org': 100}, {'id': 2, 'view': 10, 'org': 110, 'parent': 100},"
                + " {'id': 3, 'view': 10, 'org': 111, 'parent': 110}, {'id': 4, 'view': 10, 'org': 200}],"
                + "'bd_accounttable': [{'id': 42, 'org': 100}],"
                + "'bd_asstacttype': [{'id': 901, 'name': 'Customer'}, {'id': 902, 'name': 'Project'}],"
                + "'bd_asstaccount_change': ["
                + "{'id': 1, 'srcaccount': 'S1', 'startdate': '2024-03-01', 'beforeassistinfo': '', 'afterassistinfo': 'a'},"
                + "{'id': 2, 'srcaccount': 'S1', 'startdate': '2024-06-01', 'beforeassistinfo': 'b', 'afterassistinfo': 'c'}]}}"));
        IAccountMigrateCommonService service = BDGLServiceFactory.getService(IAccountMigrateCommonService.class);

        // East with its children, hung under a bare copy of HQ; East alone; an org outside the table's tree
        BiTreeNode<Long, OrgVO> east = service.buildOrgTreeNode(110L, true, 42L);
        assertEquals(Arrays.asList(110L, 111L), east.collect(BiTreeNode::getId));
        assertEquals("HQ", east.getParent().getData().getName());
        assertEquals(1, east.getParent().getChild().size());
        // When children are not requested, East comes back without its child East-1.
        assertEquals(0, service.buildOrgTreeNode(110L, false, 42L).getChild().size());
        // Org 200 is not under table 42's org 100, so the call throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.buildOrgTreeNode(200L, true, 42L));

        // each record's before-state holds from the previous change; the last after-state from its own date
        List<String> versions = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The stored changes are copied and sorted by ascending start date, the order the expected
        // list follows.
        List<DynamicObject> changes = new ArrayList<>(EntityStore.all("bd_asstaccount_change"));
        changes.sort((a, b) -> a.getDate("startdate").compareTo(b.getDate("startdate")));
        for (Tuple<Date, String> version : service.parseVersionRecords(changes)) {
            versions.add(day.format(version.item1) + " " + version.item2);
        }
        // Worked trace: the first version starts on 1900-01-01 with change 1's before-state ''. It
        // is followed by 2024-03-01 with change 2's before-state 'b', and then 2024-06-01 with
        // change 2's after-state 'c'. Change 1's after-state 'a' does not appear.
        assertEquals(Arrays.asList("1900-01-01 ", "2024-03-01 b", "2024-06-01 c"), versions);

        // assist ids come as JSON numbers
        DynamicObject account = new DynamicObject();
        // Entries keep the input order, Project before Customer. The seq comes from srcseq, and
        // isaccheck "1" becomes enaccheck true.
        service.assItemChangeInfoTransferToAssItemEntry("[{\"assistitemid\":902,\"isaccheck\":\"0\",\"srcseq\":2},"
                + "{\"assistitemid\":901,\"isaccheck\":\"1\",\"srcseq\":1}]", account);
        List<String> entries = new ArrayList<>();
        for (DynamicObject entry : account.getDynamicObjectCollection("checkitementry")) {
            entries.add(entry.getDynamicObject("asstactitem").getString("name") + " " + entry.getBoolean("enaccheck") + " " + entry.getInt("seq"));
        }
        assertEquals(Arrays.asList("Project false 2", "Customer true 1"), entries);
        // an item without an assist id is left out
        service.assItemChangeInfoTransferToAssItemEntry("[{\"isaccheck\":\"1\"},{\"assistitemid\":901,\"isaccheck\":\"1\"}]", account);
        assertEquals(1, account.getDynamicObjectCollection("checkitementry").size());
    }
}
