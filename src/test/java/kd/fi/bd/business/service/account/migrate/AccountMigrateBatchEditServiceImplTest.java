/*
 * Checks batch editing of migration rows. The test builds the edit form's show parameter for
 * chosen ids and reads those ids back from it. It then sets one property on them and confirms that
 * only those rows change and that an unknown property is refused.
 */
package kd.fi.bd.business.service.account.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.impl.EntityStore;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateBatchEditService;

class AccountMigrateBatchEditServiceImplTest {

    @Test
    void setsOnePropertyOnTheChosenRecords() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{'context': {'tenant': 't1', 'account': 'b', 'user': 1}, 'entities': {'bd_account_migrate': ["
                + "{'id': 1, 'srcaccount': 'S1', 'number': '1001', 'isbank': false}, {'id': 2, 'srcaccount': 'S2', 'number': '1002', 'isbank': false},"
                + "{'id': 3, 'srcaccount': 'S3', 'number': '1003', 'isbank': false}]}}"));
        IAccountMigrateBatchEditService service = BDGLServiceFactory.getService(IAccountMigrateBatchEditService.class);

        // The id list is passed as a mutable ArrayList. The form must open as
        // bd_accmigrate_batchedit in non-modal mode.
        FormShowParameter form = service.buildBatchEditFormShowParameter(new ArrayList<>(Arrays.asList(1L, 3L)));
        assertEquals("bd_accmigrate_batchedit", form.getFormId());
        assertEquals(ShowType.NonModal, form.getOpenStyle().getShowType());
        // The ids come back from the form parameter in the order they were put in, [1, 3].
        List<Long> ids = service.extractIdsToUpdateFromFormShowParameter(form);
        assertEquals(Arrays.asList(1L, 3L), ids);

        // Sets isbank to true on rows 1 and 3 only. Row 2 is the control and must stay false.
        OperationResult result = service.doBatchEdit(ids, "isbank", true);
        assertTrue(result.isSuccess());
        List<String> rows = new ArrayList<>();
        // Reads every stored row. The rows are sorted before the comparison because the store's
        // order is not asserted.
        for (DynamicObject row : EntityStore.all("bd_account_migrate")) {
            rows.add(row.getString("number") + " " + row.getString("srcaccount") + " " + row.getBoolean("isbank"));
        }
        rows.sort(null);
        assertEquals(Arrays.asList("1001 S1 true", "1002 S2 false", "1003 S3 true"), rows);

        // A property the entity does not have throws KDBizException.
        assertThrows(KDBizException.class, () -> service.doBatchEdit(ids, "nosuchfield", true));
    }
}
