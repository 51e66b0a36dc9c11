/*
 * Maps a period id to a sharding value according to a formatter string.
 */
package kd.fi.bd.business.service.xdb.sharding.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.xdb.sharding.config.FieldType;

class PeriodIdMapperTest {

    private static Object map(String formatter, long periodId) {
        return new PeriodIdMapper(Collections.singletonMap("formatter", formatter))
                .mapValue(0, "fperiodid", FieldType.LONG, periodId);
    }

    @Test
    void mapsPeriodIdsForEachFormatter() {
        // 120240010 splits as 1, 2024, 001, 0. YYYY keeps 2024, NNN adds 001, A adds the last 0,
        // and a leading T adds the first 1.
        assertEquals("2024", map("YYYY", 120240010L));
        assertEquals("2024001", map("YYYYNNN", 120240010L));
        assertEquals("20240010", map("YYYYNNNA", 120240010L));
        assertEquals("12024001", map("TYYYYNNN", 120240010L));
        assertEquals("120240010", map("TYYYYNNNA", 120240010L));
        // An eight-digit id yields "0" for YYYY.
        assertEquals("0", map("YYYY", 20240010L));
    }
}
