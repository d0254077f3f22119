/*
 * Argument checks that each throw ArgumentException carrying the caller's message when their
 * condition fails, and return quietly otherwise, so a precondition fits on one line. notBlank
 * rejects null, empty and whitespace-only text through StringUtils.isBlank, and notEmpty treats a
 * null collection the same as an empty one.
 */
package com.zalriza.boot.util;

import com.zalriza.boot.exception.ArgumentException;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数断言, 不满足时抛出 ArgumentException
 */
public class AssertUtil {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new ArgumentException(message);
        }
    }

    public static void notBlank(String text, String message) {
        if (StringUtils.isBlank(text)) {
            throw new ArgumentException(message);
        }
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new ArgumentException(message);
        }
    }

    public static void isFalse(boolean expression, String message) {
        if (expression) {
            throw new ArgumentException(message);
        }
    }

    public static void notEmpty(Collection<?> collection, String message) {
        if (collection == null || collection.isEmpty()) {
            throw new ArgumentException(message);
        }
    }
}
