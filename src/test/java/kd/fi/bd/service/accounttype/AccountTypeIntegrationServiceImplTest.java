/*
 * Checks how asking for the parent of a top-level account type in table 5, type "0", reshapes the
 * tree. Once a second top-level number arrives, a preset root is created and the former top-level
 * type is moved under it with its subtree.
 */
package kd.fi.bd.service.accounttype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountTypeIntegrationServiceImplTest {
    /**
     * Two types: A01 at level 1 and its child A0101 at level 2, with long numbers joined by a dot.
     */
    private static final String DATA = "{'entities': {'bd_accounttype': ["
            + "{'id': 101, 'number': 'A01', 'longnumber': 'A01', 'fullname': 'Cash', 'level': 1, 'accounttableid': 5, 'accounttype': '0', 'masterid': 101},"
            + "{'id': 102, 'number': 'A0101', 'longnumber': 'A01.A0101', 'fullname': 'Cash.Petty', 'level': 2, 'parent': 101, 'accounttableid': 5, 'accounttype': '0', 'masterid': 102}]}}";

    private final AccountTypeIntegrationService service = new AccountTypeIntegrationServiceImpl();

    @BeforeEach
    void boot() throws Exception {
        // Each test reboots and reloads, so rows changed by one test do not reach the other.
        Host.boot();
        Host.load(JSON.parseObject(DATA));
    }

    @Test
    void secondTopLevelTypeGetsPresetRootAndPushesExistingDown() {
        // A02 would sit next to A01 at the top, so the call creates a root numbered 0PRESET with
        // classify "1" and its own id as master id, and returns that root's id.
        long rootId = service.getParentAccountTypeId(5, "0", "A02");
        DynamicObject root = EntityStore.find("bd_accounttype", rootId);
        assertEquals("0PRESET", root.getString("number"));
        assertEquals("1", root.getString("classify"));
        assertEquals(rootId, root.getLong("masterid"));
        DynamicObject former = EntityStore.find("bd_accounttype", 101L);
        assertEquals(2, former.getInt("level"));
        assertEquals("0PRESET.A01", former.getString("longnumber"));
        assertEquals(rootId, former.getLong("parent"));
        DynamicObject child = EntityStore.find("bd_accounttype", 102L);
        // The child's level rises by one along with its parent's, while its parent link stays 101.
        assertEquals(3, child.getInt("level"));
        assertEquals(101L, child.getLong("parent"));
        // the root exists now: a later call finds it and moves nothing again
        assertEquals(rootId, service.getParentAccountTypeId(5, "0", "A03"));
        assertEquals(2, EntityStore.find("bd_accounttype", 101L).getInt("level"));
    }

    @Test
    void onlyTopLevelTypeHasNoParent() {
        // A01 is already the only top-level number, so no parent is needed: 0 comes back and no
        // row is added.
        assertEquals(0, service.getParentAccountTypeId(5, "0", "A01"));
        assertEquals(2, EntityStore.all("bd_accounttype").size());
    }
}
