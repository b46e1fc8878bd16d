/*
 * Null-tolerant BigDecimal helpers in which null or blank input counts as zero.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

/**
 * 金额计算：空值按 0 处理
 */
public final class NumberHelper {

    private NumberHelper() {
    }

    public static BigDecimal toBigDecimal(Object value) {
        // Blank strings give zero too; any other non-BigDecimal value is parsed from its trimmed
        // text, so text that is not a number throws NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public static boolean isNullZero(BigDecimal value) {
        // Null and zero at any scale, such as 0.00, both count as zero.
        return value == null || value.signum() == 0;
    }

    public static BigDecimal add(BigDecimal one, BigDecimal other) {
        return toBigDecimal(one).add(toBigDecimal(other));
    }

    public static BigDecimal subtract(BigDecimal one, BigDecimal other) {
        return toBigDecimal(one).subtract(toBigDecimal(other));
    }
}
