// Stand-in for the platform's query service: flat rows from the in-memory entity store, named by the selection.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        EntityStore.Result r = EntityStore.query(entityName, selectFields, filters, orderBys, top, false);
        return toRows(entityName, r);
    }

    static DynamicObjectCollection toRows(String entityName, EntityStore.Result r) {
        DynamicObjectType t = new DynamicObjectType(entityName);
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < r.names.length; i++) {
                o.set(r.names[i], row[i]);
            }
            o.getDataEntityState().setFromDatabase(true);
            o.getDataEntityState().clearDirty();
            out.add(o);
        }
        return out;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.select(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return EntityStore.find(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        EntityStore.Result r = EntityStore.query(entityName, "id", filters, orderBys, -1, true);
        List<Object> ids = new ArrayList<>();
        for (Object[] row : r.rows) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(row[0]);
        }
        return ids;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys,
        int top) {
        return queryPrimaryKeys(entityName, filters, orderBys, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        return toDataSet(EntityStore.query(entityName, selectFields, filters, orderBys, top, false));
    }

    // Stand-in internal: a query result as a DataSet.
    public static DataSet toDataSet(EntityStore.Result r) {
        return MemDataSet.of(Arrays.copyOf(r.names, r.names.length), r.rows);
    }
}
