/*
 * The answer of a voucher description search in the full-text index: the ids of the registered
 * texts (bd_regtextinfo) that matched, the record-check status and the match count. buildQFilter
 * turns the text ids into a voucher filter: the vouchers that own one of the texts through
 * t_bd_regtextownership (fid = text id, fownerrecid = voucher id).
 */
package kd.fi.bd.model.indexing.es;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.indexing.constant.RecordCheckStatus;
import kd.fi.bd.model.indexing.IExIndexQueryResult;
import kd.fi.bd.util.filter.QFilterBuilder;

public class ESVouDescIndexQueryResult implements IExIndexQueryResult {

    private static final String OWNERSHIP_JOIN = "inner join t_bd_regtextownership rto on rto.fownerrecid = A.fid and rto.fid in ";

    private RecordCheckStatus recordCheckStatus;

    private Set<Long> textIds = new LinkedHashSet<>();

    private int actualMatchCnt;

    public ESVouDescIndexQueryResult(RecordCheckStatus recordCheckStatus) {
        this.recordCheckStatus = recordCheckStatus;
    }

    @Override
    public RecordCheckStatus getRecordCheckStatus() {
        return recordCheckStatus;
    }

    @Override
    public void setRecordCheckStatus(RecordCheckStatus recordCheckStatus) {
        this.recordCheckStatus = recordCheckStatus;
    }

    @Override
    public int getActualMatchCnt() {
        return actualMatchCnt;
    }

    @Override
    public void setActualMatchCnt(int actualMatchCnt) {
        this.actualMatchCnt = actualMatchCnt;
    }

    /**
     * Adds text ids; nulls are left out.
     */
    public void addAll(Collection<Long> ids) {
        for (Long id : ids) {
            if (id != null) {
                textIds.add(id);
            }
        }
    }

    public Set<Long> getTextIds() {
        return textIds;
    }

    /**
     * Fixes the ids found: later additions fail.
     */
    public ESVouDescIndexQueryResult pack() {
        textIds = Collections.unmodifiableSet(textIds);
        return this;
    }

    /**
     * The voucher filter for the texts found when the query had a voucher or an entry description
     * filter (both kinds of text are owned by their voucher); null when it had neither or no text
     * was found.
     */
    public QFilter buildQFilter(boolean hasEntryDescription, boolean hasVoucherDescription) {
        if (!(hasEntryDescription || hasVoucherDescription) || textIds.isEmpty()) {
            return null;
        }
        return QFilter.joinSQL("gl_voucher", OWNERSHIP_JOIN + QFilterBuilder.buildSQLParamHolder(textIds.size()),
                textIds.toArray());
    }

    @Override
    public String toString() {
        return "ESVouDescIndexQueryResult{status=" + recordCheckStatus + ", actualMatchCnt=" + actualMatchCnt
                + ", textIds=" + textIds.size() + '}';
    }
}
