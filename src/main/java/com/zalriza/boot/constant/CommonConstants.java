/*
 * Collects shared flag values, paging defaults, per-type null sentinels, and two code-to-label
 * lookups for yes/no and enabled/disabled.
 */
package com.zalriza.boot.constant;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 典型常量定义
 */
public interface CommonConstants {

    // === 基本常量 ===

    byte YES = 1;

    byte NO = 0;

    long UNDELETED = 0L;

    long EMPTY_ID = 0L;

    String DESC = "DESC";

    String ASC = "ASC";

    int DEFAULT_PAGE_NUM = 1;

    int DEFAULT_PAGE_SIZE = 10;

    // === 默认值 ===

    Date NULL_DATE = new Date(Long.MIN_VALUE);

    /**
     * Sentinels take each type's minimum value, so compare them with equals; an Integer or Long
     * minimum boxed elsewhere is a separate object from these.
     */
    Byte NULL_BYTE = Byte.MIN_VALUE;

    Short NULL_SHORT = Short.MIN_VALUE;

    Integer NULL_INTEGER = Integer.MIN_VALUE;

    Long NULL_LONG = Long.MIN_VALUE;

    /**
     * BigDecimal.equals also compares scale, so a value read back with a different scale needs
     * compareTo to match this sentinel.
     */
    BigDecimal NULL_DECIMAL = BigDecimal.valueOf(Long.MIN_VALUE);

    // === 布尔值 ===

    interface Boolean {

        byte NO = 0;

        byte YES = 1;

        /**
         * Keys are Byte, so a lookup with an int or Integer code finds nothing and returns null.
         */
        ImmutableMap<Byte, String> VALUES = new ImmutableMap.Builder<Byte, String>()
                .put(NO, "否")
                .put(YES, "是")
                .build();
    }

    // === 开关 ===

    interface Switch {

        byte DISABLED = 0;

        byte ENABLED = 1;

        ImmutableMap<Byte, String> VALUES = new ImmutableMap.Builder<Byte, String>()
                .put(DISABLED, "禁用")
                .put(ENABLED, "启用")
                .build();
    }
}
