/*
 * Checks the order-by text that VoucherOrderbyEnhancer builds for voucher queries from the
 * caller's order and filters, with and without a gl_voucher code rule. Rules are set through
 * CodeRuleServiceHelper, and the thread cache is cleared after each change.
 */
package kd.fi.bd.service.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

class VoucherOrderbyEnhancerTest {

    private static void boot() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":7}}"));
    }

    /**
     * Registers a gl_voucher code rule with one itemfield entry per attribute, in the given order.
     */
    private static void codeRule(String... attributes) {
        CodeRuleInfo rule = new CodeRuleInfo();
        for (String attribute : attributes) {
            CodeRuleEntryInfo entry = new CodeRuleEntryInfo();
            entry.setAttributeType("itemfield");
            entry.setValueAtribute(attribute);
            rule.getRuleEntry().add(entry);
        }
        CodeRuleServiceHelper.setCodeRule("gl_voucher", rule);
    }

    @AfterEach
    void clearRule() {
        // Removes the rule and drops thread-cached values so the next test starts without a code
        // rule.
        CodeRuleServiceHelper.setCodeRule("gl_voucher", null);
        ThreadCache.clear();
    }

    private static String order(String orderBy, boolean entrySelect, QFilter... filters) {
        return VoucherOrderbyEnhancer.enhanceOrderby(new OrderEnhanceParam(filters, orderBy, entrySelect));
    }

    @Test
    void numberOrderFollowsTheVoucherCodeRule() throws Exception {
        boot();
        QFilter[] filters = {new QFilter("org", "in", Arrays.asList(1L, 2L)), new QFilter("period", "=", 202401L),
                new QFilter("billstatus", "=", "C")};
        // With no code rule, the org and period filters put org desc and period desc in front,
        // then billno desc before the caller's id desc.
        assertEquals("org desc,period desc,billno desc,id desc", order("id desc", false, filters));

        codeRule("org.number", "period.number");
        // Without this, the enhancer could reuse what it cached on this thread during the call
        // above.
        ThreadCache.clear();
        // Once the rule holds org.number and period.number, the org and period terms are dropped
        // and only billno desc stays before id desc.
        assertEquals("billno desc,id desc", order("id desc", false, filters));
    }

    @Test
    void defaultOrderAndBookedDateOrder() throws Exception {
        boot();
        codeRule("org.number", "period.number");
        // A caller's own order is kept (switch off), with id desc before the entry terms.
        assertEquals("billno asc,id desc,entries.amount desc",
                order("billno asc,entries.amount desc", true, new QFilter("org", "=", 1L)));
        // The default filter never orders by number; a booked-date filter orders by booked date.
        assertEquals("org desc,bookeddate desc,billno desc,id desc,entries.seq",
                order("id desc,entries.seq", true, new QFilter("org", "=", 1L), new QFilter("bookeddate", ">=", "2024-01-01")));
    }
}
