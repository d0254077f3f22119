/*
 * Reflection helpers: one finds a field by name anywhere in a class's own hierarchy and makes it
 * accessible, the other reads it, wrapping IllegalAccessException in the unchecked BaseException.
 */
package com.zalriza.boot.util;

import com.zalriza.boot.exception.BaseException;

import java.lang.reflect.Field;

/**
 * 反射工具
 */
public class ClassUtil {

    /**
     * 在类及其父类中查找字段并设为可访问, 找不到返回 null
     */
    public static Field getAccessibleField(Class<?> clazz, String fieldName) {
        // The search starts at the given class, so a subclass field hides a same-named superclass
        // field; Object is never searched, and a null class skips the loop and yields null.
        for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // 继续查找父类
            }
        }
        return null;
    }

    public static Object getFieldValue(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new BaseException(e);
        }
    }
}
