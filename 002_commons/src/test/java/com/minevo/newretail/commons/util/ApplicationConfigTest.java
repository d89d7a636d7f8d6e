/*
 * Checks ApplicationConfig values taken from the test configuration, the tenant-aware domain and
 * host in SaaS mode, and RequestVersionHolder reading the version headers of the current request.
 */
package com.minevo.newretail.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minevo.experiment.commons.exception.ServiceException;
import com.minevo.newretail.commons.config.SaasConfig;
import com.minevo.newretail.commons.tenant.TenantHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringBootTest
class ApplicationConfigTest {

    @Autowired
    private ApplicationConfig config;

    @Autowired
    private SaasConfig saasConfig;

    /**
     * SaasConfig is a shared singleton and request attributes are bound to the thread, so both are
     * reset after each test.
     */
    @AfterEach
    void cleanUp() {
        ReflectionTestUtils.setField(saasConfig, "saas", false);
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void settingsAndTenantDomain() {
        assertEquals("1.3.0", config.getVersion());
        assertEquals("https://search.example.com", config.getSeachDomain());
        assertTrue(config.isDebug());
        assertEquals("app-1/secret-1/7", config.getAppId() + "/" + config.getAppSecret() + "/" + config.getInstanceId());
        assertEquals("shop.example.com", config.getHost());

        // With SaaS on and no tenant, the domain has no tenant segment. Tenant 1 maps to the code
        // shop1 through the test application's TenantService bean, and that code is placed after
        // the host.
        ReflectionTestUtils.setField(saasConfig, "saas", true);
        assertTrue(config.isSaas());
        assertEquals("https://shop.example.com/newretail", config.getDomain());
        try (TenantHolder ignored = TenantHolder.setTenantId(1L)) {
            assertEquals("https://shop.example.com/shop1/newretail", config.getDomain());
            assertEquals("shop.example.com/shop1", config.getHost());
        }
        try (TenantHolder ignored = TenantHolder.setTenantId(2L)) {
            // Tenant 2 has no code, so getDomain throws with tenantNotFound.
            assertTrue(assertThrows(ServiceException.class, config::getDomain).getMessage().startsWith("tenantNotFound"));
        }
    }

    @Test
    void requestVersionAgainstAppVersion() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("app-version", "5.0.1");
        request.addHeader("os-version", "ios 17");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // Without an api-version header, the request counts as older than the current version.
        assertTrue(RequestVersionHolder.isRequestApiVersonLowerThanCurrent());
        request.addHeader("api-version", "1.10.0");
        assertEquals("1.10.0/5.0.1/ios 17", RequestVersionHolder.getApiVersion() + "/" + RequestVersionHolder.getAppVersion()
                + "/" + RequestVersionHolder.getOsVersion());
        // With api-version 1.10.0, the request counts as newer and no longer as older.
        assertTrue(RequestVersionHolder.isRequestApiVersonGreaterThanCurrent());
        assertFalse(RequestVersionHolder.isRequestApiVersonLowerThanCurrent());
    }
}
