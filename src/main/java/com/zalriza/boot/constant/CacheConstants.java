/*
 * Names the shared cache regions as string constants, plus a default duration in minutes.
 */
package com.zalriza.boot.constant;

public interface CacheConstants {

    // === 缓存相关 ===

    long DEFAULT_MINUTES = 10L;

    /**
     * Each value is only a cache name, and nothing here ties a name to a lifetime, so changing a
     * value breaks any lookup that uses the old name.
     */
    String THIRTY_SECONDS = "cacheThirtySeconds";
    String ONE_MINUTE = "cacheOneMinute";
    String FIVE_MINUTES = "cacheFiveMinutes";
    String TEN_MINUTES = "cacheTenMinutes";
    String FIFTEEN_MINUTES = "cacheFifteenMinutes";
    String THIRTY_MINUTES = "cacheThirtyMinutes";
    String ONE_HOUR = "cacheOneHour";
    String SIX_HOURS = "cacheSixHours";
    String TWELVE_HOURS = "cacheTwelveHours";
    String ONE_DAY = "cacheOneDay";
    String THREE_DAYS = "cacheThreeDays";
    String SEVEN_DAYS = "cacheSevenDays";
    String FOURTEEN_DAYS = "cacheFourteenDays";
    String ONE_MONTH = "cacheOneMonth";
    String THREE_MONTHS = "cacheThreeMonths";
    String SIX_MONTHS = "cacheSixMonths";
    String ONE_YEAR = "cacheOneYear";
}
