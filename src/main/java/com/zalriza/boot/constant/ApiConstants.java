/*
 * Holds the URL version placeholder and the API path prefix built from it.
 */
package com.zalriza.boot.constant;

public interface ApiConstants {

    /**
     * 版本号占位符
     */
    String VERSION = "{version}";

    /**
     * 接口访问前缀
     */
    String PREFIX = "/" + VERSION;
}
