/*
 * Checks that BillParamService returns app parameter overrides when they are set and its defaults
 * when they are not, removing the overrides in a finally block.
 */
package kd.fi.bd.service.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class BillParamServiceTest {

    @Test
    void parametersFallBackToTheirDefaults() {
        Host.boot();
        SystemParamServiceHelper.setAppParameter("83bfebc8000017ac", 0L, "fi.gl.report.enableAccountSplit", "false");
        // Only these two parameters are overridden; the other two getters keep their defaults.
        SystemParamServiceHelper.setAppParameter("P9H6JC5EVP1", 0L, "fi.bd.account.maxQueryIdSize", 800);
        try {
            assertFalse(BillParamService.enableAccountBatchQuery());
            assertEquals(800, BillParamService.getAccountIdQueryMaxSize());
            assertFalse(BillParamService.getEnableAcctQuery());
            // Nothing sets these, so false and 2000 are the defaults.
            assertEquals(2000, BillParamService.getAccountIdBatchSize());
        } finally {
            // Setting null removes the overrides, so afterwards enableAccountBatchQuery falls back
            // to its default, true.
            SystemParamServiceHelper.setAppParameter("83bfebc8000017ac", 0L, "fi.gl.report.enableAccountSplit", null);
            SystemParamServiceHelper.setAppParameter("P9H6JC5EVP1", 0L, "fi.bd.account.maxQueryIdSize", null);
        }
        assertTrue(BillParamService.enableAccountBatchQuery());
    }
}
