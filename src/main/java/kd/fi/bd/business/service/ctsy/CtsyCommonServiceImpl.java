/*
 * Answers multi-tenant questions: whether multi-tenancy is switched on, what a tenant's name is,
 * and whether the current request comes from the main tenant. The tenant list is read from the
 * ctsy_tenant entity once and kept in a local entity cache under the key allTenants. isMainTenant
 * reads that cached list and matches it against the tenant and account of the current
 * RequestContext.
 */
package kd.fi.bd.business.service.ctsy;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.filter.QFilterBuilder;

public class CtsyCommonServiceImpl implements CtsyCommonService {
	private static final String ENTITY_CTSY = "ctsy_tenant";
	private static final String TENANT_ID = "tenantid";
	private static final String ACCOUNT_ID = "accountid";
	private static final String TENANT_TYPE = "tenanttype";

	@Override
	public boolean isCtsyEnabled() {
		return BillParamUtil.isOpenMulTenant();
	}

	@Override
	public String queryTenantNameByCtsyTenant(CtsyTenant ctsyTenant) {
		// The tenant is matched on both tenant id and account id. The account id is a Long on
		// CtsyTenant and is turned into text for the filter value.
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_CTSY, "name", QFilterBuilder.create(TENANT_ID, "=", ctsyTenant.getTenantId())
				.add(ACCOUNT_ID, "=", ctsyTenant.getAccountId().toString())
				.toArray());

		return dy.getString("name");
	}

	@Override
	public boolean isMainTenant() {
		// The main tenant is the one whose type is "0". If several rows have that type, findAny
		// may return any of them.
		Optional<CtsyTenant> mainTenant = getAllTenants().stream().filter(t -> t.getTenantType().equals("0")).findAny();
		if (!mainTenant.isPresent()) {
			return false;
		}
		CtsyTenant ctsyTenant = mainTenant.get();
		RequestContext requestContext = RequestContext.get();
		// The account id is compared as text, because the Long from CtsyTenant is converted with
		// toString before the equals check.
		return requestContext.getTenantId().equals(ctsyTenant.getTenantId()) && requestContext.getAccountId().equals(ctsyTenant.getAccountId().toString());
	}

	@Override
	public List<CtsyTenant> getAllTenants() {
		CacheService<String, List<CtsyTenant>> cacheService = getCacheService();
		// Only enabled tenants whose state is not "F" are loaded. The loader runs only when
		// allTenants is missing from the cache, so later calls reuse the same list.
		return cacheService.getOrLoadSync("allTenants", () -> {
			Collection<DynamicObject> tenantDyns = BusinessDataServiceHelper
					.loadFromCache(
							ENTITY_CTSY,
							String.join(",", TENANT_ID, ACCOUNT_ID, TENANT_TYPE),
							new QFilter("enable", "=", Boolean.TRUE).and("state", "!=", "F").toArray()
					).values();
			return tenantDyns.stream()
					.map(tenantDyn -> {
						CtsyTenant ctsyTenant = new CtsyTenant();
						ctsyTenant.setAccountId(tenantDyn.getLong(ACCOUNT_ID));
						ctsyTenant.setTenantId(tenantDyn.getString(TENANT_ID));
						ctsyTenant.setTenantType(tenantDyn.getString(TENANT_TYPE));
						return ctsyTenant;
					})
					.collect(Collectors.toList());
		}, -1);
	}

	/**
	 * Protected so that a subclass can supply another cache. Each call builds a new cache service
	 * scoped to the ctsy_tenant entity.
	 */
	protected <T> CacheService<String, T> getCacheService() {
		return new EntityLocalCacheService<>(ENTITY_CTSY);
	}
}
