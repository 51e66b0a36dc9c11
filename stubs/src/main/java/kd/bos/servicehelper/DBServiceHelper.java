// Stand-in for the platform's DBServiceHelper: hands out new long ids from one process-wide increasing sequence.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    // Far above hand-written sample ids, so new ids never meet loaded ones.
    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_000_000L);

    // count new ids, unique across all tables (the table name only names the caller's use).
    public static long[] genLongIds(String tableName, int count) {
        long first = NEXT.getAndAdd(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }
}
