// Stand-in for the platform's array helpers.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
