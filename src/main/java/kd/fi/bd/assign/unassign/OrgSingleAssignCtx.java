/*
 * The unassign context seen from one org: the org's chosen accounts, the orgs below it in the
 * assign tree, and which account numbers of the table are registered to each of those orgs (read
 * once from the assignment and use tables, by number, since account ids differ between tenants).
 * An account stays registered to an org when it was not chosen there or must stay (ref), and so
 * does every parent of an account that stays; a parent's number is a prefix of its children's.
 */
package kd.fi.bd.assign.unassign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.AssignOrgTreeNode;

public class OrgSingleAssignCtx {

    private final UnAssignCtx unAssignCtx;

    private final Long orgId;

    /** orgs below this one in the assign tree, read-only */
    private List<Long> subOrgIds;

    /** org -> number -> account ids registered to the org, for this org and the orgs below it */
    private Map<Long, Map<String, Set<Long>>> orgNumberAccountIds;

    public OrgSingleAssignCtx(UnAssignCtx unAssignCtx, Long orgId) {
        this.unAssignCtx = unAssignCtx;
        this.orgId = orgId;
    }

    public Long getOrgId() {
        return orgId;
    }

    /** The accounts chosen for this org, by number (empty when none). */
    public Map<String, OrgAccountInfo> getOrgAccounts() {
        return chosen(orgId);
    }

    /** Orgs whose path up the assign tree passes through this org; read-only, worked out once. */
    public List<Long> getSubOrgIds() {
        if (subOrgIds == null) {
            List<Long> ids = new ArrayList<>();
            Map<Long, AssignOrgTreeNode> tree = unAssignCtx.getAssignOrgTreeNodeMap();
            for (Long id : tree.keySet()) {
                Set<Long> seen = new HashSet<>();
                for (Long up = parentOf(tree, id); up != null && seen.add(up); up = parentOf(tree, up)) {
                    if (up.equals(orgId)) {
                        ids.add(id);
                        break;
                    }
                }
            }
            subOrgIds = Collections.unmodifiableList(ids);
        }
        return subOrgIds;
    }

    private static Long parentOf(Map<Long, AssignOrgTreeNode> tree, Long id) {
        AssignOrgTreeNode node = tree.get(id);
        if (node == null || node.getParentId() == null || node.getParentId() <= 0L) {
            return null;
        }
        return node.getParentId();
    }

    /** number -> ids of the accounts registered to the org (this org or one below it). */
    public Map<String, Set<Long>> getRegisteredAccounts(Long org) {
        if (orgNumberAccountIds == null) {
            List<Long> orgIds = new ArrayList<>();
            orgIds.add(orgId);
            orgIds.addAll(getSubOrgIds());
            orgNumberAccountIds = queryRegisteredAccounts(orgIds);
        }
        Map<String, Set<Long>> accounts = orgNumberAccountIds.get(org);
        return accounts == null ? Collections.emptyMap() : accounts;
    }

    private Map<Long, Map<String, Set<Long>>> queryRegisteredAccounts(List<Long> orgIds) {
        String sql = "select u.fdataid, u.fuseorgid, acct.fnumber from %s u inner join t_bd_account acct on u.fdataid = acct.fid"
                + " where acct.faccounttableid = ? and u.fuseorgid in " + QFilterBuilder.buildSQLParamHolder(orgIds.size());
        List<Object> params = new ArrayList<>();
        params.add(unAssignCtx.getAccountTableId());
        params.addAll(orgIds);
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>();
        for (String table : new String[]{"t_bd_accountusereg", "t_bd_account_u"}) {
            DB.query(DBRoute.of("gl"), String.format(sql, table), params.toArray(), rs -> {
                while (rs.next()) {
                    result.computeIfAbsent(rs.getLong("fuseorgid"), k -> new TreeMap<>())
                            .computeIfAbsent(rs.getString("fnumber"), k -> new TreeSet<>())
                            .add(rs.getLong("fdataid"));
                }
                return null;
            });
        }
        return result;
    }

    /**
     * Numbers that stay registered to the org after its own withdrawal: not chosen there, or
     * chosen but marked ref, and the parents of those.
     */
    public Set<String> getRemainNumbers(Long org) {
        Map<String, OrgAccountInfo> chosen = chosen(org);
        Set<String> registered = getRegisteredAccounts(org).keySet();
        Set<String> remain = new TreeSet<>();
        for (String number : registered) {
            OrgAccountInfo info = chosen.get(number);
            if (info == null || info.isRef()) {
                remain.add(number);
            }
        }
        Set<String> parents = new TreeSet<>();
        for (String number : registered) {
            for (String child : remain) {
                if (isParentNumber(number, child)) {
                    parents.add(number);
                    break;
                }
            }
        }
        remain.addAll(parents);
        return remain;
    }

    private Map<String, OrgAccountInfo> chosen(Long org) {
        Map<String, OrgAccountInfo> accounts = unAssignCtx.getOrgAndDatas().get(org);
        return accounts == null ? Collections.emptyMap() : accounts;
    }

    public static boolean isParentNumber(String parent, String child) {
        return child.length() > parent.length() && child.startsWith(parent);
    }

    /** Marks the account as staying, with the message on it and in the context. */
    public void keep(OrgAccountInfo info, String msg) {
        info.setRef(true);
        info.setMsg(msg);
        unAssignCtx.getAcctCheckErrMsg().add(msg);
    }

    /** The org's name: from the chosen accounts, else the org record, else its id. */
    public String getOrgName(Long org) {
        for (OrgAccountInfo info : chosen(org).values()) {
            if (info.getOrgName() != null) {
                return info.getOrgName();
            }
        }
        DynamicObject orgDO = BusinessDataServiceHelper.loadSingleFromCache(org, "bos_org", "id,number,name");
        return orgDO == null ? String.valueOf(org) : orgDO.getString("name");
    }
}
