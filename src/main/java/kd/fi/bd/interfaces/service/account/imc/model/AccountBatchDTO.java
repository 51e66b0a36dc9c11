/*
 * Holds one batch of account rows together with that batch's raw index groupings: the indexes of
 * global accounts and, per org id, the indexes that org uses. The index collections live in an
 * inner BatchRawIndexDTO and are reached only through the delegating getters and setters here,
 * while the finish flag is a plain caller-set boolean.
 */
package kd.fi.bd.interfaces.service.account.imc.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 一部分会计科目数据
 */
public class AccountBatchDTO {
    /**
     * 该BatchSize的每行会计科目数据
     */
    private final List<AccountDTO> batchAccDTOs;

    private final BatchRawIndexDTO batchRawIndexDTO;

    private boolean finish;

    public AccountBatchDTO() {
        this.batchAccDTOs = new ArrayList<>();
        // The inner holder starts with null fields, so both index getters return null until the
        // matching setter has been called.
        this.batchRawIndexDTO = new BatchRawIndexDTO();
    }

    public List<AccountDTO> getBatchAccDTOs() {
        return batchAccDTOs;
    }

    public Collection<Integer> getGlobalAccountsIndex() {
        return batchRawIndexDTO.getGlobalAccountsIndex();
    }

    public void setGlobalAccountsIndex(Collection<Integer> globalAccountIdxSet) {
        batchRawIndexDTO.setGlobalAccountsIndex(globalAccountIdxSet);
    }

    public Map<Long, Collection<Integer>> getAccountUseDataMap() {
        return batchRawIndexDTO.getAccountUseDataMap();
    }

    public void setAccountUseDataMap(Map<Long, Collection<Integer>> accountUseDataMap) {
        batchRawIndexDTO.setAccountUseDataMap(accountUseDataMap);
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }
}
