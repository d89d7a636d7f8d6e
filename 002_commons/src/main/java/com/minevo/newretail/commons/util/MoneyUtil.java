/*
 * Converts amounts between yuan as BigDecimal and fen as Integer. It also compares or combines
 * yuan amounts after rounding them half-up to two decimals.
 */
package com.minevo.newretail.commons.util;

import java.math.BigDecimal;

public class MoneyUtil {
    public static Integer yuanToFen(BigDecimal yuan) {
        // Rounds first, then scales: 1.005 yuan becomes 1.01 and then 101 fen.
        return yuan == null ? null : yuan.setScale(2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).intValue();
    }

    public static BigDecimal fenToYuan(Integer fen) {
        // 150 fen becomes 1.50, always with two decimals.
        return fen == null ? null : new BigDecimal(fen).divide(BigDecimal.valueOf(100), 2, BigDecimal.ROUND_HALF_UP);
    }

    public static int compare(BigDecimal a, BigDecimal b) {
        // Both sides are rounded before comparing, so 1.004 and 1.00 count as equal, and scale
        // differences such as 1.0 against 1.00 are ignored.
        return a.setScale(2, BigDecimal.ROUND_HALF_UP).compareTo(b.setScale(2, BigDecimal.ROUND_HALF_UP));
    }

    public static boolean isEquals(BigDecimal a, BigDecimal b) {
        return compare(a, b) == 0;
    }

    public static boolean biggerThan(BigDecimal a, BigDecimal b) {
        return compare(a, b) > 0;
    }

    public static boolean smallerThan(BigDecimal a, BigDecimal b) {
        return compare(a, b) < 0;
    }

    public static boolean biggerThanZero(BigDecimal a) {
        return compare(a, BigDecimal.ZERO) > 0;
    }

    public static boolean biggerOrEqualsThanZero(BigDecimal a) {
        return compare(a, BigDecimal.ZERO) >= 0;
    }

    public static boolean smallerThanZero(BigDecimal a) {
        return compare(a, BigDecimal.ZERO) < 0;
    }

    public static boolean smallerOrEqualsThanZero(BigDecimal a) {
        return compare(a, BigDecimal.ZERO) <= 0;
    }

    public static boolean isZero(BigDecimal a) {
        return compare(a, BigDecimal.ZERO) == 0;
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        // The product is rounded to two decimals: 2.50 times 1.333 gives 3.3325, returned as 3.33.
        return a.multiply(b).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        return a.divide(b, 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 如果值为空就取0
     */
    public static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
