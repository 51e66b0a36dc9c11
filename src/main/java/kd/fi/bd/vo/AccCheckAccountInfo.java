/*
 * Holds one account-check grouping: a master id, its assist category ids, the child account ids, a
 * map from version to date range, a first account id and an overall date range. Identity rests
 * only on masterId and the ordered accountIds list, so an instance can key a hash map while its
 * other fields change through setters.
 */
package kd.fi.bd.vo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;

public class AccCheckAccountInfo {
    private Long masterId;
    //辅助账类别
    private Set<Long> assists;
    //辅助账下子科目
    private List<Long> accountIds;
    //版本号和日期区间
    private Map<Long, Tuple<Date, Date>> versionDateMap;
    private Long firstAccountId;
    //日期区间
    private Tuple<Date, Date> dateInterval;

    /**
     * firstAccountId arrives as a primitive long and is boxed into the Long field, so it is
     * non-null after construction. The collections are stored by reference, not copied, so later
     * changes made by the caller show through the getters.
     */
    public AccCheckAccountInfo(Long masterId, Set<Long> assists, List<Long> accountIds, Map<Long, Tuple<Date, Date>> versionDates, long firstAccountId, Tuple<Date, Date> dateInterval) {
        this.masterId = masterId;
        this.assists = assists;
        this.accountIds = accountIds;
        this.firstAccountId = firstAccountId;
        this.versionDateMap = versionDates;
        this.dateInterval = dateInterval;
    }

    public Map<Long, Tuple<Date, Date>> getVersionDateMap() {
        return versionDateMap;
    }

    public void setVersionDateMap(Map<Long, Tuple<Date, Date>> versionDateMap) {
        this.versionDateMap = versionDateMap;
    }

    public Long getMasterId() {
        return masterId;
    }

    /**
     * masterId feeds equals and hashCode, so it should not change while the instance is held in a
     * HashSet or used as a HashMap key.
     */
    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public Set<Long> getAssists() {
        return assists;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public Long getFirstAccountId() {
        return firstAccountId;
    }

    public void setFirstAccountId(Long firstAccountId) {
        this.firstAccountId = firstAccountId;
    }

    public Tuple<Date, Date> getDateInterval() {
        return dateInterval;
    }

    public void setDateInterval(Tuple<Date, Date> dateInterval) {
        this.dateInterval = dateInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AccCheckAccountInfo that = (AccCheckAccountInfo) o;

        // masterId is compared by a direct call, so it is expected to be non-null. List equality
        // depends on order, so accountIds [1, 2] and [2, 1] give unequal objects.
        return masterId.equals(that.masterId) && accountIds.equals(that.accountIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(masterId, accountIds);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Each entry renders as "key : start ~ end " with a trailing space; for example, version 5
        // gives "5 : <start> ~ <end> ". Both versionDateMap and dateInterval must be non-null
        // here.
        for (Map.Entry<Long, Tuple<Date, Date>> entry : versionDateMap.entrySet()) {
            stringBuilder.append(entry.getKey()).append(" : ").append(entry.getValue().item1).append(" ~ ").append(entry.getValue().item2).append(" ");
        }
        return "AccCheckAccountInfo{" +
                "masterId=" + masterId +
                ", assists=" + assists +
                ", accountIds=" + accountIds +
                ", versionDateMap= " + stringBuilder +
                ", firstAccountId=" + firstAccountId +
                ", dateInterval=" + dateInterval.item1 + "-" + dateInterval.item2 +
                '}';
    }
}
