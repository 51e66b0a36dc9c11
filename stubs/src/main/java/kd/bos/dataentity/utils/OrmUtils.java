// Stand-in for the platform's ORM utilities: the entity type of an annotated value class.
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.ClassDataEntityType;

public class OrmUtils {
    private static final Map<Class<?>, ClassDataEntityType> TYPES = new ConcurrentHashMap<>();

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> beanClass) {
        return TYPES.computeIfAbsent(beanClass, ClassDataEntityType::new);
    }
}
