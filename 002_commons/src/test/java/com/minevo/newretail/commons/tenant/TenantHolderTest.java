/*
 * Checks how TenantHolder resolves the tenant. An explicit id opened with try-with-resources wins,
 * and closing it restores the id that was there before. Without one, the id comes from the Shiro
 * principal bound to the thread, and 0 counts as root. The tenant code is read from the request's
 * header, then its attribute, then its parameter.
 */
package com.minevo.newretail.commons.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minevo.newretail.commons.auth.AuthorizedUser;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class TenantHolderTest {

    /**
     * The Shiro subject and request attributes are bound to the thread, so they would leak into
     * the next test on the same thread.
     */
    @AfterEach
    void cleanUp() {
        ThreadContext.unbindSubject();
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void nestedSetIsRestoredOnClose() {
        // Closing the inner scope brings back 1, and closing the outer scope leaves no tenant at
        // all. A null tenant is not root.
        try (TenantHolder outer = TenantHolder.setTenantId(1L)) {
            try (TenantHolder inner = TenantHolder.setTenantId(2L)) {
                assertEquals(2L, TenantHolder.getTenantId());
            }
            assertEquals(1L, TenantHolder.getTenantId());
        }
        assertNull(TenantHolder.getTenantId());
        assertFalse(TenantHolder.isRoot());
    }

    @Test
    void fallsBackToAuthorizedShiroUser() {
        // A subject built on a standalone security manager with tenant 7 as its principal is bound
        // to this thread only.
        Subject subject = new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection(new AuthorizedUser(7L), "test"))
                .authenticated(true).buildSubject();
        ThreadContext.bind(subject);
        assertEquals(7L, TenantHolder.getTenantId());
        // Setting 0 explicitly overrides the principal and counts as root. Closing that scope
        // falls back to 7.
        try (TenantHolder ignored = TenantHolder.setTenantId(0L)) {
            assertTrue(TenantHolder.isRoot());
        }
        assertEquals(7L, TenantHolder.getTenantId());
    }

    @Test
    void tenantCodeFromHeaderThenAttributeThenParameter() {
        // With no request bound, there is nothing to read, so the result is null.
        assertNull(TenantHolder.getTenantCodeFromRequest());
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        assertNull(TenantHolder.getTenantCodeFromRequest());
        request.setParameter("tenant", "param");
        assertEquals("param", TenantHolder.getTenantCodeFromRequest());
        request.setAttribute("tenant", "attr");
        assertEquals("attr", TenantHolder.getTenantCodeFromRequest());
        // The blank header is skipped, so the attribute still wins.
        request.addHeader("tenant", " ");
        assertEquals("attr", TenantHolder.getTenantCodeFromRequest());
        MockHttpServletRequest withHeader = new MockHttpServletRequest();
        withHeader.addHeader("tenant", "head");
        withHeader.setAttribute("tenant", "attr");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(withHeader));
        // A header that is not blank wins over the attribute.
        assertEquals("head", TenantHolder.getTenantCodeFromRequest());
    }
}
