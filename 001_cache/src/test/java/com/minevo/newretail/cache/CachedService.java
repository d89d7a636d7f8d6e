/*
 * A cached test service whose methods add to a shared counter each time they really run, so tests
 * can tell a cache hit from a fresh call.
 */
package com.minevo.newretail.cache;

import com.jarvis.cache.annotation.Cache;
import com.jarvis.cache.annotation.CacheDelete;
import com.jarvis.cache.annotation.CacheDeleteKey;
import com.jarvis.cache.annotation.ExCache;
import com.jarvis.cache.annotation.Magic;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class CachedService {

    /**
     * Shared by all tests and never reset, so tests read it first and then check only the
     * increase.
     */
    static final AtomicInteger CALLS = new AtomicInteger();

    /**
     * Entries are split by the first argument (hfield), and a second entry holding the return
     * value is written with a 120-second expiry.
     */
    @Cache(expire = 86400, key = "it-test-day", hfield = "#args[0]",
            exCache = @ExCache(expire = 120, key = "it-test-ex", hfield = "#args[0]", cacheObject = "#retVal"))
    public String day(String id) {
        return id + "#" + CALLS.incrementAndGet();
    }

    @Cache(expire = 600, key = "it-test-mins")
    public String mins() {
        return "m#" + CALLS.incrementAndGet();
    }

    @Cache(expire = 600, key = "'it-test-expr-' + #args[0]")
    public String expr(String id) {
        return id + "#" + CALLS.incrementAndGet();
    }

    @CacheDelete(@CacheDeleteKey(value = "it-test-day"))
    public void deleteDay() {
    }

    /**
     * A batch method: each list element is cached under its own hfield, so a later call only runs
     * for the elements that are not cached yet.
     */
    @Cache(expire = 3600, key = "it-test-item", hfield = "#args[0]", magic = @Magic(key = "it-test-item", hfield = "#retVal"))
    public List<String> items(List<String> ids) {
        CALLS.addAndGet(ids.size());
        return ids;
    }

    /**
     * The 100 ms wait timeout is much shorter than the 1500 ms sleep, so a caller waiting on
     * another caller's load gives up and runs the method itself.
     */
    @Cache(expire = 3600, key = "it-test-slow", waitTimeOut = 100)
    public String slow() throws InterruptedException {
        Thread.sleep(1500);
        return "s#" + CALLS.incrementAndGet();
    }
}
