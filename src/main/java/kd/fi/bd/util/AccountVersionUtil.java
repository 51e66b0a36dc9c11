/*
 * Facts about account versions: a version runs from its start date up to (not including) its end
 * date, the newest one ends on the open end date 2999-12-31, and the first one starts on
 * 1900-01-01. Under a shared control strategy every organization uses the account; otherwise
 * listAccOrgDomainAccRelation finds, within an organization's domain (the organization and its
 * subordinates in the org view), which versions of an account each organization uses: the creating
 * organization and the organizations the account is assigned to.
 */
package kd.fi.bd.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountVersionUtil {

    /**
     * Control strategies under which every organization uses the account (global sharing).
     */
    public static final Set<String> CTRL_SHARE_STRATEGY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("5")));

    private AccountVersionUtil() {
    }

    /**
     * The end date of the newest version of an account: 2999-12-31 00:00.
     */
    public static Date getEndDate() {
        return dayOf(2999, Calendar.DECEMBER, 31);
    }

    /**
     * The start date of the first version of an account: 1900-01-01 00:00.
     */
    public static Date getInitBeginDate() {
        return dayOf(1900, Calendar.JANUARY, 1);
    }

    public static boolean isShareCtrlStrategy(DynamicObject account) {
        return account != null && CTRL_SHARE_STRATEGY.contains(account.getString("ctrlstrategy"));
    }

    /**
     * Each version of the master account mapped to the organizations of the domain of org that use
     * it; versions no organization of the domain uses are left out.
     */
    public static Map<Long, Set<Long>> listAccOrgDomainAccRelation(long masterId, long org) {
        return versionDomainOrgRelation("bd_accountview", "t_bd_account_u", masterId, org);
    }

    /**
     * Each version of the master base data of entity mapped to the organizations of the domain of
     * org that use it (its creating organization and those in its use-registration table);
     * versions no organization of the domain uses are left out.
     */
    static Map<Long, Set<Long>> versionDomainOrgRelation(String entity, String useTable, long masterId, long org) {
        Set<Long> domainOrgs = BDUtil.subOrgParents(BDUtil.DEFAULT_ORG_VIEW, Optional.of(org)).keySet();
        Map<Long, Set<Long>> relation = new LinkedHashMap<>(8);
        List<DynamicObject> versions = QueryServiceHelper.query(entity, "id,createorg",
                new QFilter[]{new QFilter("masterid", "=", masterId)}, "startdate");
        if (versions.isEmpty()) {
            return relation;
        }
        Map<Long, Set<Long>> versionOrgs = new HashMap<>(versions.size() * 2);
        for (DynamicObject version : versions) {
            Set<Long> orgs = new HashSet<>(4);
            long createOrg = version.getLong("createorg");
            if (domainOrgs.contains(createOrg)) {
                orgs.add(createOrg);
            }
            versionOrgs.put(version.getLong("id"), orgs);
        }
        BDUtil.addRegisteredUseOrgs(useTable, versionOrgs, domainOrgs);
        for (DynamicObject version : versions) {
            long id = version.getLong("id");
            Set<Long> orgs = versionOrgs.get(id);
            if (!orgs.isEmpty()) {
                relation.put(id, orgs);
            }
        }
        return relation;
    }

    private static Date dayOf(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, 0, 0, 0);
        return calendar.getTime();
    }
}
