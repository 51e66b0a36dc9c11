package kd.fi.bd.business.service.comassist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;

class CommonAssistServiceImplTest {

    private static final String SERVICE = "ICommonAssistService";

    // org 100 book type 1: seq 1 Customer (balanced), seq 2 Project; org 110: seq 1 Customer (balanced); org 120: no book
    private static final String DATA = "{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1},\"tables\":{"
            + "\"t_bd_accountbooks\":[{\"fid\":501,\"forgid\":100,\"fbookstypeid\":1},{\"fid\":502,\"forgid\":110,\"fbookstypeid\":1}],"
            + "\"t_bd_accountbooks_cae\":["
            + "{\"fentryid\":1,\"fid\":501,\"fseq\":2,\"fcomassistid\":72,\"fisbalanced\":\"0\",\"fisrequired\":\"1\",\"fisreciprocal\":\"0\"},"
            + "{\"fentryid\":2,\"fid\":501,\"fseq\":1,\"fcomassistid\":71,\"fisbalanced\":\"1\",\"fisrequired\":\"0\",\"fisreciprocal\":\"1\"},"
            + "{\"fentryid\":3,\"fid\":502,\"fseq\":1,\"fcomassistid\":71,\"fisbalanced\":\"1\",\"fisrequired\":\"0\",\"fisreciprocal\":\"0\"}],"
            + "\"t_bd_commonassist\":[{\"fid\":71,\"fnumber\":\"CA01\",\"fname\":\"Customer\",\"fvaluetype\":\"1\"},"
            + "{\"fid\":72,\"fnumber\":\"CA02\",\"fname\":\"Project\",\"fvaluetype\":\"2\"}]}}";

    @Test
    void groupsOfOrgAndBookTypePairs() throws Exception {
        assertEquals("[{\"caption\":{\"zh_CN\":\"空\"},\"value\":\"empty\"},{\"caption\":{\"zh_CN\":\"Customer\"},\"value\":\"1|71\"},"
                        + "{\"caption\":{\"zh_CN\":\"Customer+Project\"},\"value\":\"1|71&2|72\"}]",
                JSON.toJSONString(JSON.parse(Host.run(DATA, SERVICE, "batchGetGroupComboItem", "[100,110,120]", "[1]", "\"COMMON\""))));
        assertEquals(new HashSet<>(Arrays.asList(100L, 110L)), new HashSet<>(JSON.parseArray(
                Host.run(DATA, SERVICE, "filterOrgWithGroup", "[100,110,120]", "1", "\"1|71\"", "\"BALANCED\""), Long.class)));
        // org 110's book has entries but none reciprocal: it is in the empty group, as org 120 without a book is
        assertEquals(new HashSet<>(Arrays.asList(110L, 120L)), new HashSet<>(JSON.parseArray(
                Host.run(DATA, SERVICE, "filterOrgWithGroup", "[100,110,120]", "1", "\"\"", "\"RECIPROCAL\""), Long.class)));
    }
}
