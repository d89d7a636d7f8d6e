/*
 * Caches greetings under the greeting key, with the name argument as hash field, and exposes a
 * delete of that key.
 */
package com.minevo.example;

import com.jarvis.cache.annotation.Cache;
import com.jarvis.cache.annotation.CacheDelete;
import com.jarvis.cache.annotation.CacheDeleteKey;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class GreetingService {

    /**
     * Only rises when the body actually runs, so cache hits repeat the previous number.
     */
    private final AtomicInteger loads = new AtomicInteger();

    @Cache(expire = 600, key = "greeting", hfield = "#args[0]")
    public String greet(String name) {
        return "hello " + name + " (load #" + loads.incrementAndGet() + ")";
    }

    /**
     * The body is empty because the annotation performs the deletion.
     */
    @CacheDelete(@CacheDeleteKey(value = "greeting"))
    public void evict() {
    }
}
