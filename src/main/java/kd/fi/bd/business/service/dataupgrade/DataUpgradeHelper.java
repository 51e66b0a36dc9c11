/*
 * Registers named data-upgrade services as rows in bd_gl_dataupgrade with status WAIT, and makes
 * sure a scheduled plan exists for the upgrade job. addTask checks three things in turn before
 * writing anything: a locally cached existence query, then a distributed-cache flag, then, under a
 * per-service distributed lock, the flag again and the stored row. It then inserts the row or
 * resets it to WAIT, creates a plan if none is pending, and sets the flag. addSqlUpgradeTask is
 * addTask with SqlOnlineUpgradeSvc as the executing class, and addSchedulePlan always adds a plan.
 */
package kd.fi.bd.business.service.dataupgrade;

import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.business.service.dataupgrade.enums.DataUpgradeStatus;
import kd.fi.bd.business.service.dataupgrade.enums.OnlineUpgradeItem;
import kd.fi.bd.business.service.dataupgrade.impl.SqlOnlineUpgradeSvc;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 数据升级辅助类
 */
public class DataUpgradeHelper {
	/**
	 * 数据升级分布式锁
	 */
	public static final String GLDATAUPGRADELOCK = "GLDataUpgradeLock";
	/**
	 * 数据升级是否存在的标识filed
	 */
	private static final String EXISTSERVICEKEY = "existdataupgrade_";

	/**
	 * The logger is taken for DataUpgradeTask, so entries from this helper appear under that class
	 * name.
	 */
	private static final Log LOG = LogFactory.getLog(DataUpgradeTask.class);
	/**
	 * 定时任务
	 */
	private static final String JOB_ID = "4L49Z369FUUE";

	/**
	 * 新增数据升级服务，相同服务只执行一次，不重复执行
	 * 
	 * @param onlineUpgradeItem servicename
	 */
	public static synchronized void addSqlUpgradeTask(OnlineUpgradeItem onlineUpgradeItem) {
		// The enum constant's string form becomes the service name.
		addTask(onlineUpgradeItem.toString(), SqlOnlineUpgradeSvc.class.getName());
	}

	/**
	 * 新增数据升级服务，相同服务只执行一次，不重复执行
	 * 
	 * @param serviceName 服务名
	 * @param className   类名
	 */
	public static synchronized void addTask(String serviceName, String className) {
		// The existence query is cached per service name in the bd_gl_dataupgrade local cache. A
		// true result skips the lock, the database and the schedule entirely.
		if (hasPendingOrSuccessTask(serviceName)) {
			return;
		}

		DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.BD_DESCFLEXES);
		String cacheKey = EXISTSERVICEKEY + serviceName;
		String isExist = cache.get(cacheKey);
		// The value "1" under existdataupgrade_ plus the service name marks that the service has
		// already been registered through the distributed cache.
		if (StringUtils.isNotBlank(isExist) && "1".equals(isExist)) {
			return;
		}

		String lockMsg = String.format(ResManager.loadKDString("正在新增“%s”升级服务，请稍后重试。", "DataUpgradeHelper_1",
				"fi-bd-common", new Object[0]), serviceName);
		String lockKey = GLDATAUPGRADELOCK + "_" + serviceName;
		// The lock key includes the service name, so different services can register at the same
		// time. tryLock does not wait: if the lock is held, only the holder's description is
		// logged and nothing is registered.
		try (DLock dLock = DLock.create(lockKey, lockMsg).fastMode()) {
			if (dLock.tryLock()) {
				try {
					// Read again after taking the lock, because the previous holder may have just
					// finished registering the same service.
					isExist = cache.get(cacheKey);
					if (StringUtils.isNotBlank(isExist) && "1".equals(isExist)) {
						return;
					}

					// 如果之前已升级成功或已入库
					// 则不再入库
					QFilter nameFilter = new QFilter("servicename", "=", serviceName);
					DynamicObject service = BusinessDataServiceHelper.loadSingle("bd_gl_dataupgrade", "status",
							nameFilter.toArray());
					// A row is created only when none exists. An existing row in any status other
					// than WAIT or SUCCESS is set back to WAIT and keeps its stored class name.
					if (service == null || !(DataUpgradeStatus.WAIT.getValue().equals(service.getString("status"))
							|| DataUpgradeStatus.SUCCESS.getValue().equals(service.getString("status")))) {
						if (service == null) {
							service = BusinessDataServiceHelper.newDynamicObject("bd_gl_dataupgrade");
							service.set("creator", RequestContext.get().getCurrUserId());
							service.set("servicename", serviceName);
							service.set("classname", className);
						}
						service.set("status", DataUpgradeStatus.WAIT.getValue());
						SaveServiceHelper.save(new DynamicObject[] { service });
						createPlan();
					}
					// 缓存标识是否已创建升级服务
					cache.put(cacheKey, "1");
				} catch (Exception e) {
					// Errors are logged and not rethrown, so the caller is not told. The flag is
					// not set when the save fails, so a later call tries again.
					LOG.error("DataUpgradeHelper addTask error", e);
				} finally {
					dLock.unlock();
				}
			} else {
				LOG.info(DLock.getLockInfo(lockKey).getDesc());
			}
		}
	}

	/**
	 * 补偿创建定时任务
	 */
	public static synchronized void addSchedulePlan() {
		// Unlike createPlan, this does not look for a pending plan first, so every call adds one
		// more plan.
		createSchedulePlan();
	}

	private static boolean hasPendingOrSuccessTask(String serviceName) {
		return getCacheService().getOrLoadSync("hasPendingOrSuccessTask_" + serviceName, () -> {
			QFilterBuilder filter = QFilterBuilder.create("servicename", "=", serviceName)
					.add("status", "in",
							new Object[] { DataUpgradeStatus.WAIT.getValue(), DataUpgradeStatus.SUCCESS.getValue() });
			return QueryServiceHelper.exists("bd_gl_dataupgrade", filter.toArray());
		}, -1);
	}

	private static CacheService<String, Boolean> getCacheService() {
		return new EntityLocalCacheService<>("bd_gl_dataupgrade");
	}

	/**
	 * 没有顺延且未执行的定时任务时创建定时任务
	 */
	private static void createPlan() {
		// Skips creation when a plan for this job with status "1" and a start time still in the
		// future already exists.
		if (existsPendingPlan()) {
			return;
		}
		createSchedulePlan();
	}

	/**
	 * 创建定时任务
	 */
	private static void createSchedulePlan() {
		// The start is whatever DateUtils.getNextDay returns for the current date and 1, and the
		// end is 60 minutes after it, for example a start S gives an end of S plus 60 minutes.
		Date currentDate = DateUtils.getNextDay(DateUtils.getCurrentDate(), 1);
		Calendar start = Calendar.getInstance();
		start.setTime(currentDate);
		Calendar end = Calendar.getInstance();
		end.setTime(currentDate);
		end.add(Calendar.MINUTE, 60);

		PlanInfo plan = new PlanInfo();
		// The current millisecond count is appended so that each created plan gets its own number.
		plan.setNumber("GlDataUpgradeTask" + System.currentTimeMillis());
		plan.setName(ResManager.loadKDString("总账数据升级", "DataUpgradeHelper_0", "fi-bd-common", new Object[0]));
		plan.setJobId(JOB_ID);
		plan.setStartTime(start);
		plan.setEndTime(end);
		plan.setEnable(true);
		ScheduleServiceHelper.createPlan(plan);
	}

	/**
	 * 是否已存在顺延的并且没有执行的定时任务
	 * 
	 * @return 是否已存在顺延的并且没有执行的定时任务
	 */
	private static boolean existsPendingPlan() {
		return QueryServiceHelper.exists("sch_schedule",
				new QFilter[] { new QFilter("job", "=", JOB_ID), new QFilter("status", "=", "1"),
						new QFilter("starttime", ">", new Date()) });
	}
}
