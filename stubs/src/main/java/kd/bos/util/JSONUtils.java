// Stand-in for the platform's JSON helper: writes an object as JSON text through fastjson.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {
    private JSONUtils() {
    }

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
