/*
 * Wraps one index-file repository and one bitmap repository for a single account table and
 * version, and guards their lifetime with a read-write lock. Readers enter through readWithRepo,
 * which holds the read lock while the caller's function runs. close takes the write lock, so it
 * waits until every running read has returned. It then releases both repositories, deletes the
 * version's local files and marks the version retired. The lookup methods only forward to the two
 * wrapped repositories.
 */
package kd.fi.bd.interfaces.service.account.imc.repo;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.exception.MemoryCalException;
import kd.fi.bd.interfaces.service.account.imc.IMCFileService;
import kd.fi.bd.interfaces.service.account.imc.model.AccountTree;
import kd.fi.bd.interfaces.service.account.imc.model.IMCProp;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersion;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersionDAO;
import kd.fi.bd.interfaces.service.account.imc.ver.VerStatus;
import kd.fi.bd.util.BDUtil;

import org.roaringbitmap.RoaringBitmap;

public class IMCRepoImpl implements IMCRepo {

    private final static Log log = LogFactory.getLog(IMCRepoImpl.class);
    /**
     * Read lock is held by each readWithRepo call and the write lock by close, so closing never
     * overlaps a read.
     */
    private final ReadWriteLock refLock = new ReentrantReadWriteLock();
    private volatile boolean closed = false;
    private final IndexFileRepoImpl indexFileRepo;
    private final BitMapRepoImpl bitMapRepo;

    public IMCRepoImpl(IndexFileRepoImpl indexRepo, BitMapRepoImpl bitMapRepo) {
        this.indexFileRepo = indexRepo;
        this.bitMapRepo = bitMapRepo;
    }

    @Override
    public <T> T readWithRepo(Function<IMCRepo, T> repoConsumer) {
        Lock readLock = refLock.readLock();
        if (readLock.tryLock()) {
            try {
                // The lock is released in finally, so an exception from the caller's function
                // still lets close proceed.
                if (closed) {
                    throw new MemoryCalException("repo is not ready.");
                }
                return repoConsumer.apply(this);
            } finally {
                readLock.unlock();
            }
        }
        throw new MemoryCalException("repo is not ready.");
    }

    @Override
    public long getVersion() {
        // The version is the one the index file was opened with; ImcRepoServiceImpl compares it
        // with the requested version to decide whether this repository can serve a request.
        return indexFileRepo.getInitVersion();
    }

    @Override
    public void close() throws InterruptedException {
        Lock writeLock = refLock.writeLock();
        // Write lock is granted only after all readers release their read locks, and the wait is
        // capped at three hours; if it times out, close logs and returns with both repositories
        // still open. An interrupt during the wait propagates as InterruptedException.
        if (writeLock.tryLock(3L, TimeUnit.HOURS)) {
            try {
                closed = true;
                doClear();
            } finally {
                writeLock.unlock();
            }
        } else {
            IMCRepoImpl.log.info("IMC-LOG:Fail to lock when close repository.");
        }
    }

    /**
     * Reads the table id and version before closing anything, because both are needed afterwards
     * to delete the files and update the version record.
     */
    private void doClear() {
        IMCRepoImpl.log.info("IMC-LOG:Clear repository.");

        IMCVersionDAO versionDAO = BDGLServiceFactory.getService(IMCVersionDAO.class);
        long accTableId = indexFileRepo.getAccTableId();
        long initVersion = indexFileRepo.getInitVersion();

        try {
            // Both repositories are closed before their directory is deleted, so the mapped files
            // are released before removal.
            indexFileRepo.close();
            bitMapRepo.close();
            IMCFileService.cleanDirByVersion(accTableId, initVersion);
            // Status change runs in a new transaction, so it commits on its own whatever
            // transaction surrounds the caller.
            try (TXHandle ignored = TX.requiresNew()) {
                versionDAO.transferStatus(accTableId, initVersion, VerStatus.RETIRED);
            }
        } catch (Exception e) {
            log.error("IMC-LOG:finalize error: indexRepo.toString()", e);
            String errorMsg = "init error, traceId:" + RequestContext.getOrCreate().getTraceId() +
                    ", stack:" + BDUtil.buildExceptionMsg(e, 10, true);
            try (TXHandle ignored = TX.requiresNew()) {
                IMCVersion version = versionDAO.queryByID(initVersion);
                version.setDesc(errorMsg);
                versionDAO.saveVersion(version);
            }
        }
    }

    /**
     * The lookups below take no lock themselves; they are covered by the read lock only when
     * called through readWithRepo.
     */
    @Override
    public RoaringBitmap getOrgBitMap(long orgId) {
        return bitMapRepo.getOrgBitMap(orgId);
    }

    @Override
    public RoaringBitmap getGlobalAccountBitMap() {
        return bitMapRepo.getGlobalAccountBitMap();
    }

    @Override
    public RoaringBitmap getOrgExcBitMap(long orgId) {
        return bitMapRepo.getOrgExcBitMap(orgId);
    }

    @Override
    public RoaringBitmap getNumberBitMap(String number) {
        return bitMapRepo.getNumberBitMap(number);
    }

    @Override
    public AccountTree getAccountTree() {
        return bitMapRepo.getAccountTree();
    }

    @Override
    public RoaringBitmap getAssistTypeBitMap(String assistType) {
        return bitMapRepo.getAssistTypeBitMap(assistType);
    }

    @Override
    public RoaringBitmap getStartDateBitMap(Date startDate) {
        return bitMapRepo.getStartDateBitMap(startDate);
    }

    @Override
    public RoaringBitmap getEndDateBitMap(Date endDate) {
        return bitMapRepo.getEndDateBitMap(endDate);
    }

    @Override
    public RoaringBitmap getLeafBitMap() {
        return bitMapRepo.getLeafBitMap();
    }

    @Override
    public RoaringBitmap getEnableBitMap() {
        return bitMapRepo.getEnableBitMap();
    }

    @Override
    public RoaringBitmap getJournalBitMap() {
        return bitMapRepo.getJournalBitMap();
    }

    @Override
    public RoaringBitmap getBankBitMap() {
        return bitMapRepo.getBankBitMap();
    }

    @Override
    public RoaringBitmap getCashBitMap() {
        return bitMapRepo.getCashBitMap();
    }

    @Override
    public RoaringBitmap getCashEquivalentBitMap() {
        return bitMapRepo.getCashEquivalentBitMap();
    }

    @Override
    public RoaringBitmap getManualBitMap() {
        return bitMapRepo.getManualBitMap();
    }

    @Override
    public RoaringBitmap getBinaryBitMapByType(IMCProp type) {
        return bitMapRepo.getBinaryBitMapByType(type);
    }

    /**
     * Index positions are checked by the index repository, which throws IllegalArgumentException
     * outside 0 to count-1.
     */
    @Override
    public Long getNthId(int index) {
        return indexFileRepo.getNthId(index);
    }

    @Override
    public Long getNthMId(int index) {
        return indexFileRepo.getNthMId(index);
    }
}
