// Stand-in for the platform's business-data service: loads whole objects (copies) from the in-memory entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.ClassDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityStore.type(entityName));
    }

    public static DynamicObject newDynamicObject(String entityName, boolean setDefault, OperateOption option) {
        return newDynamicObject(entityName);
    }

    // ---- load by filters (selectFields are accepted; whole objects are returned)

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            for (DynamicObject o : EntityStore.select(entityName, filters)) {
                out.add(EntityStore.copy(o));
            }
        } else {
            for (Object id : QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBy, -1)) {
                out.add(EntityStore.copy(EntityStore.find(entityName, id)));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    // ---- load by primary keys (in the order given; missing keys are skipped)

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        boolean whole = type == EntityStore.type(type.getName());
        for (Object pk : pks) {
            DynamicObject o = EntityStore.find(type.getName(), pk);
            if (o != null) {
                out.add(whole ? EntityStore.copy(o) : EntityStore.copyAs(o, type));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    // A value-class type gives instances of that class, filled from the entity of the type's name.
    public static Object[] load(Object[] pks, IDataEntityType type) {
        if (type instanceof DynamicObjectType) {
            return load(pks, (DynamicObjectType) type);
        }
        ClassDataEntityType ct = (ClassDataEntityType) type;
        List<Object> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = EntityStore.find(ct.getName(), pk);
            if (o == null) {
                continue;
            }
            Object bean = ct.createInstance();
            for (IDataEntityProperty p : ct.getProperties()) {
                ClassDataEntityType.BeanProperty bp = (ClassDataEntityType.BeanProperty) p;
                Object v = bp.isPrimaryKey() ? o.getPkValue() : o.get(bp.getName());
                if (v != null || !bp.isPrimaryKey()) {
                    bp.setValueFast(bean, v);
                }
            }
            out.add(bean);
        }
        return out.toArray();
    }

    public static DynamicObject[] load(Object[] pks, String entityName) {
        return load(pks, EntityStore.type(entityName));
    }

    // ---- single objects (null when nothing matches)

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = EntityStore.find(entityName, pk);
        return o == null ? null : EntityStore.copy(o);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] all = load(entityName, selectFields, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    // ---- maps pk -> object

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, entityName)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectFields, filters)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }
}
