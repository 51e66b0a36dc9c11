/*
 * Checks the two DataSetAccessor collectors: a query by entity, fields, filters, order and limit,
 * with each row mapped by a converter into an ArrayList or a HashSet.
 */
package kd.fi.bd.business.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.orm.query.QFilter;

class DataSetAccessorTest {

    @Test
    void collectsConvertedRowsOfTheQuery() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1},\"entities\":{\"bd_accountview\":["
                + "{\"id\":11,\"number\":\"1001\",\"accounttable\":42},{\"id\":12,\"number\":\"1002\",\"accounttable\":42},"
                + "{\"id\":13,\"number\":\"2001\",\"accounttable\":43}]}}"));

        // Filtering on table 42 leaves ids 11 and 12, and "number desc" puts 1002 first. A limit
        // of -1 is passed for both queries.
        assertEquals(Arrays.asList("1002", "1001"), DataSetAccessor.getArrayList("q", "bd_accountview", "id,number",
                new QFilter[]{new QFilter("accounttable", "=", 42L)}, "number desc", -1, r -> r.getString("number")));
        // With null filters and order, all three rows are read, and the HashSet folds the two 42
        // values into one.
        assertEquals(new HashSet<>(Arrays.asList(42L, 43L)), DataSetAccessor.getHashSet("q", "bd_accountview", "accounttable",
                null, null, -1, r -> r.getLong("accounttable")));
    }
}
