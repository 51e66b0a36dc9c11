// Stand-in for the platform's full-text writer: puts documents (field -> value) of one in-memory index, by primary key.
package kd.bos.fulltext;

import java.util.LinkedHashMap;
import java.util.Map;

public class FullTextUpdater {
    private final Map<String, Map<String, Object>> docs;

    FullTextUpdater(Map<String, Map<String, Object>> docs) {
        this.docs = docs;
    }

    /**
     * Stores (or replaces) one document. A field value may be a plain value, a collection of values,
     * or a map of variants (language code -> text, FTValue.PINYIN -> pinyin text).
     */
    public void save(Object pkId, Map<String, Object> fields) {
        synchronized (docs) {
            docs.put(String.valueOf(pkId), new LinkedHashMap<>(fields));
        }
    }
}
