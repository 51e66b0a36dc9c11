// Stand-in for the platform's type container: one instance per class name, made by its no-arg constructor.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        Object o = SINGLETONS.get(className);
        if (o == null) {
            synchronized (SINGLETONS) {
                o = SINGLETONS.get(className);
                if (o == null) {
                    try {
                        Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
                            ? Thread.currentThread().getContextClassLoader() : TypesContainer.class.getClassLoader());
                        java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
                        c.setAccessible(true);
                        o = c.newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException("cannot create " + className + ": " + e, e);
                    }
                    SINGLETONS.put(className, o);
                }
            }
        }
        return (T) o;
    }
}
