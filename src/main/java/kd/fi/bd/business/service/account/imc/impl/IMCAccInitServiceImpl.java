/*
 * Builds the full in-memory account index for one account table and version, then publishes it as
 * a compressed file. The caller must invoke beginInit, then processAccData, then endInit, and
 * finally finishInit, because all four share the index stream and the bitMapRepo. processAccData
 * runs a producer on the calling thread and a consumer on a pool thread, linked by a bounded
 * queue. It then merge-joins the produced account rows with use-org, excluded-org and assist-type
 * rows into bitmaps. endInit serializes the repo to a local file, uploads it compressed, and
 * stores the returned URL on the version record.
 */
package kd.fi.bd.business.service.account.imc.impl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.imc.IMCFileService;
import kd.fi.bd.interfaces.service.account.imc.model.AccountBatchDTO;
import kd.fi.bd.interfaces.service.account.imc.repo.BitMapRepoImpl;
import kd.fi.bd.interfaces.service.account.imc.task.BuildBitMapDataConsumer;
import kd.fi.bd.interfaces.service.account.imc.task.BuildBitMapDataProducer;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersion;
import kd.fi.bd.interfaces.service.account.imc.ver.IMCVersionDAO;
import kd.fi.bd.util.PerformanceWatch;

/**
 * <p>全量数据Service实现类
 */
public class IMCAccInitServiceImpl extends kd.fi.bd.business.service.account.imc.impl.AbstractAccInitService {

    private static final Log LOG = LogFactory.getLog(IMCAccInitServiceImpl.class);
    private static final IMCVersionDAO VERSION_DAO = BDGLServiceFactory.getService(IMCVersionDAO.class);

    /**
     * Opened in beginInit, then fed by the consumer task and closed in endInit; finishInit closes
     * it again when it is non-null.
     */
    private OutputStream idxFileBufferStream;
    /**
     * Initialize the bitMap container. The BitMap will be stored in file System of this version.
     */
    private BitMapRepoImpl bitMapRepo;

    public IMCAccInitServiceImpl(long accTableId, long initVersion) {
        super(accTableId, initVersion);
    }

    @Override
    public void beginInit() throws IOException {
        // prepare index file. It is compressed and uploaded to the file service in endInit.
        this.idxFileBufferStream = IMCFileService.createNewFileStream(accTableId, initVersion);
        // A fresh repo is created for every init run, so nothing from an earlier run carries over
        // into the serialized file.
        this.bitMapRepo = new BitMapRepoImpl();
    }

    /**
     * Execute account index generator and prepare the bitMap container.
     * @throws ExecutionException .
     * @throws InterruptedException .
     */
    @Override
    void processAccData() throws ExecutionException, InterruptedException {

        // Captured on the calling thread and handed to the pool, so the consumer runs under the
        // same request context.
        RequestContext requestContext = RequestContext.getOrCreate();

        // 阻塞队列
        BlockingQueue<AccountBatchDTO> queue = new ArrayBlockingQueue<>(IMCConfig.getBlockQueueSize());

        // 异步任务提交给线程池消费，消费建立位图
        Future<Integer> future = ThreadService.submit(
                new BuildBitMapDataConsumer(queue, bitMapRepo, idxFileBufferStream),
                TaskType.GL_COMMON_ASYNC_TASK, requestContext);

        // 主任务- 生产
        BuildBitMapDataProducer producer = new BuildBitMapDataProducer(queue, accTableId);
        DataSet accountIndexDS = producer.buildData();
        int producerCount = producer.getDataCount();
        // Blocks until the consumer has drained the queue, so the count check below compares
        // finished totals on both sides.
        Integer consumerCount = future.get();
        // A mismatch means some batches were not consumed, so the run stops before any bitmap is
        // built from incomplete data. For example, 10,000 produced against 9,998 consumed fails
        // here.
        if (producerCount != consumerCount) {
            throw new IllegalStateException(String.format(
                    "init fail with producerCount %s consumerCount %s.", producerCount, consumerCount));
        }
        PerformanceWatch watch = new PerformanceWatch(AbstractAccInitService.class,
                "AccInitService.doInitFile.processAccData", false);

        // sort the data set by ACC id asc.
        watch.start("dataset order by ");
        // setBitMapRepo walks all four data sets with forward-only cursors, so each must be sorted
        // ascending by account id. Without this sort, rows whose id is smaller than the current
        // cursor position would be skipped for good.
        accountIndexDS = accountIndexDS.orderBy(new String[]{"id asc"});
        watch.stop();

        watch.start("queryUseDS");
        SqlBuilder useSqlBuilder = new SqlBuilder();
        // The ORDER BY on fdataid is required by the merge join in setBitMapRepo, just like the
        // sort on the index set.
        useSqlBuilder.append("select fdataid data, fuseorgid useorg from t_bd_account_u order by fdataid asc");
        DataSet useDS = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), useSqlBuilder);
        watch.stop();

        watch.start("queryExecDS");
        SqlBuilder excSqlBuilder = new SqlBuilder();
        excSqlBuilder.append("select fdataid data, fuseorgid useorg from t_bd_accountexc order by fdataid asc");
        DataSet excDS = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), excSqlBuilder);
        watch.stop();

        watch.start("queryAssistDS");
        SqlBuilder assistBuilder = new SqlBuilder();
        // Here fid is the account id and is ordered ascending for the same merge join.
        // fasstactitemid is resolved to a flex field later.
        assistBuilder.append("select fid id, fasstactitemid from t_bd_accountasstactitem order by fid asc");
        DataSet assistDS = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), assistBuilder);
        watch.stop();

        watch.start("Build for useDS, excDS, assist DB");
        // Build the use org, excluded org and assist type bitmaps.
        try {
            setBitMapRepo(accountIndexDS, useDS, excDS, assistDS);
        } finally {
            accountIndexDS.close();
        }
        watch.stop();

        LOG.info("AccInitService.doInitFile.processAccData cost:" + watch.show());

    }

    @Override
    public void endInit() throws IOException {
        // finish the index file.
        this.idxFileBufferStream.flush();
        this.idxFileBufferStream.close();

        // local path of the full data file of this version.
        String fileName = IMCFileService.getFullDataLocalFilePath(accTableId, initVersion);


        // save bit map data to file.
        try (FileOutputStream fileOut = new FileOutputStream(fileName);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(this.bitMapRepo);
            out.flush();
        }

        // compress and store it in file System.
        String url = IMCFileService.compressAndUploadToRemote(accTableId, initVersion);
        this.setUrl(initVersion, url);

    }

    /**
     * A missing version record leaves the URL unsaved without raising an error.
     */
    private void setUrl(long initVersion, String url) {
        IMCVersion imcVersion = IMCAccInitServiceImpl.VERSION_DAO.queryByID(initVersion);
        if (imcVersion != null) {
            imcVersion.setDataUrl(url);
            IMCAccInitServiceImpl.VERSION_DAO.saveVersion(imcVersion);
        }
    }

    @Override
    public void finishInit() throws IOException {
        // The null check covers a call made before beginInit has run.
        if (null != this.idxFileBufferStream) {
            this.idxFileBufferStream.close();
        }
        // Dropping the reference lets the bitmaps be collected once they have been written out.
        this.bitMapRepo = null;
    }


    /**
     * Performs a sorted merge join: for each index row, in ascending id order, every cursor moves
     * forward past smaller ids and consumes all rows equal to the current id. Matching rows add
     * the account's bitmap index under the use org, the excluded org or the assist flex field.
     * Each cursor therefore passes over its data set once.
     */
    private void setBitMapRepo(DataSet accountIndexDS, DataSet accountUseDS, DataSet accountExcDS, DataSet assistTypeDS) {

        final Map<Long, Collection<Integer>> accountUseDataMap = new HashMap<>(8);
        final Map<Long, Collection<Integer>>  accountExcDataMap = new HashMap<>(8);
        // key: assist type flex field, value: collection of the account's index.
        final Map<String, Collection<Integer>> assistTypeDataMap = new HashMap<>(8);

        // A null cursor marks an exhausted set. Taking the first row before the loop means an
        // empty set is never touched again.
        Row curAccountUseRow = accountUseDS.hasNext() ? accountUseDS.next() : null;
        Row curAccountExcRow = accountExcDS.hasNext() ? accountExcDS.next() : null;
        Row curAssistTypeRow = assistTypeDS.hasNext() ? assistTypeDS.next() : null;

        // Collect the bd_asstActType flex field
        final Map<Long, String> allAssistFlexFieldMap = new HashMap<>(8);
        // Loads every assist type into memory so that each assist row can be mapped from item id
        // to flex field without a query per row.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype",
                "id, flexfield", null, null, -1)) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                allAssistFlexFieldMap.put(row.getLong("id"), row.getString("flexfield"));
            }
        }

        int times = 0;
        while (accountIndexDS.hasNext()) {
            final Row indexRow = accountIndexDS.next();
            long accountId = indexRow.getLong("id");
            int index = indexRow.getInteger("index");

            // useOrgBitMap
            while (Objects.nonNull(curAccountUseRow)) {
                long rowId = curAccountUseRow.getLong("data");
                if (rowId < accountId) { // When the row's id is less than the account's id, move to the next row.
                    if (accountUseDS.hasNext()) {
                        curAccountUseRow = accountUseDS.next();
                    } else {
                        curAccountUseRow = null;
                    }
                    continue;
                }
                // A larger id belongs to a later account, so the cursor stays on that row for the
                // next outer iteration.
                if (rowId != accountId) {  // When the row's id is larger than the account's id, stop searching.
                    break;
                }
                Collection<Integer> useAccountIdSet = accountUseDataMap.computeIfAbsent(curAccountUseRow.getLong("useorg"),
                        k -> new ArrayList<>());
                useAccountIdSet.add(index);

                if (accountUseDS.hasNext()) {
                    curAccountUseRow = accountUseDS.next();
                } else {
                    curAccountUseRow = null;
                }
            }

            // excOrgBitMap
            while (Objects.nonNull(curAccountExcRow)) {
                long rowId = curAccountExcRow.getLong("data");
                if (rowId < accountId) { // When the row's id is less than the account's id, move to the next row.
                    if (accountExcDS.hasNext()) {
                        curAccountExcRow = accountExcDS.next();
                    } else {
                        curAccountExcRow = null;
                    }
                    continue;
                }
                if (rowId != accountId) {  // When the row's id is larger than the account's id, stop searching.
                    break;
                }
                Collection<Integer> useAccountIdSet = accountExcDataMap.computeIfAbsent(curAccountExcRow.getLong("useorg"),
                        k -> new ArrayList<>());
                useAccountIdSet.add(index);

                if (accountExcDS.hasNext()) {
                    curAccountExcRow = accountExcDS.next();
                } else {
                    curAccountExcRow = null;
                }
            }

            // assistTypeBitMap
            while (Objects.nonNull(curAssistTypeRow)) {
                long rowId = curAssistTypeRow.getLong("id");
                if (rowId < accountId) { // When the row's id is less than the account's id, move to the next row.
                    if (assistTypeDS.hasNext()) {
                        curAssistTypeRow = assistTypeDS.next();
                    } else {
                        curAssistTypeRow = null;
                    }
                    continue;
                }
                if (rowId != accountId) {  // When the assist type id is large than account id, not need to sequential search.
                    break;
                }
                String flexField = allAssistFlexFieldMap.get(curAssistTypeRow.getLong("fasstactitemid"));
                // Assist items with no flex field, or with an empty one, add nothing to the assist
                // bitmaps.
                if (StringUtils.isNotEmpty(flexField)) {
                    Collection<Integer> accountIndexSet = assistTypeDataMap.computeIfAbsent(flexField,
                            k -> new ArrayList<>());
                    accountIndexSet.add(index);
                }
                if (assistTypeDS.hasNext()) {
                    curAssistTypeRow = assistTypeDS.next();
                } else {
                    curAssistTypeRow = null;
                }
            }

            // The post-increment tests the old value, so flushes happen after the 1st,
            // 2,000,001st, 4,000,001st and later accounts. This bounds how large the collected
            // index lists can grow between flushes.
            if (times++ % 2000_000 == 0) {

                this.bitMapRepo.addOrgBitMap(accountUseDataMap);
                accountUseDataMap.clear();

                this.bitMapRepo.addOrgExcBitMap(accountExcDataMap);
                accountExcDataMap.clear();

                this.bitMapRepo.addAssistTypeBitMap(assistTypeDataMap);
                assistTypeDataMap.clear();

                this.bitMapRepo.runOptimizeOnExternal();
            }

        }

        // Flushes whatever has built up since the last periodic flush. An empty index set reaches
        // this point with all maps empty.
        this.bitMapRepo.addOrgBitMap(accountUseDataMap);
        accountUseDataMap.clear();

        this.bitMapRepo.addOrgExcBitMap(accountExcDataMap);
        accountExcDataMap.clear();

        this.bitMapRepo.addAssistTypeBitMap(assistTypeDataMap);
        assistTypeDataMap.clear();

        // Runs after every assist-type bitmap has been added, so it sees the complete assist data.
        this.bitMapRepo.initIsAssistBitMap();

        this.bitMapRepo.runOptimizeOnExternal();

        // try close
        accountUseDS.close();

        accountExcDS.close();

        assistTypeDS.close();

    }

}
