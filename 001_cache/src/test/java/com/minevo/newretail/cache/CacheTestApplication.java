/*
 * Starts a Spring Boot context for the cache tests with the two-level cache switched on.
 */
package com.minevo.newretail.cache;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@Enable2LevelCache
@SpringBootApplication
public class CacheTestApplication {
}
