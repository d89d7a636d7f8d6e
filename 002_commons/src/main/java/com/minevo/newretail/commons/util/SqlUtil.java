/*
 * Escapes text for SQL LIKE patterns using "/" as the escape character, and wraps it in %
 * wildcards where asked.
 */
package com.minevo.newretail.commons.util;

import org.apache.commons.lang3.StringUtils;

/**
 * sql转义工具类
 */
public class SqlUtil {

    /**
     * sql转义
     */
    public static String escape(final String param) {
        String result =
                StringUtils.isBlank(param) ? param : param.replaceAll("/", "//").replaceAll("%", "/%").replaceAll("_", "/_");
        return StringUtils.trimToEmpty(result);
    }

    /**
     * 左like 包含
     */
    public static String leftLike(final String param) {
        return likes(param, true, false);
    }

    /**
     * 右like 包含
     */
    public static String rightLike(final String param) {
        return likes(param, false, true);
    }

    /**
     * 左like与右like 包含
     */
    public static String likes(final String param) {
        return likes(param, true, true);
    }

    public static String likes(final String param, boolean prefix, boolean suffix) {
        return (prefix ? "%" : "") + escape(param) + (suffix ? "%" : "");
    }
}
