// Stand-in for the platform's ORM facade: queries over the in-memory entity store (set entity types are accepted and not needed).
package kd.bos.orm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Every queryDataSet here ignores algoKey and the hint and reads the in-memory EntityStore, not a
 * database; the start/limit form sorts all matching rows before slicing, so start 10, limit 5
 * gives rows 10 to 14.
 */
public class ORM {
    private final Map<String, IDataEntityType> types = new HashMap<>();
    private final ORMHint hint = new ORMHint();

    public static ORM create() {
        return new ORM();
    }

    public void setDataEntityType(String entityName, IDataEntityType type) {
        types.put(entityName, type);
    }

    public ORMHint hint() {
        return hint;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        return QueryServiceHelper.toDataSet(EntityStore.query(entityName, selectFields, filters, orderBys, top, false));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top, WithDistinctable distinct) {
        return QueryServiceHelper.toDataSet(
            EntityStore.query(entityName, selectFields, filters, orderBys, top, distinct != null));
    }

    // Rows from position start (0-based), at most limit of them.
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int start, int limit) {
        EntityStore.Result r = EntityStore.query(entityName, selectFields, filters, orderBys, -1, false);
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        for (int i = Math.max(start, 0); i < r.rows.size() && (limit < 0 || rows.size() < limit); i++) {
            rows.add(r.rows.get(i));
        }
        return kd.bos.algo.impl.MemDataSet.of(r.names.clone(), rows);
    }
}
