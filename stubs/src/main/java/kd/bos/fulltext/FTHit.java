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

    @Override
    public String toString() {
        return pkId + values;
    }
}
