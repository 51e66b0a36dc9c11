/*
 * Holds configuration overrides for one thread: getOrCreate lazily binds a single instance to the
 * calling thread, and MutableConfigurationItem getters read getConfig before any stored parameter.
 */
package kd.fi.bd.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * 配置提示，在当前线程内覆盖配置项的取值
 */
public class ConfigHint implements AutoCloseable {
    private static final ThreadLocal<ConfigHint> current = new ThreadLocal<>();

    public static ConfigHint getOrCreate() {
        ConfigHint context = current.get();
        if (context == null) {
            context = new ConfigHint();
            current.set(context);
        }
        return context;
    }

    private final Map<String, Object> configHintMap = new HashMap<>();

    public void addConfig(String paramKey, Object value) {
        configHintMap.put(paramKey, value);
    }

    public Object getConfig(String paramKey) {
        return configHintMap.get(paramKey);
    }

    @Override
    public void close() {
        // Empties the overrides but keeps this instance bound to the thread, so later getOrCreate
        // calls return it again.
        configHintMap.clear();
    }
}
