/*
 * The accounts one org uses within an account subtree as of a date: every account id found for
 * the org (all versions), and per account number the latest account id.
 */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class OrgAccOwnershipVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long orgId;

    private final Set<Long> allAccIds = new LinkedHashSet<>(8);

    private final Map<String, Long> numberLatestAccId = new LinkedHashMap<>(8);

    public OrgAccOwnershipVO(long orgId) {
        this.orgId = orgId;
    }

    /**
     * Records an account id the org uses (any version).
     */
    public void addAccId(long accountId) {
        allAccIds.add(accountId);
    }

    /**
     * Records the latest account id of a number for the org; it also counts among all ids.
     */
    public void putLatestAccId(String number, long accountId) {
        numberLatestAccId.put(number, accountId);
        allAccIds.add(accountId);
    }

    public Collection<Long> getAllAccIds() {
        return allAccIds;
    }

    public Set<Long> getLatestAccIds() {
        return new LinkedHashSet<>(numberLatestAccId.values());
    }

    public Map<String, Long> getNumberLatestAccId() {
        return numberLatestAccId;
    }

    public String getLogStr() {
        return "org: " + orgId + ", latest: " + numberLatestAccId + ", all: " + allAccIds;
    }

    @Override
    public String toString() {
        return "OrgAccOwnershipVO{" + getLogStr() + '}';
    }
}
