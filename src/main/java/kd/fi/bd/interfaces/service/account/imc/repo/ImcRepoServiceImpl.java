/*
 * Holds the loaded repositories in a process-wide map keyed by the current account and the table
 * id. Callers read through executeWithRepo, which serves a read only when the loaded repository
 * carries the requested version. Otherwise it starts an asynchronous load and throws, so callers
 * retry. loadImcRepo builds both underlying repositories and registers them under a count limit.
 * closeImcRepo takes a repository out of the map before closing it.
 */
package kd.fi.bd.interfaces.service.account.imc.repo;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.service.account.imc.impl.IMCAccInitServiceImpl;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.exception.MemoryCalException;

public class ImcRepoServiceImpl implements ImcRepoService {

    private final static Log log = LogFactory.getLog(ImcRepoServiceImpl.class);
    /**
     * Static, so all instances share it. The key holds no version, so each account table has at
     * most one repository at a time.
     */
    private final static ConcurrentMap<String, IMCRepo> REPO_MAP = new ConcurrentHashMap<>();

    @Override
    public <T> T executeWithRepo(long accTableId, long version, Function<IMCRepo, T> repoConsumer) {
        Optional<IMCRepo> imcRepo = getImcRepo(accTableId, version);
        if (imcRepo.isPresent()) {
            log.info("IMC-LOG:Read repo with version " + version);
            return imcRepo.get().readWithRepo(repoConsumer);
        }
        log.info("IMC-LOG:Found none repo with version " + version);
        // 异步加载repo
        new IMCAccInitServiceImpl(accTableId, version).submitInitTask();
        throw new MemoryCalException("repo is not ready.");
    }

    @Override
    public boolean existsRepo(long accTableId, long version) {
        return getImcRepo(accTableId, version).isPresent();
    }

    private Optional<IMCRepo> getImcRepo(long accTableId, long version) {
        String key = buildKey(accTableId);
        // 校验version是否一致
        IMCRepo repo = ImcRepoServiceImpl.REPO_MAP.get(key);
        // A repository registered under an older or newer version counts as absent, so
        // executeWithRepo answers by starting a load.
        if (repo != null && repo.getVersion() == version) {
            return Optional.of(repo);
        }
        return Optional.empty();
    }

    @Override
    public void loadImcRepo(long accTableId, long version) {
        String key = buildKey(accTableId);
        // When the key is already present, even under a different version, nothing is loaded; the
        // old repository has to be closed through closeImcRepo first.
        if (!ImcRepoServiceImpl.REPO_MAP.containsKey(key)) {
            log.info("IMC-LOG:Try to load repository for " + key);
            Optional<IndexFileRepoImpl> accIndexRepo = IndexFileRepoImpl.create(accTableId, version);
            Optional<BitMapRepoImpl> accDataRepo = BitMapRepoImpl.create(accTableId, version);
            // Registration needs both files. If either is missing, only a log line is written and
            // nothing is registered.
            if (accIndexRepo.isPresent() && accDataRepo.isPresent()) {
                IMCRepoImpl imcRepo = new IMCRepoImpl(accIndexRepo.get(), accDataRepo.get());
                // 检查仓库数量上限与放入仓库需同步进行
                synchronized (this) {
                    // For example, with a threshold of 5 and five repositories already in the map,
                    // loading a sixth throws MemoryCalException instead of registering it.
                    if (REPO_MAP.size() >= IMCConfig.getRepoCountThreshold().intValue()) {
                        log.error("IMC-LOG:repo count is over threshold, will not load repo.");
                        closeQuietly(accIndexRepo.get(), accDataRepo.get());
                        throw new MemoryCalException("repo count is over threshold, will not load repo.");
                    }
                    if (ImcRepoServiceImpl.REPO_MAP.putIfAbsent(key, imcRepo) != null) {
                        closeQuietly(accIndexRepo.get(), accDataRepo.get());
                    }
                }
            } else {
                log.info("IMC-LOG:Fail to load repository for index repo " + accIndexRepo.isPresent() +
                        " data repo " + accDataRepo.isPresent());
            }
        }
    }

    /**
     * Releases the files of a repository that was opened but not registered. IMCRepo.close is not
     * used, because it also deletes the version's files and retires the version.
     */
    private static void closeQuietly(IndexFileRepoImpl indexRepo, BitMapRepoImpl bitMapRepo) {
        try {
            indexRepo.close();
            bitMapRepo.close();
        } catch (Exception e) {
            log.error("IMC-LOG:Fail to close repository " + e.getMessage());
        }
    }

    private static String buildKey(long accTableId) {
        // The account id comes from the current request context, so the same table id under two
        // accounts gives two separate keys.
        return RequestContext.getOrCreate().getAccountId() + "-" + accTableId;
    }

    @Override
    public void closeImcRepo(long accTableId) throws Exception {
        String key = buildKey(accTableId);
        // Removing first means new requests stop finding this repository while close waits for its
        // running reads to finish.
        IMCRepo imcRepo = REPO_MAP.remove(key);
        if (imcRepo != null) {
            log.info("Try to close repository for " + key);
            imcRepo.close();
        }
    }

}
