// Stand-in for the platform's dynamic property: a named slot of a DynamicObjectType; values live in the DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty, java.io.Serializable {
    private String name;
    private String alias;
    private String displayName;
    private IDataEntityType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
        // The alias here is always made up as f plus the lower-cased name, whereas the platform's
        // property gets its alias (the column name) from the entity metadata.
        this.alias = "f" + name.toLowerCase();
        this.displayName = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    // A fresh property of the same kind and name, for another type.
    public DynamicProperty copyFor(IDataEntityType newParent) {
        DynamicProperty p;
        try {
            p = getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            p = new DynamicProperty();
        }
        p.name = name;
        p.alias = alias;
        p.displayName = displayName;
        p.parent = newParent;
        copyExtraTo(p);
        return p;
    }

    protected void copyExtraTo(DynamicProperty target) {
    }

    @Override
    public String toString() {
        return name;
    }
}
