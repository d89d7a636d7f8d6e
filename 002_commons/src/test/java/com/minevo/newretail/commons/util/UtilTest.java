/*
 * Unit checks for the commons helpers that pin down edge behaviour: version comparison, text and
 * Freemarker templates, request signing, money rounding, SQL LIKE escaping and the dynamic service
 * proxy. Each test builds its helper directly, without a Spring context, and asserts concrete
 * inputs and outputs.
 */
package com.minevo.newretail.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void compareApiVersion() {
        assertTrue(RequestVersionHolder.compareApiVersion("1.2.0", "1.10.0") < 0);
        assertTrue(RequestVersionHolder.compareApiVersion("2.0", "1.9.9") > 0);
        // Anything after a hyphen is ignored, so a snapshot compares equal to its release.
        assertEquals(0, RequestVersionHolder.compareApiVersion("1.2.3-SNAPSHOT", "1.2.3"));
        assertEquals(0, RequestVersionHolder.compareApiVersion(null, null));
        // A null version sorts before any non-null one, and two nulls compare equal.
        assertEquals(-1, RequestVersionHolder.compareApiVersion(null, "1.0.0"));
        assertEquals(1, RequestVersionHolder.compareApiVersion("1.0.0", null));
    }

    @Test
    void templates() throws Exception {
        TextTemplateTool tool = new TextTemplateTool();
        // No container runs here, so initialization is triggered by hand before resolve is used.
        tool.afterPropertiesSet();
        assertEquals("Hi Bob", tool.resolve("Hi ${name}", Collections.singletonMap("name", "Bob")));
        // An unclosed placeholder or an unknown name is returned literally instead of failing.
        assertEquals("Hi ${name", tool.resolve("Hi ${name"));
        assertEquals("Hi ${name}", tool.resolve("Hi ${name}"));

        FreemarkerUtil freemarker = new FreemarkerUtil();
        freemarker.afterPropertiesSet();
        // The number is printed without grouping separators, for example 1234567.5 rather than
        // 1,234,567.5.
        assertEquals("n=1234567.5", freemarker.process(Collections.singletonMap("n", 1234567.5), "n=${n}"));
    }

    @Test
    void generateSignIsMd5OfAppIdSecretNonceBody() throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest("app1secretnonce{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        // The %032x format pads the digest to 32 hex digits, so leading zero bytes are kept.
        String expected = String.format("%032x", new BigInteger(1, digest));
        assertEquals(expected, OpenApiSignUtil.generateSign("{\"a\":1}", "app1", "secret", "nonce"));
    }

    @Test
    void money() {
        // 1.235 yuan becomes 124 fen, so the half is rounded up.
        assertEquals(124, MoneyUtil.yuanToFen(new BigDecimal("1.235")));
        assertEquals(new BigDecimal("1.23"), MoneyUtil.fenToYuan(123));
        // Comparisons round both sides to two decimals first: 1.005 becomes 1.01, 1.004 becomes
        // 1.00, -0.005 becomes -0.01 and 0.004 becomes 0.00.
        assertTrue(MoneyUtil.isEquals(new BigDecimal("1.005"), new BigDecimal("1.01")));
        assertFalse(MoneyUtil.biggerThan(new BigDecimal("1.004"), new BigDecimal("1.00")));
        assertTrue(MoneyUtil.smallerThanZero(new BigDecimal("-0.005")));
        assertTrue(MoneyUtil.isZero(new BigDecimal("0.004")));
        // One divided by three keeps two decimals, giving 0.33.
        assertEquals(new BigDecimal("0.33"), MoneyUtil.divide(BigDecimal.ONE, new BigDecimal("3")));
    }

    @Test
    void sqlLikeEscaping() {
        // Input is trimmed, and %, _ and the slash itself are escaped with a slash.
        assertEquals("a/%b/_c//d", SqlUtil.escape(" a%b_c/d "));
        assertEquals("%x/%%", SqlUtil.likes("x%"));
        assertEquals("%x", SqlUtil.leftLike("x"));
        assertEquals("x%", SqlUtil.rightLike("x"));
        // Null is treated as empty, giving a pattern that matches everything.
        assertEquals("%%", SqlUtil.likes(null));
    }

    @Test
    void dynamicProxyReachesCurrentTargetAndUnwrapsException() throws Exception {
        AtomicReference<Callable<String>> target = new AtomicReference<>(() -> "first");
        // The supplier is read on every call, so swapping the target changes what the proxy
        // reaches.
        Callable<String> proxy = DynamicProxyUtil.getServiceProxy(Callable.class, target::get);
        assertEquals("first", proxy.call());
        target.set(() -> "second");
        assertEquals("second", proxy.call());
        target.set(() -> {
            throw new IllegalStateException("boom");
        });
        // The target's exception reaches the caller as its own type, not wrapped by reflection.
        assertEquals("boom", assertThrows(IllegalStateException.class, proxy::call).getMessage());
    }
}
