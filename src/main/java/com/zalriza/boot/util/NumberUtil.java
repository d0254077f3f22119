/*
 * Number helpers: lenient parsing of strings to Integer or Long that logs failures and returns
 * null, range checks for prices and counts that report violations through AssertUtil, and
 * corrections that clamp sort values or turn null or negative values into zero. The short check
 * overloads use zero and the class caps as inclusive bounds, and a null value skips every check.
 */
package com.zalriza.boot.util;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberUtil {

    private static final Logger log = LoggerFactory.getLogger(NumberUtil.class);

    /**
     * 价格上限
     */
    public final static Integer MAX_PRICE = 999999999;

    /**
     * 数量上限
     */
    public final static Integer MAX_NUMBER = 999999999;

    /**
     * 排序上限
     */
    public final static Integer MAX_SORT = 99999999;

    /**
     * 字符串转整型
     *
     * @param value
     * @return
     */
    public static Integer parseInt(String value) {
        // Blank or unparsable input yields null; surrounding spaces are not trimmed, so " 5"
        // fails. "12a" is logged and gives null, and "3000000000" overflows int and also gives
        // null.
        Integer num = null;
        if (StringUtils.isNotBlank(value)) {
            try {
                num = Integer.parseInt(value);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        return num;
    }

    /**
     * 字符串转长整型
     *
     * @param value
     * @return
     */
    public static Long parseLong(String value) {
        // Same rules as parseInt but for the long range; out-of-range or malformed text is logged
        // and gives null.
        Long num = null;
        if (StringUtils.isNotBlank(value)) {
            try {
                num = Long.parseLong(value);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        return num;
    }

    /**
     * 校验价格数值
     *
     * @param price
     * @param type
     */
    public static void checkPriceLimit(BigDecimal price, String type) {
        // Bounds are 0 and MAX_PRICE, both inclusive.
        checkPriceLimit(price, BigDecimal.ZERO, BigDecimal.valueOf(MAX_PRICE), type);
    }

    /**
     * 校验价格数值
     *
     * @param price    当前价格
     * @param minPrice 最低价格
     * @param maxPrice 最高价格
     * @param type     校验类型
     */
    public static void checkPriceLimit(BigDecimal price, BigDecimal minPrice, BigDecimal maxPrice, String type) {
        // Otherwise both bounds are inclusive and compared with compareTo, so 10.0 and 10.00 count
        // as equal. A failed bound goes to AssertUtil with a message that names the type and the
        // bound in yuan.
        if (price == null) {
            return;
        }
        // 校验最小值
        AssertUtil.isTrue(price.compareTo(minPrice) >= 0, type + "不能小于" + minPrice + "元");
        // 校验最大值
        AssertUtil.isTrue(price.compareTo(maxPrice) <= 0, type + "不能大于" + maxPrice + "元");
    }

    /**
     * 校验数量数值
     *
     * @param number
     * @param type
     */
    public static void checkNumberLimit(Number number, String type) {
        // Bounds are 0 and MAX_NUMBER, both inclusive.
        checkNumberLimit(number, 0, MAX_NUMBER, type);
    }

    /**
     * 校验一般数值
     *
     * @param number    当前数值
     * @param minNumber 最低数值
     * @param maxNumber 最高数值
     * @param type      校验类型
     */
    public static void checkNumberLimit(Number number, Number minNumber, Number maxNumber, String type) {
        // Otherwise the comparison is done in double, so mixed Number types compare by value. The
        // message truncates bounds with intValue, so a maximum of 9.5 is shown as 9.
        if (number == null) {
            return;
        }
        // 校验最小值
        AssertUtil.isTrue(number.doubleValue() >= minNumber.doubleValue(), type + "不能小于" + minNumber.intValue());
        // 校验最大值
        AssertUtil.isTrue(number.doubleValue() <= maxNumber.doubleValue(), type + "不能大于" + maxNumber.intValue());
    }

    /**
     * 校正排序数值
     *
     * @param sort
     * @return
     */
    public static Integer correctSort(Integer sort) {
        // Clamps into 0..MAX_SORT: null or -3 gives 0, 100000000 gives 99999999, and 42 stays 42.
        if (sort == null || sort < 0) {
            return 0;
        } else if (sort >= MAX_SORT) {
            return MAX_SORT;
        } else {
            return sort;
        }
    }

    /**
     * 空值转零值
     *
     * @param value
     * @return
     */
    public static Integer nullToZero(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * 空值转零值
     *
     * @param value
     * @return
     */
    public static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 负数转零值
     *
     * @param value
     * @return
     */
    public static BigDecimal negativeToZero(BigDecimal value) {
        // Zero and negatives both map to BigDecimal.ZERO, so -1.5 gives 0 and 0.00 gives ZERO
        // rather than itself.
        return value == null || value.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : value;
    }

}
