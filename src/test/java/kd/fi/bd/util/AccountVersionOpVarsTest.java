/*
 * Checks that the versioning flag on an OperateOption reads false until it is set and then reads
 * back the last value set.
 */
package kd.fi.bd.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;

class AccountVersionOpVarsTest {

    @Test
    void versioningFlagReadsBackWhatWasSet() {
        OperateOption option = OperateOption.create();
        // A fresh option has no flag and reads false.
        assertFalse(AccountVersionOpVars.isVersioning(option));
        AccountVersionOpVars.setVersioning(option, false);
        assertFalse(AccountVersionOpVars.isVersioning(option));
        AccountVersionOpVars.setVersioning(option, true);
        assertTrue(AccountVersionOpVars.isVersioning(option));
    }
}
