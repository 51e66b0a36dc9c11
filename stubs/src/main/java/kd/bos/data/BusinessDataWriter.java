// Stand-in for the platform's business-data writer: saves / updates objects of a type in the in-memory entity store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.EntityStore;

public class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return EntityStore.save(type.getName(), objs);
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        save(type, dataEntities);
    }
}
