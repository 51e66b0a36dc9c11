/*
 * Which organizations use which versions of a cash-flow item (gl_cashflowitem). An item version is
 * used by the organization that created it and by the organizations it is assigned to (one row
 * per organization in the use-registration table t_gl_cashflowitem_u); under a shared control
 * strategy every organization uses it. item2UserOrgRelation keeps to one organization's domain:
 * the organization and its subordinates in the org view.
 */
package kd.fi.bd.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CashflowItemVersionUtil {

    private static final String ENTITY_CFITEM = "gl_cashflowitem";

    /**
     * The org view whose structure gives an organization's domain.
     */
    private static final int ORG_VIEW = 10;

    private CashflowItemVersionUtil() {
    }

    /**
     * Each version of the master item mapped to the organizations of the domain of org that use it;
     * versions no organization of the domain uses are left out.
     */
    public static Map<Long, Set<Long>> item2UserOrgRelation(long masterId, long org) {
        Set<Long> domainOrgs = new HashSet<>(BiTreeNode.toMap(BDUtil.buildSubTreeByOrgId(ORG_VIEW, Optional.of(org))).keySet());
        domainOrgs.add(org);
        Map<Long, Set<Long>> relation = new LinkedHashMap<>(8);
        List<DynamicObject> versions = QueryServiceHelper.query(ENTITY_CFITEM, "id,createorg",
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
        for (Map.Entry<Long, Set<Long>> assigned : assignedOrgs(versionOrgs.keySet()).entrySet()) {
            for (Long useOrg : assigned.getValue()) {
                if (domainOrgs.contains(useOrg)) {
                    versionOrgs.get(assigned.getKey()).add(useOrg);
                }
            }
        }
        for (DynamicObject version : versions) {
            long id = version.getLong("id");
            Set<Long> orgs = versionOrgs.get(id);
            if (!orgs.isEmpty()) {
                relation.put(id, orgs);
            }
        }
        return relation;
    }

    /**
     * The organizations each of the item versions is assigned to (its use registrations); versions
     * assigned to none are left out.
     */
    public static Map<Long, Set<Long>> assignedOrgs(Collection<Long> itemIds) {
        Map<Long, Set<Long>> result = new HashMap<>(itemIds.size() * 2);
        for (List<Long> idBatch : BatchProcessUtil.partition(BatchProcessUtil.DEFAULT_BATCH_SIZE, itemIds)) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fdataid, fuseorgid from t_gl_cashflowitem_u where ");
            sql.appendIn("fdataid", idBatch.toArray());
            DB.query(DBRoute.of("fi"), sql, rs -> {
                while (rs.next()) {
                    result.computeIfAbsent(rs.getLong(1), k -> new HashSet<>(4)).add(rs.getLong(2));
                }
                return null;
            });
        }
        return result;
    }

    /**
     * The item versions assigned to any of the organizations.
     */
    public static Set<Long> assignedItemIds(Collection<Long> orgIds) {
        Set<Long> result = new HashSet<>(16);
        for (List<Long> orgBatch : BatchProcessUtil.partition(BatchProcessUtil.DEFAULT_BATCH_SIZE, orgIds)) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fdataid from t_gl_cashflowitem_u where ");
            sql.appendIn("fuseorgid", orgBatch.toArray());
            DB.query(DBRoute.of("fi"), sql, rs -> {
                while (rs.next()) {
                    result.add(rs.getLong(1));
                }
                return null;
            });
        }
        return result;
    }
}
