/*
 * Integration tests of the two-level cache against a live Redis, driven through CachedService.
 * They check that the expire value picks a region, the level-two key layout (prefix, region,
 * it-test, optional tenant id, key, hfield), the hfield registry hash and how delete uses it,
 * per-item batch entries, separate entries per tenant, and the wait timeout. Tests read
 * CachedService.CALLS to count real method runs. Each test leaves Redis and the SaaS flag as it
 * found them.
 */
package com.minevo.newretail.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jarvis.cache.annotation.Cache;
import com.minevo.newretail.commons.config.SaasConfig;
import com.minevo.newretail.commons.tenant.TenantHolder;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
class TwoLevelCacheTest {

    /**
     * Prefix of every level-two entry in Redis.
     */
    private static final String L2 = "newretail:";

    /**
     * Prefix of the hash that records which hfields have been cached under each key.
     */
    private static final String FIELDS = "NEWRETAIL:j2cache_fields:";

    @Autowired
    private CachedService service;

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private SaasConfig saasConfig;

    /**
     * SaasConfig is a shared singleton, so a test that turns SaaS on must turn it off again.
     * Deleting by pattern makes sure the next test starts with nothing cached.
     */
    @AfterEach
    void cleanUp() {
        ReflectionTestUtils.setField(saasConfig, "saas", false);
        redis.delete(redis.keys(L2 + "*it-test*"));
        redis.delete(redis.keys(FIELDS + "it-test-*"));
    }

    /**
     * These methods are never called. Their annotations only give CacheCollectors expire values to
     * map to regions.
     */
    public static class Bands {
        @Cache(expire = 0, key = "band0")
        public void e0() {
        }

        @Cache(expire = 600, key = "band600")
        public void e600() {
        }

        @Cache(expire = 601, key = "band601")
        public void e601() {
        }

        @Cache(expire = 1800, key = "band1800")
        public void e1800() {
        }

        @Cache(expire = 1801, key = "band1801")
        public void e1801() {
        }

        @Cache(expire = 31104001, key = "bandMax")
        public void max() {
        }

        @Cache(expire = 86400, key = "'band_day_' + #args[0]")
        public void expr(String id) {
        }

        @Cache(expire = 600, key = "'band_' + #args[0]")
        public void shortExpr(String id) {
        }

        @Cache(expire = 600, key = " ")
        public void blank() {
        }
    }

    @Test
    void regionBands() {
        // Running the post-processor by hand on a plain instance registers each key's region
        // without making Bands a bean.
        new CacheCollectors().postProcessAfterInitialization(new Bands(), "bands");
        // The bands seen here: 0 and 31104001 map to YEAR_1, up to 600 maps to MINS_10, 601 to
        // 1800 maps to MINS_30, 1801 maps to HOUR_1, and 86400 maps to DAY_1.
        assertEquals(CacheCollectors.YEAR_1, CacheCollectors.getRegionByKey("band0"));
        assertEquals(CacheCollectors.MINS_10, CacheCollectors.getRegionByKey("band600"));
        assertEquals(CacheCollectors.MINS_30, CacheCollectors.getRegionByKey("band601"));
        assertEquals(CacheCollectors.MINS_30, CacheCollectors.getRegionByKey("band1800"));
        assertEquals(CacheCollectors.HOUR_1, CacheCollectors.getRegionByKey("band1801"));
        assertEquals(CacheCollectors.YEAR_1, CacheCollectors.getRegionByKey("bandMax"));
        // Expression keys are matched by their literal prefix, so band_day_1 is found through
        // 'band_day_' + #args[0].
        assertEquals(CacheCollectors.DAY_1, CacheCollectors.getRegionByKey("band_day_1"));
        assertEquals(CacheCollectors.MINS_10, CacheCollectors.getRegionByKey("band_1"));
        // The blank key resolves to HOUR_1.
        assertEquals(CacheCollectors.HOUR_1, CacheCollectors.getRegionByKey(" "));
        // CachedService keys are registered when the context starts. The ex key's 120-second
        // expire falls in the MINS_10 band.
        assertEquals(CacheCollectors.DAY_1, CacheCollectors.getRegionByKey("it-test-day"));
        assertEquals(CacheCollectors.MINS_10, CacheCollectors.getRegionByKey("it-test-ex"));
    }

    @Test
    void cachesOnceWithRegionTtlAndHfieldRegistry() {
        int calls = CachedService.CALLS.get();
        String first = service.day("a");
        // The second call is a hit, so the counter goes up only once.
        assertEquals(first, service.day("a"));
        assertEquals(calls + 1, CachedService.CALLS.get());
        long ttl = redis.getExpire(L2 + "DAY_1:it-test:it-test-day:a");
        // The remaining TTL may have dropped a few seconds below 86400 by the time it is read.
        assertTrue(ttl > 86000 && ttl <= 86400, "ttl " + ttl);
        assertTrue(redis.opsForHash().hasKey(FIELDS + "it-test-day", "a"));
        service.mins();
        // With no hfield, the key ends at the cache key itself.
        long minsTtl = redis.getExpire(L2 + "MINS_10:it-test:it-test-mins");
        assertTrue(minsTtl > 500 && minsTtl <= 600, "ttl " + minsTtl);
        service.expr("e");
        long exprTtl = redis.getExpire(L2 + "MINS_10:it-test:it-test-expr-e");
        assertTrue(exprTtl > 500 && exprTtl <= 600, "ttl " + exprTtl);
    }

    @Test
    void deleteWithoutHfieldRemovesEveryHfieldAndRegistry() {
        service.day("b");
        service.day("c");
        int calls = CachedService.CALLS.get();
        service.deleteDay();
        assertFalse(redis.hasKey(L2 + "DAY_1:it-test:it-test-day:b"));
        assertFalse(redis.hasKey(L2 + "DAY_1:it-test:it-test-day:c"));
        assertFalse(redis.hasKey(FIELDS + "it-test-day"));
        service.day("b");
        assertEquals(calls + 1, CachedService.CALLS.get());
    }

    @Test
    void batchStoresOneEntryAnItem() {
        int calls = CachedService.CALLS.get();
        service.items(Arrays.asList("x", "y"));
        // x and y are hits, so only z runs: 2 calls from the first batch plus 1 from the second
        // makes 3. The cached results are merged back into the full list.
        assertEquals(Arrays.asList("x", "y", "z"), service.items(Arrays.asList("x", "y", "z")));
        assertEquals(calls + 3, CachedService.CALLS.get());
        assertTrue(redis.hasKey(L2 + "HOUR_1:it-test:it-test-item:z"));
    }

    @Test
    void tenantsGetSeparateEntries() {
        // With SaaS on, the tenant id becomes a key segment after it-test. The call made outside
        // any tenant scope uses segment 0.
        ReflectionTestUtils.setField(saasConfig, "saas", true);
        String one;
        try (TenantHolder ignored = TenantHolder.setTenantId(1L)) {
            one = service.day("t");
            assertEquals(one, service.day("t"));
        }
        try (TenantHolder ignored = TenantHolder.setTenantId(2L)) {
            assertNotEquals(one, service.day("t"));
        }
        service.day("t");
        assertTrue(redis.hasKey(L2 + "DAY_1:it-test:1:it-test-day:t"));
        assertTrue(redis.hasKey(L2 + "DAY_1:it-test:2:it-test-day:t"));
        assertTrue(redis.hasKey(L2 + "DAY_1:it-test:0:it-test-day:t"));
    }

    @Test
    void waiterPastTimeoutRunsTheMethodItself() throws Exception {
        CompletableFuture<String> loader = CompletableFuture.supplyAsync(() -> {
            try {
                return service.slow();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The 300 ms head start lets the loader take the load first. The waiter then times out
        // after 100 ms and runs slow() itself, so the two counter values differ.
        Thread.sleep(300);
        String waiter = service.slow();
        assertNotEquals(loader.get(), waiter);
    }
}
