// Stand-in for the platform's full-text naming helper: an index name's prefix is the name in lower case.
package kd.bos.fulltext.common.util;

import java.util.Locale;

public class CommonUtil {
    public static String getIndexNamePrefix(String indexName) {
        return indexName.toLowerCase(Locale.ENGLISH);
    }
}
