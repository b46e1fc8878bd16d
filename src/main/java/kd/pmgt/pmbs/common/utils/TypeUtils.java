/*
 * Converts a loose value to int: null or blank gives 0, numbers are truncated through intValue,
 * and text is parsed.
 */
package kd.pmgt.pmbs.common.utils;

/**
 * 类型转换：空值按 0 处理
 */
public final class TypeUtils {

    private TypeUtils() {
    }

    public static int nullToInt(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }
}
