/*
 * Which organizations use which versions of a cash-flow item (gl_cashflowitem). An item version is
 * used by the organization that created it and by the organizations it is assigned to (one row
 * per organization in the use-registration table t_gl_cashflowitem_u); under a shared control
 * strategy every organization uses it. item2UserOrgRelation keeps to one organization's domain:
 * the organization and its subordinates in the org view.
 */
package kd.fi.bd.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class CashflowItemVersionUtil {

    private static final String ENTITY_CFITEM = "gl_cashflowitem";

    private CashflowItemVersionUtil() {
    }

    /**
     * Each version of the master item mapped to the organizations of the domain of org that use it;
     * versions no organization of the domain uses are left out.
     */
    public static Map<Long, Set<Long>> item2UserOrgRelation(long masterId, long org) {
        return AccountVersionUtil.versionDomainOrgRelation(ENTITY_CFITEM, "t_gl_cashflowitem_u", masterId, org);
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
