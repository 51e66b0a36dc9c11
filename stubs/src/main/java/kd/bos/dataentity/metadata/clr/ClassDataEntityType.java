// Stand-in for the platform's entity type of an annotated value class: properties from @SimplePropertyAttribute getters.
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.impl.Values;

public class ClassDataEntityType implements IDataEntityType {
    private final Class<?> beanClass;
    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection(this);
    private BeanProperty primaryKey;

    public ClassDataEntityType(Class<?> beanClass) {
        this.beanClass = beanClass;
        DataEntityTypeAttribute a = beanClass.getAnnotation(DataEntityTypeAttribute.class);
        String n = a == null ? "" : a.name();
        this.name = n.isEmpty() ? beanClass.getSimpleName().toLowerCase() : n;
        this.alias = a == null ? null : a.tableName();
        for (Method m : beanClass.getMethods()) {
            SimplePropertyAttribute sp = m.getAnnotation(SimplePropertyAttribute.class);
            if (sp == null || m.getParameterCount() != 0) {
                continue;
            }
            String base = m.getName().startsWith("get") ? m.getName().substring(3) : m.getName().startsWith("is")
                ? m.getName().substring(2) : m.getName();
            String propName = sp.name().isEmpty() ? Character.toLowerCase(base.charAt(0)) + base.substring(1) : sp.name();
            Method setter = null;
            for (Method s : beanClass.getMethods()) {
                if (s.getName().equals("set" + base) && s.getParameterCount() == 1) {
                    setter = s;
                }
            }
            BeanProperty p = new BeanProperty(propName, sp.alias(), m, setter, sp.isPrimaryKey());
            properties.add(p);
            if (sp.isPrimaryKey()) {
                primaryKey = p;
            }
        }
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
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public IDataEntityProperty findProperty(String propName) {
        return properties.get(propName);
    }

    public Object createInstance() {
        try {
            return beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + beanClass.getName(), e);
        }
    }

    public class BeanProperty implements ISimpleProperty {
        private final String propName;
        private final String propAlias;
        private final Method getter;
        private final Method setter;
        private final boolean pk;

        BeanProperty(String propName, String propAlias, Method getter, Method setter, boolean pk) {
            this.propName = propName;
            this.propAlias = propAlias;
            this.getter = getter;
            this.setter = setter;
            this.pk = pk;
        }

        @Override
        public String getName() {
            return propName;
        }

        @Override
        public String getAlias() {
            return propAlias;
        }

        @Override
        public String getDisplayName() {
            return propName;
        }

        @Override
        public IDataEntityType getParent() {
            return ClassDataEntityType.this;
        }

        public boolean isPrimaryKey() {
            return pk;
        }

        @Override
        public Object getValueFast(Object bean) {
            try {
                return getter.invoke(bean);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void setValueFast(Object bean, Object value) {
            if (setter == null) {
                return;
            }
            Class<?> t = setter.getParameterTypes()[0];
            Object v = value;
            if (t == long.class || t == Long.class) {
                v = value == null && t == Long.class ? null : Values.toLong(value);
            } else if (t == int.class || t == Integer.class) {
                v = value == null && t == Integer.class ? null : Values.toInt(value);
            } else if (t == boolean.class || t == Boolean.class) {
                v = Values.toBool(value);
            } else if (t == String.class) {
                v = Values.toStr(value);
            } else if (t == Date.class) {
                v = Values.toDate(value);
            } else if (t == BigDecimal.class) {
                v = Values.toDecimal(value);
            }
            try {
                setter.invoke(bean, v);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
