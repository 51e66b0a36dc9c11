/*
 * Drives the voucher field control service over three seeded vouchers and two change-field rules.
 * It builds control params and resolves each voucher's editable fields from the rules. It then
 * turns these into fields locked in the header, entry rows and right tab, and reports which
 * properties and entry rows changed after edits.
 */
package kd.fi.bd.business.service.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.fi.bd.business.BDGLServiceFactory;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.MechanismVDirtyProperties;
import kd.fi.bd.business.vo.MechanismVUnmodifiableConfig;
import kd.fi.bd.business.vo.VoucherEditConfigDTO;
import kd.fi.bd.business.vo.VoucherParamDTO;
import kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService;

class MechanismVFieldControlServiceImplTest {

    // 9001: business voucher of org 10 with one business entry (isdap) and one other entry; 9002: org 10, no
    // business entry; 9003: not from a business source (sourcetype 1). Rule 1 fits app1/ap_finapbill, rule 2 fits
    // any app of org 10.
    private static final String DATA = "{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1},\"entities\":{"
            + "\"gl_voucher\":["
            + "{\"id\":9001,\"org\":{\"id\":10},\"booktype\":{\"id\":7},\"sourcetype\":\"4\",\"description\":\"paid\","
            + "\"attachment\":0,\"sourcesys\":{\"id\":\"app1\"},\"sourcebilltype\":{\"id\":\"ap_finapbill\"},"
            + "\"entries\":[{\"id\":1,\"seq\":1,\"isdap\":true,\"edescription\":\"pay\",\"debitlocal\":100,"
            + "\"maincfamount\":100},{\"id\":2,\"seq\":2,\"isdap\":false,\"edescription\":\"pay\",\"creditlocal\":100}]},"
            + "{\"id\":9002,\"org\":{\"id\":10},\"booktype\":{\"id\":7},\"sourcetype\":\"4\",\"description\":\"m\","
            + "\"sourcesys\":{\"id\":\"app2\"},\"sourcebilltype\":{\"id\":\"fah_bill\"},"
            + "\"entries\":[{\"id\":3,\"seq\":1,\"isdap\":false,\"edescription\":\"x\",\"debitlocal\":5}]},"
            + "{\"id\":9003,\"org\":{\"id\":20},\"sourcetype\":\"1\"}],"
            + "\"gl_voucherchangefieldrule\":["
            + "{\"id\":1,\"org\":{\"id\":10},\"usebizvoucheredit\":true,\"applyapp\":[{\"fbasedataid\":{\"id\":\"app1\"}}],"
            + "\"applybill\":[{\"fbasedataid\":{\"id\":\"ap_finapbill\",\"number\":\"ap_finapbill\"}}],"
            + "\"entryentity\":[{\"voucherfield\":\"description\"},{\"voucherfield\":\"edescription\"}]},"
            + "{\"id\":2,\"org\":{\"id\":10},\"usebizvoucheredit\":false,\"applyapp\":[],\"applybill\":[],"
            + "\"entryentity\":[{\"voucherfield\":\"attachment\"}]}]},"
            + "\"tables\":{\"t_fa_billparam\":[{\"fid\":1,\"fparam\":\"fah.client.new.8.0.flag\",\"fvalue\":\"true\"}]}}";

    @Test
    void locksTheBusinessVoucherByItsRuleAndReportsWhatChanged() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject(DATA));
        IMechanismVFieldControlService service = BDGLServiceFactory.getService(IMechanismVFieldControlService.class);

        DynamicObject[] vouchers = BusinessDataServiceHelper.load(new Object[]{9001L, 9002L, 9003L}, "gl_voucher");
        // Only vouchers with sourcetype 4 get a param, in input order; 9003, with sourcetype 1, is
        // dropped.
        List<VoucherParamDTO> params = service.buildControlParams(Arrays.asList(vouchers));
        assertEquals(Arrays.asList(9001L, 9002L), params.stream().map(VoucherParamDTO::getVoucherId).collect(Collectors.toList()));

        Map<Long, VoucherEditConfigDTO> configs = service.getFieldControlConfig(params);
        // 9001 fits rule 1 by app and bill type and gets only its two fields, not attachment from
        // the org-wide rule 2. 9002 comes from app2 and fah_bill, so only rule 2 applies to it.
        assertEquals(new HashSet<>(Arrays.asList("description", "edescription")), configs.get(9001L).getModifiableFields());
        assertEquals(new HashSet<>(Arrays.asList("attachment")), configs.get(9002L).getModifiableFields());

        MechanismVUnmodifiableConfig locks = service.getMechanismVUnmodifiableConfig(configs.get(9001L));
        // The editable fields are left out of the lock lists. Header org, booktype and attachment
        // and the entry amounts stay locked; description and edescription do not.
        assertTrue(locks.getControlInBillFields().containsAll(Arrays.asList("org", "booktype", "attachment")));
        assertTrue(locks.getControlInRowFields().containsAll(Arrays.asList("debitlocal", "creditlocal", "maincfamount")));
        assertTrue(!locks.getControlInBillFields().contains("description") && !locks.getControlInRowFields().contains("edescription"));
        // The right tab gets its own set, holding only maincfamt.
        assertEquals(new HashSet<>(Arrays.asList("maincfamt")), locks.getControlInRightTabFields());
        // A config built with a null first argument and both flags true locks no header field.
        assertTrue(service.getMechanismVUnmodifiableConfig(new VoucherEditConfigDTO(null, true, true)).getControlInBillFields().isEmpty());

        // change the business voucher: header text, the business entry's amount, drop the other entry, add one
        DynamicObject voucher = vouchers[0];
        voucher.set("description", "paid twice");
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        entries.get(0).set("debitlocal", 120);
        // Entry 2 is edited before it is removed, and that edit does not appear among the changed
        // properties afterwards.
        entries.get(1).set("edescription", "other");
        entries.remove(1);
        entries.addNew().set("seq", 3);
        MechanismVDirtyProperties dirty = service.getDirtyProperties(voucher);
        // The names go into a TreeSet, so the comparison ignores order and duplicates.
        Set<String> changed = dirty.getChangedProperties().stream().map(p -> p.getName()).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(new TreeSet<>(Arrays.asList("debitlocal", "description")), changed);
        // Removing the second entry leaves the deleted row list empty, while the added list holds
        // 3, the seq set on the new row.
        assertEquals(Arrays.asList(), dirty.getDeletedEntryRows());
        assertEquals(Arrays.asList(3), dirty.getAddedEntryRows());
        // 9003 had no param, so no config was built for it.
        assertNull(configs.get(9003L));
    }
}
