// Stand-in for the platform's entry collection: a list of DynamicObjects of one item type, remembering removed rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;
    private final List<DynamicObject> deleted = new ArrayList<>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObject addNew() {
        if (type == null) {
            type = new DynamicObjectType("entry");
        }
        DynamicObject row = new DynamicObject(type);
        row.setParent(parent);
        add(row);
        return row;
    }

    public List<DynamicObject> getInsertRows() {
        return stream().filter(x -> !x.getDataEntityState().getFromDatabase()).collect(Collectors.toList());
    }

    public List<DynamicObject> getUpdateRows() {
        return stream().filter(x -> x.getDataEntityState().getFromDatabase() && x.getDataEntityState().isDirty())
            .collect(Collectors.toList());
    }

    public List<DynamicObject> getDeleteRows() {
        return new ArrayList<>(deleted);
    }

    private void noteRemoved(Object o) {
        if (o instanceof DynamicObject && ((DynamicObject) o).getDataEntityState().getFromDatabase()) {
            deleted.add((DynamicObject) o);
        }
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject o = super.remove(index);
        noteRemoved(o);
        return o;
    }

    @Override
    public boolean remove(Object o) {
        boolean r = super.remove(o);
        if (r) {
            noteRemoved(o);
        }
        return r;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        for (DynamicObject o : this) {
            if (c.contains(o)) {
                noteRemoved(o);
            }
        }
        return super.removeAll(c);
    }

    @Override
    public void clear() {
        for (DynamicObject o : this) {
            noteRemoved(o);
        }
        super.clear();
    }
}
