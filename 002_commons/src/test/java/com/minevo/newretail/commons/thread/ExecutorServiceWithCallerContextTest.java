/*
 * Checks that the wrapping executor gives a pooled task the caller's tenant id and MDC entries,
 * and that the pool thread keeps neither afterwards.
 */
package com.minevo.newretail.commons.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minevo.newretail.commons.tenant.TenantHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class ExecutorServiceWithCallerContextTest {

    @Test
    void taskSeesCallerContextAndPoolThreadKeepsNone() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        ExecutorService executor = new ExecutorServiceWithCallerContext(pool);
        try (TenantHolder ignored = TenantHolder.setTenantId(5L)) {
            MDC.put("trace", "t1");
            assertEquals("5/t1", executor.submit(() -> TenantHolder.getTenantId() + "/" + MDC.get("trace")).get());
        } finally {
            MDC.clear();
        }
        // This runs directly on the same single pool thread and sees no tenant and no trace, so
        // the wrapper cleared what it set.
        assertEquals("null/null", pool.submit(() -> TenantHolder.getTenantId() + "/" + MDC.get("trace")).get());
        pool.shutdown();
    }
}
