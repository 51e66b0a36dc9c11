// Stand-in for the platform's save service: stores the objects in the in-memory entity store (ids given when 0).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return EntityStore.save(null, dataEntities);
    }
}
