/*
 * Checks that vouchers excluded by the preset filter plug-ins are filtered out of a query. It also
 * checks that the save filter plug-ins decide which source and bill type pairs still need a preset
 * on save.
 */
package kd.fi.bd.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.gl.extpoint.cashflow.IVoucherCashFlowPresetFilter;
import kd.sdk.fi.gl.extpoint.cashflow.IVoucherCashFlowSaveFilter;
import kd.sdk.fi.gl.extpoint.cashflow.VoucherPresetFilterParam;

class VoucherCashFlowPresetFilterHelperTest {

    private static final String PRESET = "kd.sdk.fi.gl.extpoint.cashflow.IVoucherCashFlowPresetFilter";
    private static final String SAVE = "kd.sdk.fi.gl.extpoint.cashflow.IVoucherCashFlowSaveFilter";

    /**
     * Clearing all registered plug-ins after each test keeps one test's registrations out of the
     * next.
     */
    @AfterEach
    void unregister() {
        PluginProxy.clear(null);
    }

    @Test
    void excludedDimensionsOfAllPluginsFilterVouchers() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{\"entities\":{\"gl_voucher\":["
                + "{\"id\":1,\"sourcetype\":\"ap\",\"sourcebilltype\":\"ap_bill\"},"
                + "{\"id\":2,\"sourcetype\":\"ar\",\"sourcebilltype\":\"ar_finbill\"},"
                + "{\"id\":3,\"sourcetype\":\"ar\",\"sourcebilltype\":\"ar_rec\"},"
                + "{\"id\":4,\"sourcetype\":\"gl\",\"sourcebilltype\":\"\"}]}}"));
        // With no plug-ins registered there is no filter at all.
        assertNull(VoucherCashFlowPresetFilterHelper.getExcludedVoucherFilter());
        // A null bill type excludes every voucher of source ap, here voucher 1.
        PluginProxy.register(PRESET, (IVoucherCashFlowPresetFilter) () -> Arrays.asList(new VoucherPresetFilterParam("ap", null)));
        PluginProxy.register(PRESET, (IVoucherCashFlowPresetFilter) () -> {
            throw new IllegalStateException("a failing plug-in adds nothing");
        });
        // This pair excludes voucher 2 only, so voucher 3 of the same source stays.
        PluginProxy.register(PRESET, (IVoucherCashFlowPresetFilter) () -> Arrays.asList(new VoucherPresetFilterParam("ar", "ar_finbill")));
        PluginProxy.register(SAVE, (IVoucherCashFlowSaveFilter) () -> Arrays.asList(new VoucherPresetFilterParam("fa", "fa_card")));

        String kept = QueryServiceHelper.query("gl_voucher", "id",
                VoucherCashFlowPresetFilterHelper.getExcludedVoucherFilter().toArray(), "id").stream()
                .map(v -> v.getString("id")).collect(Collectors.joining(","));
        // Vouchers 1 and 2 are filtered out despite the failing plug-in registered between them,
        // leaving 3 and 4.
        assertEquals("3,4", kept);
        // A pair listed by a save filter plug-in needs no preset, while another bill type of the
        // same source does.
        assertFalse(VoucherCashFlowPresetFilterHelper.needPresetForSave("fa", "fa_card"));
        assertTrue(VoucherCashFlowPresetFilterHelper.needPresetForSave("fa", "fa_other"));
    }
}
