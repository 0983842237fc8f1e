/*
 * Thin wrappers over Common's empty-string and money-format checks, used to validate requests.
 */
package com.belvalin.utils;

import com.torvenor.walletsdk.Common;

/**
 * 参数校验
 */
public class ParamChecks {

    /**
     * 空字符串或null
     */
    public static boolean isNull(String param) {
        return Common.isNull(param);
    }

    /**
     * 金额（大于0）
     */
    public static boolean isJinE(String money) {
        // The format is checked first, so parseDouble only ever sees a string that Common accepts.
        return Common.checkMoneyFormat(money) && Double.parseDouble(money) > 0;
    }

    /**
     * 优惠金额（可以为0）
     */
    public static boolean isDiscountJinE(String money) {
        return Common.checkMoneyFormat(money);
    }
}
