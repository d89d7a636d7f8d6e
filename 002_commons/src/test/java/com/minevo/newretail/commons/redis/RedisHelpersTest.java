/*
 * Integration tests on a live Redis for the txlock commands, the duplicate-request checker and the
 * flow-number helpers. The txlock test checks that hash, long and double increments and a
 * set-if-absent are undone after an exception or a rolled-back transaction and kept after a
 * commit. Every key contains PREFIX so that cleanup can find it.
 */
package com.minevo.newretail.commons.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minevo.experiment.commons.exception.ServiceException;
import com.minevo.newretail.commons.redis.txlock.IncrementLock;
import com.minevo.newretail.commons.redis.txlock.Txlock;
import com.minevo.newretail.commons.redis.txlock.TxlockManager;
import com.minevo.newretail.commons.request.DuplicateRequestChecker;
import com.minevo.newretail.commons.util.FlowNoUtil;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
@Import(RedisHelpersTest.TxlockService.class)
class RedisHelpersTest {

    /**
     * Every test key contains this, which is what the cleanup pattern relies on.
     */
    private static final String PREFIX = "it-test:";

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private TxlockService txlockService;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Autowired
    private DuplicateRequestChecker checker;

    @AfterEach
    void removeKeys() {
        redis.delete(redis.keys("*" + PREFIX + "*"));
    }

    static class TxlockService {
        @Txlock
        public void change(boolean fail) {
            TxlockManager.hincrement(PREFIX + "hash", "field", 2);
            TxlockManager.increment(PREFIX + "long", 3L, 1, TimeUnit.MINUTES);
            TxlockManager.increment(PREFIX + "double", 1.5d, 1, TimeUnit.MINUTES);
            TxlockManager.setIfAbsent(PREFIX + "set", "v", 1, TimeUnit.MINUTES);
            if (fail) {
                throw new IllegalStateException("fail");
            }
        }
    }

    /**
     * Joins the hash field, the long, the double and whether the set key exists, with commas.
     */
    private String values() {
        return redis.opsForHash().get(PREFIX + "hash", "field") + "," + redis.opsForValue().get(PREFIX + "long") + ","
                + redis.opsForValue().get(PREFIX + "double") + "," + redis.hasKey(PREFIX + "set");
    }

    @Test
    void txlockChangesAreUndoneOnFailureAndRollback() {
        // Increments are undone by reverse increments, so the counters remain at 0 instead of
        // disappearing. The set key, which this call created, is deleted.
        assertThrows(IllegalStateException.class, () -> txlockService.change(true));
        assertEquals("0,0,0,false", values());

        transactionTemplate.executeWithoutResult(status -> {
            txlockService.change(false);
            // The changes are visible inside the transaction at once, and rolling back the
            // transaction undoes them again.
            assertEquals("2,3,1.5,true", values());
            status.setRollbackOnly();
        });
        assertEquals("0,0,0,false", values());

        transactionTemplate.executeWithoutResult(status -> txlockService.change(false));
        assertEquals("2,3,1.5,true", values());
        // The second run, outside a transaction, adds again: 2+2=4, 3+3=6, 1.5+1.5=3. Its
        // setIfAbsent fails, but the key from the first run stays.
        txlockService.change(false);
        assertEquals("4,6,3,true", values());
        // The increment leaves the counter with an expiry.
        assertTrue(redis.getExpire(PREFIX + "long") > 0);
    }

    @Test
    void counterThatExpiresAroundItsIncrementGetsItsExpiryAgain() {
        String key = PREFIX + "expiring";
        redis.opsForValue().set(key, "5", 1, TimeUnit.MINUTES);
        // the key expires just before each increment
        RedisTemplate<String, Object> template = Mockito.spy(redisTemplate);
        // Deleting the key on every opsForValue call makes it look expired just before each
        // operation. The increment therefore starts from nothing and gives 2 instead of 7, and the
        // undo gives -2. In both cases the expiry has to be set again.
        Mockito.doAnswer(call -> {
            redis.delete(key);
            return call.callRealMethod();
        }).when(template).opsForValue();
        IncrementLock<Long> lock = new IncrementLock<>(template, key, 2L, 1, TimeUnit.MINUTES);
        assertEquals(2L, lock.execute());
        assertTrue(redis.getExpire(key) > 0);
        assertEquals(-2L, lock.rollback());
        assertTrue(redis.getExpire(key) > 0);
    }

    @Test
    void secondRequestWithSameTranIdIsRefused() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A request with no tran-id header, or with a blank one, is never refused.
        checker.check(request);
        request.addHeader("tran-id", " ");
        checker.check(request);
        MockHttpServletRequest tran = new MockHttpServletRequest();
        tran.addHeader("tran-id", PREFIX + "1");
        checker.check(tran);
        // The second check with the same id throws. Its message holds the code name.
        assertTrue(assertThrows(ServiceException.class, () -> checker.check(tran)).getMessage().contains("dumplicateRequest"));
        long ttl = redis.getExpire("NEWRETAIL:REQUEST_ID:" + PREFIX + "1");
        assertTrue(ttl > 0 && ttl <= 60);
        // Clearing the id removes the record, so the same id passes again.
        checker.clear(tran);
        checker.check(tran);
    }

    @Test
    void flowNumbers() {
        // Each name counts from 1 on its own, and the padded form gives the next value 2 as
        // "00002".
        assertEquals(1L, FlowNoUtil.next(PREFIX + "a"));
        assertEquals("00002", FlowNoUtil.next(PREFIX + "a", 5));
        assertEquals(1L, FlowNoUtil.next(PREFIX + "b"));
        // The daily counter key has an extra segment after the name and lives about a day.
        String dayKey = redis.keys("NEWRETAIL:FLOWNO:" + PREFIX + "a:*").iterator().next();
        assertTrue(redis.getExpire(dayKey) > 86000);
        assertEquals(1L, FlowNoUtil.nextEternal(PREFIX + "e"));
        // The eternal counter has no expiry, which Redis reports as -1.
        assertEquals(-1L, redis.getExpire("NEWRETAIL:FLOWNO::" + PREFIX + "e"));
        assertEquals(1L, FlowNoUtil.nextNumber(PREFIX + "n", 5000L));
        long pttl = redis.getExpire("NEWRETAIL:FLOWNO:" + PREFIX + "n", TimeUnit.MILLISECONDS);
        // nextNumber takes its lifetime in milliseconds, here at most 5000.
        assertTrue(pttl > 0 && pttl <= 5000);
    }
}
