// Stand-in for the platform's permission service: the organizations on which a user holds a permission item of an
// entity. Grants are rows of the stand-in entity "perm_userorg" (user, org, entity, permitem) that the data file loads.
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgPermissionServiceHelper {
    private OrgPermissionServiceHelper() {
    }

    public static Set<Long> getPermOrgIds(long userId, String entityNumber, String permItem) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_userorg", "org", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("entity", "=", entityNumber),
                new QFilter("permitem", "=", permItem)})) {
            orgIds.add(grant.getLong("org"));
        }
        return orgIds;
    }
}
