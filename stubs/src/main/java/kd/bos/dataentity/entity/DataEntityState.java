// Stand-in for the platform's entity state: whether the object came from the store, and which properties were set since.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<IDataEntityProperty> dirty = new LinkedHashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        return new ArrayList<>(dirty);
    }

    public boolean isDirty() {
        return !dirty.isEmpty();
    }

    void markDirty(IDataEntityProperty prop) {
        dirty.add(prop);
    }

    public void clearDirty() {
        dirty.clear();
    }
}
