// Stand-in for the platform's extension plug-in proxy: the plug-ins registered (stand-in-internal register) for a business code, in registration order.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTRY = new ConcurrentHashMap<>();

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    // The plug-ins under bizCode that are of the given type; the first and last arguments are not used here.
    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String bizCode, Object filter) {
        List<T> result = new ArrayList<>();
        List<Object> registered = REGISTRY.get(bizCode);
        if (registered != null) {
            for (Object p : registered) {
                if (type.isInstance(p)) {
                    result.add(type.cast(p));
                }
            }
        }
        return new PluginProxy<>(result);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    // Stand-in-internal: registers a plug-in instance for a business code.
    public static void register(String bizCode, Object plugin) {
        REGISTRY.computeIfAbsent(bizCode, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    // Stand-in-internal: forgets every plug-in of a business code (all codes when null).
    public static void clear(String bizCode) {
        if (bizCode == null) {
            REGISTRY.clear();
        } else {
            REGISTRY.remove(bizCode);
        }
    }
}
