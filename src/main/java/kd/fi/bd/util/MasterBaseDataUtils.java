/*
 * Master-data lookups for base data kept in versions: each version row names the master it
 * belongs to in masterid.
 */
package kd.fi.bd.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MasterBaseDataUtils {

    private MasterBaseDataUtils() {
    }

    /**
     * Each id of the entity mapped to its master id; ids without a row or without a master id are
     * left out, so callers keep the id itself for those.
     */
    public static Map<Object, Long> batchGetMasterIds(String entityName, Object[] ids) {
        Map<Object, Long> result = new LinkedHashMap<>(ids == null ? 0 : ids.length * 2);
        if (ids == null || ids.length == 0) {
            return result;
        }
        for (List<Object> batch : BatchProcessUtil.partition(BatchProcessUtil.DEFAULT_BATCH_SIZE, Arrays.asList(ids))) {
            for (DynamicObject row : QueryServiceHelper.query(entityName, "id,masterid", new QFilter[]{new QFilter("id", "in", batch)})) {
                long masterId = row.getLong("masterid");
                if (masterId != 0L) {
                    result.put(row.get("id"), masterId);
                }
            }
        }
        return result;
    }
}
