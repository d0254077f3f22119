/*
 * Null-safe equality helper that treats any null argument as unequal.
 */
package com.zalriza.boot.constant;

/**
 * 公共函数封装
 */
public class Constants {


    /**
     * 对象比较，任一为空时返回 false
     */
    public static boolean equals(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }

        // So equals(null, null) is false, unlike Objects.equals.
        return a == b || a.equals(b);
    }
}
