/*
 * Checks the multi-tenant service against seeded ctsy_tenant entities: whether the feature is on,
 * which tenants are listed, whether the current context is the main tenant, and the name lookup
 * for a tenant.
 */
package kd.fi.bd.business.service.ctsy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;

class CtsyCommonServiceImplTest {

    @Test
    void answersForTheEnabledTenants() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{'context': {'tenant': 't1', 'account': '1001', 'user': 1}, 'entities': {'ctsy_tenant': ["
                + "{'id': 1, 'tenantid': 't1', 'accountid': '1001', 'tenanttype': '0', 'enable': true, 'state': 'C', 'name': 'Head office'},"
                + "{'id': 2, 'tenantid': 't2', 'accountid': '2002', 'tenanttype': '1', 'enable': true, 'state': 'C', 'name': 'Branch'},"
                + "{'id': 3, 'tenantid': 't3', 'accountid': '3003', 'tenanttype': '1', 'enable': false, 'state': 'C', 'name': 'Closed'},"
                + "{'id': 4, 'tenantid': 't4', 'accountid': '4004', 'tenanttype': '1', 'enable': true, 'state': 'F', 'name': 'Frozen'}]}}"));
        CtsyCommonService service = BDGLServiceFactory.getService(CtsyCommonService.class);

        // Without a t_fa_billparam row for fi.bd.ctsy.openmultenant the feature reads as off.
        // Loading that row with value "1" turns it on for the same service instance.
        assertFalse(service.isCtsyEnabled());
        Host.load(JSON.parseObject("{'tables': {'t_fa_billparam': [{'fid': 1, 'fparam': 'fi.bd.ctsy.openmultenant', 'fvalue': '1'}]}}"));
        assertTrue(service.isCtsyEnabled());

        // Only t1 and t2 are listed: t3 is disabled, and t4 is enabled but in state F.
        assertEquals("[t1/1001/0, t2/2002/1]", describe(service));
        // The context's tenant t1 and account 1001 match the type 0 tenant.
        assertTrue(service.isMainTenant());
        CtsyTenant branch = service.getAllTenants().get(1);
        assertEquals("Branch", service.queryTenantNameByCtsyTenant(branch));

        // Moving the context to t2/2002, a type 1 tenant, makes isMainTenant false.
        RequestContext.get().setTenantId("t2");
        RequestContext.get().setAccountId("2002");
        assertFalse(service.isMainTenant());
    }

    private static String describe(CtsyCommonService service) {
        StringBuilder sb = new StringBuilder("[");
        for (CtsyTenant t : service.getAllTenants()) {
            // A separator goes before every tenant but the first, because sb.length() is 1 while
            // only the opening bracket has been written.
            sb.append(sb.length() > 1 ? ", " : "").append(t.getTenantId()).append('/').append(t.getAccountId()).append('/').append(t.getTenantType());
        }
        return sb.append(']').toString();
    }
}
