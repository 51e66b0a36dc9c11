/*
 * Tells whether the module may answer queries from a full-text index, and reads an index's server
 * settings. Indexing is on for an index when its switch fi.bd.es.<index>.enable (parameter or a
 * thread's ConfigHint; off by default) is set and the index exists. The server settings are the
 * system properties elasticsearch.server.<index>.<name>.
 */
package kd.fi.bd.business.service.es;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.fi.bd.configuration.MutableConfigurationItem;
import kd.fi.bd.indexing.es.ElasticSearchHelper;

public class ESServiceHelper {

    public static final String SERVER_CONFIG_PREFIX = "elasticsearch.server.";

    private ESServiceHelper() {
    }

    public static boolean isESIndexingEnable(String indexName) {
        if (indexName == null || indexName.isEmpty()) {
            return false;
        }
        boolean enable = new MutableConfigurationItem<>("fi.bd.es." + indexName + ".enable", false).getBoolean();
        return enable && ElasticSearchHelper.isIndexExist(indexName);
    }

    /**
     * The settings of the index (setting name -> value), empty when it has none.
     */
    public static Optional<Map<String, String>> getServerConfig(String indexName) {
        if (indexName == null || indexName.isEmpty()) {
            return Optional.empty();
        }
        String prefix = SERVER_CONFIG_PREFIX + indexName.toLowerCase(Locale.ENGLISH) + ".";
        Map<String, String> config = new HashMap<>(4);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.toLowerCase(Locale.ENGLISH).startsWith(prefix) && name.length() > prefix.length()) {
                config.put(name.substring(prefix.length()), System.getProperty(name));
            }
        }
        return config.isEmpty() ? Optional.empty() : Optional.of(config);
    }
}
