/*
 * Consumes account batches from a queue filled by a producer and turns them into an index stream
 * and the repository's bitmaps. For each batch it first checks that account indexes continue the
 * running sequence and appends each account's id and master id to the stream. It then adds
 * organisation, global, number, date and flag bitmaps and number-tree nodes. The loop ends only on
 * a batch marked finish, after a last optimize, and returns the number of accounts written.
 */
package kd.fi.bd.interfaces.service.account.imc.task;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.interfaces.service.account.imc.IMCFileService;
import kd.fi.bd.interfaces.service.account.imc.model.AccountBatchDTO;
import kd.fi.bd.interfaces.service.account.imc.model.AccountDTO;
import kd.fi.bd.interfaces.service.account.imc.model.AccountTree;
import kd.fi.bd.interfaces.service.account.imc.model.IMCProp;
import kd.fi.bd.interfaces.service.account.imc.repo.BitMapRepoImpl;

public class BuildBitMapDataConsumer implements Callable<Integer> {
    /**
     * Shared with the producer; polled here until a batch with the finish flag arrives.
     */
    private final BlockingQueue<AccountBatchDTO> queue;
    private final BitMapRepoImpl bitMapRepo;
    /**
     * Receives 16 bytes per account in index order; this class writes to it but never flushes or
     * closes it.
     */
    private final OutputStream idxFileBufferStream;

    /**
     * Index the next account must carry; at the end it equals the accounts seen, so account k's
     * pair sits at bytes 16k to 16k+15 of the stream.
     */
    private int dataCount = 0;

    private static final Log log = LogFactory.getLog(BuildBitMapDataConsumer.class);


    public BuildBitMapDataConsumer(BlockingQueue<AccountBatchDTO> queue, BitMapRepoImpl bitMapRepo,
                                   OutputStream idxFileBufferStream) {
        this.queue = queue;
        this.bitMapRepo = bitMapRepo;
        this.idxFileBufferStream = idxFileBufferStream;
    }


    @Override
    public Integer call() {
        try {
            int processedAcctCount = 0;
            AccountBatchDTO accountData;
            do {
                // Waits at most one minute per batch, so a stalled producer ends the run with an
                // exception instead of blocking forever.
                accountData = queue.poll(1, TimeUnit.MINUTES);
                if (accountData == null) {
                    throw new IllegalStateException("time out when poll account data.");
                }

                // An empty batch, such as the one sent for a table with no accounts, adds nothing,
                // but the loop condition still reads its finish flag.
                if (CollectionUtils.isNotEmpty(accountData.getBatchAccDTOs())) {
                    processedAcctCount += accountData.getBatchAccDTOs().size();

                    // The index is written before the bitmaps, so an out-of-sequence batch fails
                    // before any of its bitmaps are added.
                    rebuildAccIndex(accountData.getBatchAccDTOs());
                    rebuildAccData(accountData);

                    // optimize the bitmaps periodically while processing many accounts
                    if (processedAcctCount > 2000000) {
                        bitMapRepo.runOptimize();
                        processedAcctCount = 0;
                    }

                }
            } while (!accountData.isFinish());

            bitMapRepo.runOptimize();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Every failure, including the poll timeout and interruption, is logged and rethrown
            // unchecked because call declares no checked exception.
            throw new RuntimeException(e);
        }
        return dataCount;
    }

    /**
     * Adds only this batch's accounts to the repository; the flag bitmaps receive only the indexes
     * whose flag is true.
     */
    private void rebuildAccData(AccountBatchDTO accountData) {
        // private -> use data map
        bitMapRepo.addOrgBitMap(accountData.getAccountUseDataMap());
        // global account bitmap
        bitMapRepo.addGlobalAccountBitMap(accountData.getGlobalAccountsIndex());
        // account number bitmap
        bitMapRepo.addNumberBitMap(getNumberToIdxMap(accountData));
        // account number tree
        buildAccountNumberTree(accountData);
        // start date bitmap
        bitMapRepo.addStartDateBitMap(getDateMap(accountData, true));
        // end date bitmap
        bitMapRepo.addEndDateBitMap(getDateMap(accountData, false));
        // is leaf bitmap (true)
        bitMapRepo.addBinaryBitMap(getBinaryMap(accountData, IMCProp.IS_LEAF), IMCProp.IS_LEAF);
        // is enable bitmap (true)
        bitMapRepo.addBinaryBitMap(getBinaryMap(accountData, IMCProp.IS_ENABLE), IMCProp.IS_ENABLE);
        // is journal bitmap (true)
        bitMapRepo.addBinaryBitMap(getBinaryMap(accountData, IMCProp.IS_JOURNAL), IMCProp.IS_JOURNAL);
        // is bank bitmap (true)
        bitMapRepo.addBinaryBitMap(getBinaryMap(accountData, IMCProp.IS_BANK), IMCProp.IS_BANK);
        // is cash bitmap (true)
        bitMapRepo.addBinaryBitMap(getBinaryMap(accountData, IMCProp.IS_CASH), IMCProp.IS_CASH);
        // is cash equivalent bitmap (true)
        bitMapRepo.addBinaryBitMap(getBinaryMap(accountData, IMCProp.IS_CASH_EQUIVALENT), IMCProp.IS_CASH_EQUIVALENT);
        // is manual bitmap (true)
        bitMapRepo.addBinaryBitMap(getBinaryMap(accountData, IMCProp.IS_MANUAL), IMCProp.IS_MANUAL);
    }

    /**
     * Indexes must run from 0 without gaps or repeats across all batches. Two accounts become four
     * longs, account id then master id each, written as 32 bytes in one call.
     */
    private void rebuildAccIndex(List<AccountDTO> accountDTOs) throws IOException {
        int idSize = accountDTOs.size() * 2;
        long[] ids = new long[idSize];
        int i = 0;
        for (AccountDTO accountDTO : accountDTOs) {
            if (dataCount++ != accountDTO.getIndex()) {
                throw new IllegalStateException("idx is not equal with sequence.");
            }
            ids[i++] = accountDTO.getAccountId();
            ids[i++] = accountDTO.getMasterId();
        }
        idxFileBufferStream.write(toBytes(ids));
    }

    /**
     * Null input gives null; otherwise each long becomes eight bytes, most significant first, so
     * 0x0102030405060708 becomes 01 02 03 04 05 06 07 08.
     */
    private byte[] toBytes(long[] accIds) {
        if (accIds == null) {
            return null;
        }

        // big-endian encoding, 8 bytes per long
        byte[] result = new byte[accIds.length * IMCFileService.ID_SIZE];
        for (int i = 0; i < accIds.length; i++) {
            long value = accIds[i];
            int index = i * IMCFileService.ID_SIZE;
            result[index] = (byte) (value >>> 56);
            result[index + 1] = (byte) (value >>> 48);
            result[index + 2] = (byte) (value >>> 40);
            result[index + 3] = (byte) (value >>> 32);
            result[index + 4] = (byte) (value >>> 24);
            result[index + 5] = (byte) (value >>> 16);
            result[index + 6] = (byte) (value >>> 8);
            result[index + 7] = (byte) value;
        }

        return result;
    }

    /**
     * Groups indexes by number, keeping duplicates: accounts numbered "1001" at indexes 4 and 9
     * give {"1001": [4, 9]}.
     */
    private Map<String, Collection<Integer>> getNumberToIdxMap(AccountBatchDTO accountData) {
        Map<String, Collection<Integer>> numberToIdxMap = new HashMap<>(8);

        List<AccountDTO> accountDTOs = accountData.getBatchAccDTOs();
        for (AccountDTO accountDTO : accountDTOs) {
            Collection<Integer> indexSet = numberToIdxMap.computeIfAbsent(accountDTO.getNumber(), key -> new LinkedList<>());
            indexSet.add(accountDTO.getIndex());
        }

        return numberToIdxMap;
    }

    /**
     * build account number tree
     */
    private void buildAccountNumberTree(AccountBatchDTO accountData) {
        List<AccountDTO> batchAccRows = accountData.getBatchAccDTOs();
        for (AccountDTO accountDTO : batchAccRows) {
            String number = accountDTO.getNumber();
            // accounts sharing the same number are added to the tree only once
            if (bitMapRepo.getAccountTree().isExistNode(number)) {
                continue;
            }

            if (accountDTO.getLevel() == 1) {
                bitMapRepo.addAccountNumberTree(number, AccountTree.ROOT_NODE_NUM);
            } else {
                String longNumber = accountDTO.getLongNumber();
                String[] numberSplits = longNumber.split("_");
                if (!number.equals(numberSplits[numberSplits.length - 1])) {
                    throw new KDBizException("number and longNumber do not match.");
                }
                bitMapRepo.addAccountNumberTree(number, numberSplits[numberSplits.length - 2]);
            }
        }
    }

    /**
     * key -> date, value -> indexSet
     */
    private Map<Date, Collection<Integer>> getDateMap(AccountBatchDTO accountData, boolean isStartDate) {
        Map<Date, Collection<Integer>> dateMap = new HashMap<>(8);

        List<AccountDTO> accountDTOs = accountData.getBatchAccDTOs();
        for (AccountDTO accountDTO : accountDTOs) {
            Collection<Integer> indexSet;
            if (isStartDate) {
                indexSet = dateMap.computeIfAbsent(accountDTO.getStartDate(), key -> new LinkedList<>());
            } else {
                indexSet = dateMap.computeIfAbsent(accountDTO.getEndDate(), key -> new LinkedList<>());
            }
            indexSet.add(accountDTO.getIndex());
        }

        return dateMap;
    }

    /**
     * Returns, in batch order, the indexes whose flag is true; a property that is not binary
     * yields an empty list without reading any account.
     */
    private List<Integer> getBinaryMap(AccountBatchDTO accountData, IMCProp type) {
        List<Integer> indexList = new LinkedList<>();

        if (type.isBinary()) {
            accountData.getBatchAccDTOs().forEach(accountDTO -> {
                if (getBinaryValue(accountDTO, type)) {
                    indexList.add(accountDTO.getIndex());
                }
            });
        }

        return indexList;
    }

    /**
     * Any property without a case throws. getBinaryMap passes only binary properties, and of those
     * IS_ASSIST has no case here.
     */
    private boolean getBinaryValue(AccountDTO accountDTO, IMCProp type) {
        switch (type) {
            case IS_LEAF:
                return accountDTO.isLeaf();
            case IS_ENABLE:
                return accountDTO.isEnable();
            case IS_JOURNAL:
                return accountDTO.isJournal();
            case IS_BANK:
                return accountDTO.isBank();
            case IS_CASH:
                return accountDTO.isCash();
            case IS_CASH_EQUIVALENT:
                return accountDTO.isCashEquivalent();
            case IS_MANUAL:
                return accountDTO.isManual();
            default:
                throw new RuntimeException("type not supported binary value");
        }
    }
}
