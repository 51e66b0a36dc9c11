/*
 * Checks that DataSetHandler.merge joins two in-memory DataSets of one RowMeta into one whose rows
 * come out in input order, the first set's and then the second's.
 */
package kd.fi.bd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

class DataSetHandlerTest {

    @Test
    void mergeKeepsTheRowsOfEachDataSetInOrder() {
        RowMeta meta = new RowMeta(new Field("id", DataType.LongType), new Field("number", DataType.StringType));
        DataSet first = Algo.create("t").createDataSet(Arrays.<Object[]>asList(new Object[]{1L, "A"}, new Object[]{2L, "B"}), meta);
        DataSet second = Algo.create("t").createDataSet(Arrays.<Object[]>asList(new Object[]{3L, "C"}), meta);

        DataSet merged = DataSetHandler.merge("merge", meta, Arrays.asList(first, second).iterator());

        // Host.toJson turns each row into a map keyed by field name in RowMeta order, so the
        // expected JSON also fixes the column order.
        assertEquals("[{\"id\":1,\"number\":\"A\"},{\"id\":2,\"number\":\"B\"},{\"id\":3,\"number\":\"C\"}]",
                JSON.toJSONString(Host.toJson(merged)));
    }
}
