/*
 * Renders an object for logs as ClassName[field=value,...] with null fields left out, falling back
 * to its plain toString where reflection is refused.
 */
package com.zalriza.boot.util;

import java.lang.reflect.InaccessibleObjectException;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 对象工具
 */
public class ObjectUtil {

    /**
     * 输出对象的非空字段
     */
    public static String toStringExcludeNull(Object object) {
        // Null gives "null", and strings, numbers and booleans print their own value instead of
        // their internal fields.
        if (object == null || object instanceof CharSequence || object instanceof Number || object instanceof Boolean) {
            return String.valueOf(object);
        }
        ReflectionToStringBuilder builder = new ReflectionToStringBuilder(object, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.setExcludeNullValues(true);
        try {
            return builder.toString();
        } catch (InaccessibleObjectException e) {
            // JDK 的类 (List, Map, 枚举, LocalDate 等) 不能反射读取字段, 直接输出
            return object.toString();
        }
    }
}
