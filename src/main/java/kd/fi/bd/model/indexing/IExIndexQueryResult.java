/*
 * The answer of a full-text index query: what the record check found, and how many records
 * matched.
 */
package kd.fi.bd.model.indexing;

import kd.fi.bd.indexing.constant.RecordCheckStatus;

public interface IExIndexQueryResult {

    RecordCheckStatus getRecordCheckStatus();

    void setRecordCheckStatus(RecordCheckStatus status);

    int getActualMatchCnt();

    void setActualMatchCnt(int actualMatchCnt);
}
