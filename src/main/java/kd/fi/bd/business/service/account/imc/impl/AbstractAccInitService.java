/*
 * Builds a per-version index for an account table in two phases: first an index file on local
 * disk, then an in-memory repository loaded from it. init() makes sure a version id exists and
 * skips tables that carry a failure tag. It only proceeds when that version is the newest one.
 * initFile() moves the version from RAW to PREPARING to READY under a distributed lock keyed by
 * account and table, running the subclass hooks beginInit, processAccData, endInit and finishInit
 * in that order. Any failure deletes the version's directory and caches a failure tag locally and
 * in the distributed cache, so later init() calls can return early.
 */
package kd.fi.bd.business.service.account.imc.impl;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.imc.IMCAccInitService;
import kd.fi.bd.interfaces.service.account.imc.IMCFileService;
import kd.fi.bd.interfaces.service.account.imc.repo.ImcRepoService;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersion;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersionDAO;
import kd.fi.bd.interfaces.service.account.imc.ver.VerStatus;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.PerformanceWatch;

public abstract class AbstractAccInitService implements IMCAccInitService {

    private static final Log LOG = LogFactory.getLog(AbstractAccInitService.class);
    /**
     * Static, so the failure tags written by cacheFailTag and read by checkFailTag are shared by
     * every instance and, through the distributed cache, by other nodes.
     */
    private static final DistributeSessionlessCache D_CACHE =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    /**
     * One JVM-wide lock for all account tables, so only one repository load runs at a time;
     * initRepo uses tryLock, so callers that lose the race skip the load instead of waiting.
     */
    private static final Lock LOAD_REPO_LOCK = new ReentrantLock();

    protected final long accTableId;
    /**
     * Zero means no version was given; init() replaces it with a newly inserted version id, which
     * is why this field is not final.
     */
    protected long initVersion;

    public AbstractAccInitService(long accTableId, long initVersion) {
        this.accTableId = accTableId;
        this.initVersion = initVersion;
    }

    /**
     * Synchronized so that concurrent init() calls on one instance cannot both see initVersion ==
     * 0 and insert two versions.
     */
    @Override
    public synchronized void init() {
        // 未指定版本时，在独立新事务中新增版本
        if (initVersion == 0) {
            // Runs in its own transaction so the new version row is committed independently of any
            // outer transaction before the later version queries run.
            try (TXHandle txHandle = TX.requiresNew()) {
                IMCVersionDAO versionDAO =
                    BDGLServiceFactory.getService(IMCVersionDAO.class);
                initVersion = versionDAO.insertNewVersion(accTableId);
            }
        }
        RequestContext context = RequestContext.getOrCreate();
        // Returns early when a failure tag exists for this account and table; the tag is only
        // checked when ENABLE_INIT_FAIL_SLEEP is on.
        if (checkFailTag(context, accTableId)) {
            return;
        }
        try {
            // Versions older than the latest are ignored here, and init() does nothing for them.
            if (isLastedVer(accTableId, initVersion)) {
                boolean isSuccessInitFile;
                // When the local file for this version already exists, the file phase is skipped
                // and only the repository is loaded.
                if (!IMCFileService.ensureLocalFileExists(accTableId, initVersion)) {
                    isSuccessInitFile = initFile();
                    if (isSuccessInitFile) {
                        initRepo();
                    } else {
                        LOG.warn("IMC-LOG:failed to init index file, skip. ");
                    }
                } else {
                    initRepo();
                }
            }
        } catch (Exception e) {
            LOG.error("IMC-LOG:error when init.", e);
            // Any exception, including one from initRepo, removes the version directory and sets
            // the failure tag; an IOException during cleanup is only logged so the tag is still
            // written.
            try {
                IMCFileService.cleanDirByVersion(accTableId, initVersion);
            } catch (IOException ex) {
                LOG.error("IMC-LOG:fail when clean dir.", ex);
            }
            cacheFailTag(context, accTableId);
        }
    }

    /**
     * Returns true only when this call built the file and moved the version to READY. For example,
     * RAW proceeds, PREPARING returns false, and READY first inserts a newer version and then
     * returns false.
     */
    public boolean initFile()
        throws IOException, InterruptedException, ExecutionException {
        IMCVersionDAO versionDAO = BDGLServiceFactory.getService(IMCVersionDAO.class);
        IMCVersion version = versionDAO.queryByID(initVersion);
        VerStatus verStatus = version.getStatusEnum();
        // 指定版本已处于就绪或之后的状态时，新增版本
        if (verStatus.ordinal() >= VerStatus.READY.ordinal()) {
            versionDAO.insertNewVersion(version.getAccTableId());
        }
        // 状态在RAW之后的版本不处理
        if (verStatus.ordinal() > VerStatus.RAW.ordinal()) {
            return false;
        }

        RequestContext context = RequestContext.getOrCreate();
        boolean needInit;
        // The status change commits in its own transaction. Its boolean result decides whether
        // this caller builds the file, and a failure rolls it back and returns false.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 按指定版本进行状态转换
                needInit = versionDAO.transferStatus(accTableId, initVersion, VerStatus.PREPARING);
            } catch (Exception e) {
                LOG.error("IMC-LOG:error when transfer status.", e);
                txHandle.markRollback();
                return false;
            }
        }
        if (needInit) {
            // 同一个账套加锁，其他账套互不影响
            String accountId = context.getAccountId();
            // The key joins account id and table id, so builds for different tables of the same
            // account do not block each other.
            try (DLock dlock = DLock.create("fi/bd/account/imc/" + accountId + "-" + accTableId)
                    .fastMode()) {
                try (TXHandle inner = TX.requiresNew()) {
                    // 加不到锁时回退状态并直接返回
                    if (!dlock.tryLock()) {
                        versionDAO.updateStatus(accTableId, initVersion, VerStatus.PREPARING,
                                VerStatus.RAW);
                        return false;
                    }
                    // 指定初始化的版本不是当前最新版本时直接退出
                    if (!isLastedVer(accTableId, initVersion)) {
                        return false;
                    }
                    doInitFile();
                    // The status becomes READY only after every doInitFile step has finished
                    // without throwing.
                    versionDAO.transferStatus(accTableId, initVersion, VerStatus.READY);
                    return true;
                } catch (Exception e) {
                    LogFactory.getLog(AbstractAccInitService.class).error("IMC-LOG:error when init file.", e);
                    // 记录错误信息用于诊断，并回退版本状态
                    String errorMsg = new StringBuilder()
                            .append("init error, traceId:")
                            .append(context.getTraceId())
                            .append(", stack:")
                            .append(BDUtil.buildExceptionMsg(e, 10, true))
                            .toString();
                    // Resets the version to RAW and stores the trace id and a shortened stack in
                    // its description, then rethrows so init() caches the failure tag.
                    version.setStatus(VerStatus.RAW.val());
                    version.setDesc(errorMsg);
                    versionDAO.saveVersion(version);
                    IMCFileService.cleanDirByVersion(accTableId, initVersion);
                    throw e;
                }
            }
        }
        return false;
    }

    /**
     * Checks the local cache first, then the distributed one. A distributed hit is copied locally
     * so later checks on this node skip the remote lookup. For example, account A1 and table 42
     * give the key IMCInitFailTag-A1-42.
     */
    private boolean checkFailTag(RequestContext context, long acctTableId) {
        //是否需要在启动时检查容错
        boolean enableInitFailSleep = IMCConfig.ENABLE_INIT_FAIL_SLEEP.getBoolean();
        if(enableInitFailSleep){
            String key = "IMCInitFailTag-" + context.getAccountId()+ "-" + acctTableId;
            LocalMemoryCache localCache = getLocalCache();
            if (localCache.contains(key)) {
                return true;
            }
            // 本地没有失败的缓存，然后去全局缓存中进行获取
            if (D_CACHE.contains(key)) {
                // 将全局缓存加到本地
                localCache.put(key, "fail");
                return true;
            }
            // 本地缓存、全局缓存都没有失败标记，继续初始化
        }
        return false;
    }

    /**
     * Each call builds the same configuration and gets or creates the same named local cache for
     * the current account id, so all callers share one cache instance.
     */
    private LocalMemoryCache getLocalCache() {
        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        cacheConfigInfo.setTimeout(60*60);
        cacheConfigInfo.setTimeToLive(true);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                CacheKeyUtil.getAcctId(), "fi.bd.account.IMCInitFailTag", cacheConfigInfo);
    }

    /**
     * Writes to both caches: the distributed tag, kept for one day, reaches other nodes, and the
     * local tag answers this node without a remote call.
     */
    private void cacheFailTag(RequestContext context, long acctTableId) {
        String key = "IMCInitFailTag-" + context.getAccountId()+ "-" + acctTableId;
        // 失败标记保留一天
        D_CACHE.put(key, "fail", 1, TimeUnit.DAYS);
        getLocalCache().put(key, "fail");
    }

    /**
     * Compares against the latest version id for the table; it is called at several points because
     * a newer version can be inserted between steps.
     */
    public boolean isLastedVer(long acctTableId, long initVersionId) {
        IMCVersionDAO versionDAO =
            BDGLServiceFactory.getService(IMCVersionDAO.class);
        return initVersionId == versionDAO.queryLastedVerId(acctTableId);
    }

    /**
     * Uses double-checked loading: a check without the lock, then tryLock and a second check. The
     * table's current repository is closed first, and the new one is loaded only if this version
     * is still the latest. When the lock is busy, the method returns without loading.
     */
    public void initRepo() throws Exception {
        ImcRepoService repoSVC = BDGLServiceFactory.getService(ImcRepoService.class);
        if (repoSVC.existsRepo(accTableId, initVersion)) {
            return;
        }
        if (LOAD_REPO_LOCK.tryLock()) {
            try {
                if (!repoSVC.existsRepo(accTableId, initVersion)) {
                    repoSVC.closeImcRepo(accTableId);
                    if (isLastedVer(accTableId, initVersion)) {
                        repoSVC.loadImcRepo(accTableId, initVersion);
                    }
                }
            } finally {
                LOAD_REPO_LOCK.unlock();
            }
        }
    }

    /**
     * finishInit always runs in the finally block, even when an earlier hook throws. An
     * IOException it raises is only logged, so an exception from the earlier steps is the one that
     * propagates. The cost line is logged only on success and is read from the second watch.
     */
    private void doInitFile() throws IOException, InterruptedException, ExecutionException {
        PerformanceWatch watch = new PerformanceWatch(AbstractAccInitService.class,
            "AccInitService.doInitFile ", false);
        try {
            // 开始初始化
            watch.start("beginInit");
            beginInit();
            watch.stop();
            // 将科目、辅助项等处理并写入索引文件
            watch.start("processAccData");
            processAccData();
            watch.stop();
            watch.start("endInit");
            endInit();
            watch.stop();
        } finally {
            try {
                watch = new PerformanceWatch(AbstractAccInitService.class,
                    "AccInitService.endInitFile ", false);
                // 初始化结束，各处理器在此处关闭相关资源，比如关闭文件
                watch.start("finishInit");
                finishInit();
                watch.stop();
            } catch (IOException e) {
                LOG.error("IMC-LOG:error when finish init.", e);
            }
        }
        
        LOG.info("IMC-LOG:AccountMemoryCompute cost:" + watch.show());
    }

    /**
    * 开始初始化流程
    */
    public abstract void beginInit() throws IOException;

    /**
    * 结束初始化流程
    */
    abstract void endInit() throws IOException;

    /**
    * 完成初始化
    */
    abstract void finishInit() throws IOException;

    /**
    * 把账户数据生成索引(科目，辅助项，核算组织等)
    */
    abstract void processAccData()
        throws ExecutionException, InterruptedException, IOException;
}
