// Stand-in for the platform's entity metadata cache: the store's shared type per entity name, or a narrowed copy.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityStore.type(entityName);
    }

    // A type of the entity holding only the named properties (and id); properties the entity does not have are left out.
    public static DynamicObjectType getSubDataEntityType(String entityName, List<String> properties) {
        return EntityStore.type(entityName).copyWith(properties);
    }
}
