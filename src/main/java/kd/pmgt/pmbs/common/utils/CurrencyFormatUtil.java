/*
 * Formats an amount for display with its currency symbol, rounded to the currency's amount
 * precision.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额按币别格式化：币别符号（sign）加按金额精度（amtprecision）保留的金额，无币别时保留两位小数
 */
public final class CurrencyFormatUtil {

    private CurrencyFormatUtil() {
    }

    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        // Without a currency the amount gets two decimals and no symbol; example: 12.345 becomes
        // 12.35 under HALF_UP, and null becomes 0.00.
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        String sign = currency == null ? "" : currency.getString("sign");
        return sign + NumberHelper.toBigDecimal(amount).setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }
}
