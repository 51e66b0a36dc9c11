/*
 * Paging settings of an index query: how many rows a page shows, and how many matches are taken in
 * all.
 */
package kd.fi.bd.model.indexing.context;

public class QueryPageInfo {

    private int displayPageSize;

    private long totalMatchCnt;

    public int getDisplayPageSize() {
        return displayPageSize;
    }

    public void setDisplayPageSize(int displayPageSize) {
        this.displayPageSize = displayPageSize;
    }

    public long getTotalMatchCnt() {
        return totalMatchCnt;
    }

    public void setTotalMatchCnt(long totalMatchCnt) {
        this.totalMatchCnt = totalMatchCnt;
    }

    @Override
    public String toString() {
        return "QueryPageInfo{displayPageSize=" + displayPageSize + ", totalMatchCnt=" + totalMatchCnt + '}';
    }
}
