// Stand-in for the platform's full-text query hit: the document's primary key and its selected fields.
package kd.bos.fulltext;

import java.util.Map;

public class FTHit {
    private final String pkId;
    private final Map<String, Object> values;

    public FTHit(String pkId, Map<String, Object> values) {
        this.pkId = pkId;
        this.values = values;
    }

    public String getPkId() {
        return pkId;
    }

    public Object getValue(String field) {
        return values.get(field);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return pkId + values;
    }
}
