/*
 * Prefix and separator for building lock key strings.
 */
package com.zalriza.boot.constant;

public interface LockConstants {

    // === 锁相关 ===

    String PREFIX = "Lock";

    String SEPARATE = ":";
}
