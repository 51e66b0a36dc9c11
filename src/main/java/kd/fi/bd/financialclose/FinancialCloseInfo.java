/*
 * The message that triggerClose publishes to the period-close queue: which org, book type and
 * business app to close for which period, plus the caller's serialized RequestContext and request
 * id so that the consumer can run the close as that caller.
 */
package kd.fi.bd.financialclose;

import java.io.Serializable;

public class FinancialCloseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long org;
    private String bookType;
    private String bizAppNumber;
    private String bizAppId;
    private Long curPeriodId;
    private String requestContextStr;
    private String requestId;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public Long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(Long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public String getRequestContextStr() {
        return requestContextStr;
    }

    public void setRequestContextStr(String requestContextStr) {
        this.requestContextStr = requestContextStr;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
