/*
 * Checks the per-entity local cache behind the book and account-table caches from
 * CommonAssistCacheServiceImpl: a null load stores nothing, a synchronous load runs once per key,
 * instances on one entity share entries, and deleting any key empties that entity only.
 */
package kd.fi.bd.business.service.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.fi.bd.business.service.comassist.CommonAssistCacheServiceImpl;
import kd.fi.bd.interfaces.service.CacheService;

class EntityLocalCacheServiceTest {

    @Test
    void loadsOncePerKeyAndDeleteClearsTheWholeEntity() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1}}"));
        CacheService<String, Integer> books = new CommonAssistCacheServiceImpl().getBookCacheService();
        CacheService<String, Integer> tables = new CommonAssistCacheServiceImpl().getAccountTableCacheService();
        AtomicInteger loads = new AtomicInteger();

        // The loader raises the counter to 1 and returns null, so the result is null and nothing
        // is cached for "a".
        assertNull(books.getOrLoad("a", () -> {
            loads.incrementAndGet();
            return null;
        }, 10));
        assertFalse(books.exists("a"));
        // The first call loads: the counter goes from 1 to 2, so 2 + 5 = 7. The second call
        // returns the cached 7 without running its loader, so the count stays at 2.
        assertEquals(7, books.getOrLoadSync("b", () -> loads.incrementAndGet() + 5, 10));
        assertEquals(7, books.getOrLoadSync("b", () -> loads.incrementAndGet() + 5, 10));
        assertEquals(2, loads.get());
        // another instance on the same entity sees the value, another entity does not
        assertEquals(7, new EntityLocalCacheService<Integer>("gl_accountbook").get("b"));
        assertNull(tables.get("b"));

        tables.set("c", 3, 1);
        books.set("d", 4, 1);
        // Deleting "d" also drops "b" from the book cache, while "c" in the table cache stays.
        books.delete("d");
        assertNull(books.get("b"));
        assertTrue(tables.exists("c"));
    }
}
