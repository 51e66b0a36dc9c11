// Stand-in for the platform's DynamicObject: a property bag typed by a growing DynamicObjectType; references are nested objects or bare ids.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.Values;

public class DynamicObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState();
        }
        return state;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    // Own property first; then "x_id" as the id of reference x; then a dotted path through nested objects.
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return values.get(p.getName());
        }
        if (name == null) {
            return null;
        }
        if (name.endsWith("_id") && name.length() > 3) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base != null) {
                return Values.idOf(values.get(base.getName()));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return EntityStore.fill((DynamicObject) head, rest).get(rest);
            }
            if (head != null && !(head instanceof DynamicObjectCollection) && "id".equalsIgnoreCase(rest)) {
                return head;
            }
            if (head != null && !(head instanceof DynamicObjectCollection)) {
                DynamicObject ref = getDynamicObject(name.substring(0, dot));
                return ref == null ? null : ref.get(rest);
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && name.length() > 3 && type.getProperty(name) == null) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base != null) {
                Object cur = values.get(base.getName());
                if (!(cur instanceof DynamicObject) || !Values.eq(Values.idOf(cur), value)) {
                    values.put(base.getName(), value);
                    getDataEntityState().markDirty(base);
                }
                return;
            }
        }
        DynamicProperty p = type.ensureProperty(name, value);
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        boolean had = values.containsKey(p.getName());
        Object old = values.put(p.getName(), value);
        if (!had || !java.util.Objects.equals(old, value)) {
            getDataEntityState().markDirty(p);
        }
    }

    public Object getPkValue() {
        Object id = get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return Values.toInt(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(Values.toStr(v));
    }

    // A nested object; a bare id is resolved from the store when the property knows the referenced entity.
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject && ((DynamicObject) v).values.size() == 1) {
            // a reference written as just its id stands for the stored row
            String only = ((DynamicObject) v).values.keySet().iterator().next();
            return "id".equalsIgnoreCase(only) ? EntityStore.stored((DynamicObject) v) : (DynamicObject) v;
        }
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection) {
            throw new ClassCastException(name + " is an entry, not a reference");
        }
        if (Values.compare(v, 0L) == 0 || "".equals(v)) {
            return null;
        }
        DynamicProperty p = type.getProperty(name);
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
        if (entity != null) {
            DynamicObject found = EntityStore.find(entity, v);
            if (found != null) {
                return found;
            }
        }
        DynamicObject ref = new DynamicObject(entity == null ? new DynamicObjectType() : EntityStore.type(entity));
        ref.values.put("id", v);
        ref.type.ensureProperty("id", v);
        return ref;
    }

    // The entry collection; an absent one is created empty (so callers can addNew).
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType itemType = type.getOrCreateEntryType(name);
        DynamicObjectCollection coll = new DynamicObjectCollection(itemType, this);
        values.put(type.getProperty(name).getName(), coll);
        return coll;
    }

    // Stand-in internal: the values as set, keyed by property name.
    public Map<String, Object> valueMap() {
        return values;
    }

    @Override
    public String toString() {
        return (type.getName() == null ? "" : type.getName()) + values;
    }
}
