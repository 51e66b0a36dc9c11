// Stand-in for the platform's dynamic entity type: a named type whose properties grow as objects set them (schema-less).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType, Cloneable, java.io.Serializable {
    private String name;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection(this);
    private Map<String, DynamicProperty> byName = new java.util.concurrent.ConcurrentHashMap<>();
    private DynamicProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
        this.alias = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        return propName == null ? null : byName.get(propName.toLowerCase());
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        // Any property named id becomes the key here, and when the type has none, a detached id
        // property is made that never appears in getProperties(); the platform's type takes its
        // key from the property marked as primary key, not from the name.
        if (primaryKey == null) {
            DynamicProperty pk = getProperty("id");
            if (pk == null) {
                pk = new DynamicProperty("id");
                pk.setParent(this);
            }
            primaryKey = pk;
        }
        return primaryKey;
    }

    // Own property first, then the properties of entry item types (without the entry prefix).
    @Override
    public IDataEntityProperty findProperty(String propName) {
        DynamicProperty p = getProperty(propName);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getItemType() != null) {
                IDataEntityProperty sub = ((EntryProp) prop).getItemType().findProperty(propName);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    // Every header and entry field by name.
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collectFields(all);
        return all;
    }

    private void collectFields(Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp) {
                if (((EntryProp) prop).getItemType() != null) {
                    ((EntryProp) prop).getItemType().collectFields(all);
                }
            } else {
                all.putIfAbsent(prop.getName(), prop);
            }
        }
    }

    public synchronized void addProperty(DynamicProperty prop) {
        prop.setParent(this);
        DynamicProperty old = byName.put(prop.getName().toLowerCase(), prop);
        if (old != null) {
            properties.set(properties.indexOf(old), prop);
        } else {
            properties.add(prop);
        }
        if ("id".equalsIgnoreCase(prop.getName())) {
            primaryKey = prop;
        }
    }

    // Makes sure a property for this value exists, of the kind the value asks for, and returns it.
    public synchronized DynamicProperty ensureProperty(String propName, Object value) {
        DynamicProperty p = getProperty(propName);
        if (value instanceof DynamicObjectCollection) {
            if (!(p instanceof EntryProp)) {
                EntryProp ep = new EntryProp(propName);
                DynamicObjectCollection coll = (DynamicObjectCollection) value;
                DynamicObjectType item = coll.getDynamicObjectType();
                if (item == null) {
                    item = new DynamicObjectType(propName);
                }
                ep.setItemType(item);
                addProperty(ep);
                p = ep;
            }
        } else if (value instanceof DynamicObject) {
            if (p == null || p.getClass() == DynamicProperty.class) {
                BasedataProp bp = new BasedataProp(propName);
                DynamicObjectType refType = ((DynamicObject) value).getDynamicObjectType();
                bp.setBaseEntityId(refType == null ? null : refType.getName());
                addProperty(bp);
                p = bp;
            } else if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() == null) {
                DynamicObjectType refType = ((DynamicObject) value).getDynamicObjectType();
                ((BasedataProp) p).setBaseEntityId(refType == null ? null : refType.getName());
            }
        } else if (value instanceof LocaleString) {
            if (p == null || p.getClass() == DynamicProperty.class) {
                p = new DynamicLocaleProperty(propName);
                addProperty(p);
            }
        } else if (p == null) {
            p = new DynamicProperty(propName);
            addProperty(p);
        }
        return p;
    }

    // The item type of an entry property, created when the entry is first named.
    public synchronized DynamicObjectType getOrCreateEntryType(String entryName) {
        DynamicProperty p = getProperty(entryName);
        if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null) {
            return ((EntryProp) p).getItemType();
        }
        EntryProp ep = new EntryProp(entryName);
        ep.setItemType(new DynamicObjectType(entryName));
        addProperty(ep);
        return ep.getItemType();
    }

    // A type with the same name and copies of the given (or all) properties.
    public DynamicObjectType copyWith(Collection<String> propNames) {
        DynamicObjectType t;
        try {
            t = getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            t = new DynamicObjectType();
        }
        t.name = name;
        t.alias = alias;
        for (IDataEntityProperty prop : properties) {
            boolean keep = propNames == null || "id".equalsIgnoreCase(prop.getName());
            if (!keep) {
                for (String n : propNames) {
                    keep |= n.equalsIgnoreCase(prop.getName());
                }
            }
            if (keep) {
                t.addProperty(((DynamicProperty) prop).copyFor(t));
            }
        }
        return t;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyWith(null);
    }

    @Override
    public String toString() {
        return name;
    }
}
