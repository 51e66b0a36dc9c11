/*
 * Checks that BDGLServiceFactory hands out one shared instance per service, whether asked by
 * interface class or by simple name. It also checks that IAccountQueryService resolves to its
 * proxy and that an unknown name throws.
 */
package kd.fi.bd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.fi.bd.business.service.account.AccountQueryServiceProxy;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.IPeriodService;
import org.junit.jupiter.api.Test;

class BDGLServiceFactoryTest {
    @Test
    void registeredNameGivesOneInstanceAndUnknownNameFails() {
        IPeriodService period = BDGLServiceFactory.getService(IPeriodService.class);
        // Looking up the interface's simple name returns the very instance the class lookup
        // returned.
        assertSame(period, BDGLServiceFactory.getService("IPeriodService"));
        assertTrue(BDGLServiceFactory.getService(IAccountQueryService.class) instanceof AccountQueryServiceProxy);
        // The exception message names the unknown service.
        RuntimeException e = assertThrows(RuntimeException.class, () -> BDGLServiceFactory.getService("INoSuchService"));
        assertEquals("INoSuchService对应的服务实现在fibd未找到。", e.getMessage());
    }
}
