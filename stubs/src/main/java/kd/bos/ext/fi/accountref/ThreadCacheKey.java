// Stand-in for the platform's thread-cache key builder: a text key made of the parts.
package kd.bos.ext.fi.accountref;

public final class ThreadCacheKey {
    private ThreadCacheKey() {
    }

    public static String getEntityContainsDbPropertyKey(String entityNumber, String property) {
        return "EntityContainsDbProperty#" + entityNumber + "#" + property;
    }
}
