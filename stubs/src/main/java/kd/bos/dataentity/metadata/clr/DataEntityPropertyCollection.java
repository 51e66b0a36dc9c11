// Stand-in for the platform's property collection: the properties of one entity type, in order, found by name (case-insensitive).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final IDataEntityType parent;

    public DataEntityPropertyCollection(IDataEntityType parent) {
        this.parent = parent;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
