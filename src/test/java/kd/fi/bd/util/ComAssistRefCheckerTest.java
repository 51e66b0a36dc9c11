/*
 * Runs checkComAssistRef through Host.run against a fixture where book BK-01 uses common assists
 * 71 and 72 and account table AT-STD uses 72 and 73. For 72, which both reference, the message is
 * expected to name the book.
 */
package kd.fi.bd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Host;

class ComAssistRefCheckerTest {

    private static final String DATA = "{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1},\"entities\":{"
            + "\"gl_accountbook\":[{\"id\":501,\"number\":\"BK-01\",\"comasstentryentity\":[{\"commonassist\":71},{\"commonassist\":72}]}],"
            + "\"bd_accounttable\":[{\"id\":42,\"number\":\"AT-STD\",\"comassistentry\":[{\"comassist\":72},{\"comassist\":73}]}]}}";

    @Test
    void namesTheBookFirstThenTheAccountTable() throws Exception {
        assertEquals("\"公共维度“CA72”已被账簿“BK-01”引用。\"",
                Host.run(DATA, ComAssistRefChecker.class.getName(), "checkComAssistRef", "\"CA72\"", "72"));
        assertEquals("\"公共维度“CA73”已被科目表“AT-STD”引用。\"",
                Host.run(DATA, ComAssistRefChecker.class.getName(), "checkComAssistRef", "\"CA73\"", "73"));
        // An assist that nothing references gives a null result, which Host prints as the JSON
        // text null.
        assertEquals("null", Host.run(DATA, ComAssistRefChecker.class.getName(), "checkComAssistRef", "\"CA74\"", "74"));
    }
}
