// Stand-in for the platform's main entity type: the shared, growing type of one entity in the store.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
