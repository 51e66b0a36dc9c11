// Stand-in for the platform's base-data reference property: a property whose value refers to a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name) {
        super(name);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected void copyExtraTo(DynamicProperty target) {
        ((BasedataProp) target).baseEntityId = baseEntityId;
    }
}
