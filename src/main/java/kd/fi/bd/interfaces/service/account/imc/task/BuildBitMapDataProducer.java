/*
 * Reads every account row of one account table, ordered by level, and passes them to a consumer
 * through the queue in batches of the configured size. Each row gets a sequential index from 0,
 * and each batch arrives with its indexes already split into global accounts and
 * per-creating-organisation sets by control strategy. Exactly one batch is marked finish, even for
 * an empty table, so the consumer knows when to stop. Alongside, an (id, index) row is collected
 * for every account and returned as a DataSet.
 */
package kd.fi.bd.interfaces.service.account.imc.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.configuration.IMCConfig;
import kd.fi.bd.interfaces.service.account.imc.model.AccountBatchDTO;
import kd.fi.bd.interfaces.service.account.imc.model.AccountDTO;
import kd.fi.bd.util.DataSetHelper;

public class BuildBitMapDataProducer {
    private static final Log LOG = LogFactory.getLog(BuildBitMapDataProducer.class);

    /**
     * Shared with the consumer; each offer waits at most one minute for space.
     */
    private final BlockingQueue<AccountBatchDTO> queue;
    private final long accountTableId;

    /**
     * Total rows read, set only after buildData has read them all.
     */
    private int dataCount = 0;

    /**
     * Filled by buildAccountData and built once at the end of buildData.
     */
    private DataSetBuilder accIdToIndexDSBuilder;

    public BuildBitMapDataProducer(BlockingQueue<AccountBatchDTO> queue, long accountTableId) {
        this.queue = queue;
        this.accountTableId = accountTableId;

        RowMeta rowMeta = RowMetaFactory.createRowMeta(
                new String[]{"id", "index"},
                new DataType[]{DataType.LongType, DataType.IntegerType});

        accIdToIndexDSBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
    }

    public DataSet buildData() throws InterruptedException {
        int batchSize = IMCConfig.getBuildDataBatchSize();
        int index = 0;
        List<AccountDTO> batchList = new ArrayList<>(8);
        long tick = System.currentTimeMillis();

        // Ordering by level gives all level-1 accounts lower indexes than level-2 ones, and so on.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                "id, masterid, number, longnumber, isleaf, enable, isjournal, isbank, iscash, iscashequivalent, ismanual, level, ctrlstrategy, createorg, startDate, endDate",
                new QFilter[]{new QFilter("accounttable", "=", Long.valueOf(accountTableId))},
                "level")) {
            Map<String, Integer> fieldIndexMap = DataSetHelper.getFieldNameIndexMap(ds.getRowMeta());
            // when account table has no account data, final account data should be offered
            if (!ds.hasNext()) {
                boolean success = queue.offer(buildAccountData(batchList, true), 1, TimeUnit.MINUTES);
                if (!success) {
                    throw new IllegalStateException("time out when offer account data.");
                }
            }
            while (ds.hasNext()) {
                Row row = ds.next();
                batchList.add(new AccountDTO(row, index, fieldIndexMap));
                index++;
                if (batchList.size() >= batchSize) {
                    // A batch holding the last row is marked finish and then cleared, so the
                    // remainder block sends nothing more: 1,000 rows with size 500 give two
                    // batches, the second marked finish.
                    boolean success = queue.offer(buildAccountData(batchList, !ds.hasNext()), 1, TimeUnit.MINUTES);
                    if (!success) {
                        throw new IllegalStateException("time out when offer account data.");
                    }
                    batchList.clear();
                }
                if (index % 100000 == 0) {
                    LOG.info("processed " + index + " account cost: " + (System.currentTimeMillis() - tick) + " ms");
                }
            }

            // update remaining accounts
            if (!batchList.isEmpty()) {
                boolean success = queue.offer(buildAccountData(batchList, true), 1, TimeUnit.MINUTES);
                if (!success) {
                    throw new IllegalStateException("time out when offer account data.");
                }
            }
        }
        dataCount = index;

        return accIdToIndexDSBuilder.build();
    }

    /**
     * An empty list yields a batch holding only the finish flag. Otherwise indexes are split by
     * control strategy, with codes other than the three handled going to neither set.
     */
    private AccountBatchDTO buildAccountData(List<AccountDTO> batchList, boolean finish) {
        AccountBatchDTO accountBatchDTO = new AccountBatchDTO();
        if (CollectionUtils.isNotEmpty(batchList)) {
            Set<Integer> globalAccountIdxSet = new HashSet<>(8);
            Map<Long, Collection<Integer>> privateAccountUseDataMap = new HashMap<>(8);
            batchList.forEach(accountDTO -> {
                String ctrlStrategy = accountDTO.getCtrlStrategy();
                // 5 -> global account
                if ("5".equals(ctrlStrategy)) {
                    globalAccountIdxSet.add(accountDTO.getIndex());
                } else if ("7".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
                    // 7 -> private account
                    // 3 -> use data account
                    Collection<Integer> indexSet = privateAccountUseDataMap.computeIfAbsent(accountDTO.getCreateOrgId(), key -> new LinkedList<>());
                    indexSet.add(accountDTO.getIndex());
                }
                // Every account, whatever its strategy, gets one row here, so the built DataSet
                // has exactly one row per account read.
                accIdToIndexDSBuilder.append(new Object[]{Long.valueOf(accountDTO.getAccountId()),
                        Integer.valueOf(accountDTO.getIndex())});
            });
            accountBatchDTO.getBatchAccDTOs().addAll(batchList);
            accountBatchDTO.setGlobalAccountsIndex(globalAccountIdxSet);
            accountBatchDTO.setAccountUseDataMap(privateAccountUseDataMap);
        }
        accountBatchDTO.setFinish(finish);
        return accountBatchDTO;
    }

    public int getDataCount() {
        return dataCount;
    }
}
