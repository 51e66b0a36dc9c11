// Stand-in for the platform's entry property: a property holding a DynamicObjectCollection of rows of one item type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType;

    public EntryProp() {
    }

    public EntryProp(String name) {
        super(name);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    protected void copyExtraTo(DynamicProperty target) {
        ((EntryProp) target).itemType = itemType;
    }
}
