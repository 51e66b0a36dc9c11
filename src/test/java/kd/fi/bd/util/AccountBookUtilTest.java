/*
 * Checks AccountBookUtil's business check on account books, where a book counts as having business
 * when a gl_balance row shares its org and book type, and the answer is NONE when no such row
 * exists.
 */
package kd.fi.bd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.fi.bd.enums.BizType;

class AccountBookUtilTest {

    @Test
    void isHaveBizIsTrueOnlyWhenBusinessExists() throws Exception {
        Host.boot();
        // book 501 has no business; book 502's org and book type have a balance row
        Host.load(JSON.parseObject("{'context': {'tenant': 't1', 'account': 'a1', 'user': 7}, 'entities': {"
                + "'gl_accountbook': [{'id': 501, 'org': 2, 'bookstype': 1, 'isendinit': false, 'isendinitcashflow': false},"
                + " {'id': 502, 'org': 3, 'bookstype': 1, 'isendinit': false, 'isendinitcashflow': false}],"
                + " 'gl_balance': [{'id': 1, 'org': 3, 'booktype': 1}]}}"));

        // Book 501 (org 2) has no balance row, so the result is NONE and isHaveBiz is false.
        assertEquals(BizType.NONE, AccountBookUtil.checkBizHappen(Collections.singleton(501L)));
        assertFalse(AccountBookUtil.isHaveBiz(Collections.singleton(501L)));
        // Adding book 502, whose org 3 and book type 1 match the balance row, gives BizType.VOCHER
        // and makes isHaveBiz true.
        assertEquals(BizType.VOCHER, AccountBookUtil.checkBizHappen(Arrays.asList(501L, 502L)));
        assertTrue(AccountBookUtil.isHaveBiz(Arrays.asList(501L, 502L)));
    }
}
