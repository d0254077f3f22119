/*
 * Small helpers: random hex ids without dashes, empty-id checks against the shared EMPTY_ID
 * constant, and null replacement by per-type sentinel constants from CommonConstants.
 */
package com.zalriza.boot.util;

import com.zalriza.boot.constant.CommonConstants;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class CommonUtil {

    /**
     * 生成唯一Id
     *
     * @return
     */
    public static String generateUUID() {
        // A random UUID string has four dashes; removing them leaves 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * id不为空
     *
     * @param id
     * @return
     */
    public static boolean isNotEmptyId(Long id) {
        return !isEmptyId(id);
    }

    /**
     * 是空id
     *
     * @param id
     * @return
     */
    public static boolean isEmptyId(Long id) {
        // An id counts as empty when it is null or equals CommonConstants.EMPTY_ID.
        return id == null || CommonConstants.EMPTY_ID == id;
    }

    /**
     * Each getClearNullValue overload returns its argument unchanged unless it is null, in which
     * case it returns the matching NULL_ constant for that type.
     */
    public static Byte getClearNullValue(Byte value) {
        return value != null ? value : CommonConstants.NULL_BYTE;
    }

    public static Short getClearNullValue(Short value) {
        return value != null ? value : CommonConstants.NULL_SHORT;
    }

    public static Integer getClearNullValue(Integer value) {
        return value != null ? value : CommonConstants.NULL_INTEGER;
    }

    public static Long getClearNullValue(Long value) {
        return value != null ? value : CommonConstants.NULL_LONG;
    }

    public static BigDecimal getClearNullValue(BigDecimal value) {
        return value != null ? value : CommonConstants.NULL_DECIMAL;
    }

    public static Date getClearNullValue(Date value) {
        return value != null ? value : CommonConstants.NULL_DATE;
    }

}
