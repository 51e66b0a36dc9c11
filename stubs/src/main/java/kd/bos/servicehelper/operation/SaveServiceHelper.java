// Stand-in for the platform's save service: stores the objects in the in-memory entity store (ids given when 0).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return EntityStore.save(null, dataEntities);
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static Object[] save(String entityName, DynamicObject[] dataEntities) {
        return EntityStore.save(entityName, dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
