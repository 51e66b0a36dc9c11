/*
 * Resolves service interfaces to implementation objects through a static registry that maps a
 * type's simple name to the fully qualified name of the class implementing it. The static block
 * fills the registry once, when the class is initialised, and putService can add or replace
 * entries later. A lookup by Class first checks a per-thread map of ready instances. When that map
 * gives no answer, the lookup goes through the name registry and TypesContainer, which returns an
 * object for the registered class name. A name with no registration fails with a localized
 * RuntimeException.
 */
package kd.fi.bd.business;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.interfaces.service.ctsy.CtsyCommonService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.fi.bd.business.service.AccountAssignServiceImpl;
import kd.fi.bd.business.service.AccountHealthLogServiceImpl;
import kd.fi.bd.business.service.CashFlowItemPresetRelationServiceImpl;
import kd.fi.bd.business.service.CashFlowItemServiceImpl;
import kd.fi.bd.business.service.ExtOrgServiceImpl;
import kd.fi.bd.business.service.FlexDynamicOrmBuildServiceImpl;
import kd.fi.bd.business.service.PeriodServiceImpl;
import kd.fi.bd.business.service.SystemInfoServiceImpl;
import kd.fi.bd.business.service.VoucherCountSchTaskServiceImpl;
import kd.fi.bd.business.service.account.AccountNormalCheckServiceImpl;
import kd.fi.bd.business.service.account.AccountQueryFacadeRoute;
import kd.fi.bd.business.service.account.AccountQueryServiceProxy;
import kd.fi.bd.business.service.account.AccountReciVersionServiceImpl;
import kd.fi.bd.business.service.account.imc.impl.CalculateBitMapServiceImpl;
import kd.fi.bd.business.service.account.imc.impl.IMCAccInitServiceImpl;
import kd.fi.bd.business.service.account.imc.impl.IMCComputingServiceImpl;
import kd.fi.bd.business.service.account.imc.impl.IMCVersionDAOImpl;
import kd.fi.bd.business.service.account.migrate.AccountMigrateBatchEditServiceImpl;
import kd.fi.bd.business.service.account.migrate.AccountMigrateCheckServiceImpl;
import kd.fi.bd.business.service.account.migrate.AccountMigrateCommonServiceImpl;
import kd.fi.bd.business.service.account.migrate.AccountMigrateQueryServiceImpl;
import kd.fi.bd.business.service.account.migrate.AccountVersionMigrateServiceImpl;
import kd.fi.bd.business.service.accountrepair.impl.AccountAssistRepairServiceImpl;
import kd.fi.bd.business.service.associatedaccount.AssociatedAccountServiceImpl;
import kd.fi.bd.business.service.cache.RedisCacheService;
import kd.fi.bd.business.service.comassist.AccountTabComAsstSynServiceImpl;
import kd.fi.bd.business.service.comassist.CommonAssistCacheServiceImpl;
import kd.fi.bd.business.service.comassist.CommonAssistServiceImpl;
import kd.fi.bd.business.service.ctsy.CtsyCommonServiceImpl;
import kd.fi.bd.business.service.descacctacttype.DescAsstactTypeGroupServiceImpl;
import kd.fi.bd.business.service.flex.FlexPropertyTransformerImpl;
import kd.fi.bd.business.service.lock.AccountTableReadWriteLockServiceImpl;
import kd.fi.bd.business.service.metadata.IMetadataService;
import kd.fi.bd.business.service.metadata.impl.MetadataServiceImpl;
import kd.fi.bd.business.service.voucher.MechanismVFieldControlServiceImpl;
import kd.fi.bd.business.service.voucher.VoucherReverseServiceImpl;
import kd.fi.bd.interfaces.service.AccountHealthLogService;
import kd.fi.bd.interfaces.service.IAccountAssignService;
import kd.fi.bd.interfaces.service.IAccountAssistRepairService;
import kd.fi.bd.interfaces.service.IAccountNormalCheckService;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.bd.interfaces.service.ICashFlowItemPresetRelationService;
import kd.fi.bd.interfaces.service.ICashFlowItemService;
import kd.fi.bd.interfaces.service.IDescAsstactTypeGroupService;
import kd.fi.bd.interfaces.service.IExtOrgService;
import kd.fi.bd.interfaces.service.IFlexDynamicOrmBuildService;
import kd.fi.bd.interfaces.service.IPeriodService;
import kd.fi.bd.interfaces.service.ISystemInfoService;
import kd.fi.bd.interfaces.service.IVoucherCountSchTaskService;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;
import kd.fi.bd.interfaces.service.account.imc.ICalculateBitMapService;
import kd.fi.bd.interfaces.service.account.imc.IMCAccInitService;
import kd.fi.bd.interfaces.service.account.imc.IMCComputingService;
import kd.fi.bd.interfaces.service.account.imc.repo.ImcRepoService;
import kd.fi.bd.interfaces.service.account.imc.repo.ImcRepoServiceImpl;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersionDAO;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateBatchEditService;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateCheckService;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateCommonService;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountMigrateQueryService;
import kd.fi.bd.interfaces.service.accountmigrate.IAccountVersionMigrateService;
import kd.fi.bd.interfaces.service.comassist.IAccountTabComAsstSynService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistCacheService;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.interfaces.service.flex.IFlexPropertyTransformer;
import kd.fi.bd.interfaces.service.lock.AccountTableReadWriteLockService;
import kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService;
import kd.fi.bd.interfaces.service.voucher.IVoucherReverseService;

public class BDGLServiceFactory {

	/**
	 * Keys are simple names only, such as "IPeriodService", so two types with the same simple name
	 * in different packages share one key. Because HashMap.put replaces the old value, the later
	 * registration wins. Values are class names, not instances, so nothing is built until the
	 * first lookup.
	 */
	private static final Map<String, String> serviceMap = new HashMap<>();
	/**
	 * Holds a per-thread map from simple name to a ready object. When this map is present and
	 * holds the key, getService(Class) returns that object instead of the registered class. A
	 * thread whose map was never set gets null here and falls through to serviceMap.
	 */
	private static final ThreadLocal<Map<String, Object>> serviceInstanceMap = new ThreadLocal<>();

	static {
		// Every entry uses the simple name of the looked-up type as the key. Callers must
		// therefore ask with exactly that type: asking with an implementation class misses unless
		// it is registered under its own name.
		serviceMap.put(ISystemInfoService.class.getSimpleName(), SystemInfoServiceImpl.class.getName());
		serviceMap.put(IAccountAssignService.class.getSimpleName(), AccountAssignServiceImpl.class.getName());
		serviceMap.put(IAccountAssistRepairService.class.getSimpleName(),
				AccountAssistRepairServiceImpl.class.getName());
		serviceMap.put(AccountHealthLogService.class.getSimpleName(), AccountHealthLogServiceImpl.class.getName());

		serviceMap.put(ICashFlowItemService.class.getSimpleName(), CashFlowItemServiceImpl.class.getName());
		// The account query interface resolves to a proxy class rather than a plain
		// implementation. Callers of IAccountQueryService therefore receive whatever that proxy
		// does.
		serviceMap.put(IAccountQueryService.class.getSimpleName(), AccountQueryServiceProxy.class.getName());

		serviceMap.put(IPeriodService.class.getSimpleName(), PeriodServiceImpl.class.getName());
		serviceMap.put(IAssociatedAccountService.class.getSimpleName(), AssociatedAccountServiceImpl.class.getName());
		serviceMap.put(IDescAsstactTypeGroupService.class.getSimpleName(),
				DescAsstactTypeGroupServiceImpl.class.getName());
		serviceMap.put(IFlexDynamicOrmBuildService.class.getSimpleName(),
				FlexDynamicOrmBuildServiceImpl.class.getName());
		serviceMap.put(IExtOrgService.class.getSimpleName(), ExtOrgServiceImpl.class.getName());
		serviceMap.put(ICashFlowItemPresetRelationService.class.getSimpleName(),
				CashFlowItemPresetRelationServiceImpl.class.getName());
		serviceMap.put(IMechanismVFieldControlService.class.getSimpleName(),
				MechanismVFieldControlServiceImpl.class.getName());
		// For a non-array class, getTypeName returns the same string as getName, so this entry and
		// the later getTypeName entries are stored in the same form as the others.
		serviceMap.put(IFlexPropertyTransformer.class.getSimpleName(), FlexPropertyTransformerImpl.class.getTypeName());
		serviceMap.put(IMetadataService.class.getSimpleName(), MetadataServiceImpl.class.getName());
		// A concrete class registered under its own simple name.
		// getService(RedisCacheService.class) resolves it like any interface key.
		serviceMap.put(RedisCacheService.class.getSimpleName(), RedisCacheService.class.getName());
		serviceMap.put(IAccountNormalCheckService.class.getSimpleName(), AccountNormalCheckServiceImpl.class.getName());
		serviceMap.put(IVoucherReverseService.class.getSimpleName(), VoucherReverseServiceImpl.class.getName());

		serviceMap.put(IMCVersionDAO.class.getSimpleName(), IMCVersionDAOImpl.class.getName());
		serviceMap.put(IMCAccInitService.class.getSimpleName(), IMCAccInitServiceImpl.class.getName());
		serviceMap.put(IAccountQueryFacadeService.class.getSimpleName(), AccountQueryFacadeRoute.class.getName());
		serviceMap.put(ImcRepoService.class.getSimpleName(), ImcRepoServiceImpl.class.getName());
		serviceMap.put(IMCComputingService.class.getSimpleName(), IMCComputingServiceImpl.class.getName());
		serviceMap.put(ICalculateBitMapService.class.getSimpleName(), CalculateBitMapServiceImpl.class.getName());
		serviceMap.put(IAccountMigrateBatchEditService.class.getSimpleName(),
				AccountMigrateBatchEditServiceImpl.class.getName());
		serviceMap.put(IAccountMigrateQueryService.class.getSimpleName(),
				AccountMigrateQueryServiceImpl.class.getName());
		serviceMap.put(IAccountMigrateCheckService.class.getSimpleName(),
				AccountMigrateCheckServiceImpl.class.getName());
		serviceMap.put(IAccountVersionMigrateService.class.getSimpleName(),
				AccountVersionMigrateServiceImpl.class.getName());
		serviceMap.put(IAccountMigrateCommonService.class.getSimpleName(),
				AccountMigrateCommonServiceImpl.class.getName());
		serviceMap.put(CtsyCommonService.class.getSimpleName(), CtsyCommonServiceImpl.class.getName());
		serviceMap.put(AccountTableReadWriteLockService.class.getSimpleName(),
				AccountTableReadWriteLockServiceImpl.class.getName());
		serviceMap.put(IVoucherCountSchTaskService.class.getSimpleName(),
				VoucherCountSchTaskServiceImpl.class.getName());
		serviceMap.put(IAccountReciVersionService.class.getSimpleName(), AccountReciVersionServiceImpl.class.getName());
		serviceMap.put(ICommonAssistService.class.getSimpleName(), CommonAssistServiceImpl.class.getTypeName());
		serviceMap.put(ICommonAssistCacheService.class.getSimpleName(),
				CommonAssistCacheServiceImpl.class.getTypeName());
		serviceMap.put(IAccountTabComAsstSynService.class.getSimpleName(),
				AccountTabComAsstSynServiceImpl.class.getTypeName());
	}

	/**
	 * The cast to T is unchecked because of erasure. If a key resolves to a class that does not
	 * implement T, the ClassCastException surfaces at the caller's assignment, not inside this
	 * method.
	 */
	public static <T> T getService(Class<T> clazz) {
		String key = clazz.getSimpleName();
		// serviceInstanceMap.get() is read up to three times. A thread-local value seen by the
		// current thread is unaffected by other threads, so the three reads see the same map. A
		// null map or a missing key routes to the name-based lookup.
		return serviceInstanceMap.get() != null && serviceInstanceMap.get().containsKey(key)
				? (T) serviceInstanceMap.get().get(key)
				: (T) getService(key);
	}

	/**
	 * Adds or overwrites a mapping in the shared static registry, so it changes what every thread
	 * gets on its next lookup. The value must be a fully qualified class name that TypesContainer
	 * can load. A bad name fails only when the service is first requested, not here.
	 */
	public static void putService(final String serviceName, final String serviceImpl) {
		serviceMap.put(serviceName, serviceImpl);
	}

	/**
	 * Takes a simple name, not a Class. It never consults the per-thread map, so name-based
	 * callers always go through the registry.
	 */
	public static Object getService(final String serviceName) {
		String className = serviceMap.get(serviceName);
		// An unknown name is the only case handled here. The localized message fills its first
		// placeholder with the requested name and its second with the current application name
		// from Instance.getAppName().
		if (className == null) {
			String appName = Instance.getAppName();
			throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到。",
					"ServiceFactory_0", "bos-core-api", new Object[0]), serviceName, appName));
		}
		// Passes the registered class name to TypesContainer.getOrRegisterSingletonInstance and
		// returns the object it yields. Any failure to load or construct the class comes from that
		// call.
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}

}
