// Stand-in for the platform's delete service: removes rows from the in-memory entity store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
