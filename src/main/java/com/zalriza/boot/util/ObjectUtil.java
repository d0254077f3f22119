package com.zalriza.boot.util;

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
        if (object == null || object instanceof CharSequence || object instanceof Number || object instanceof Boolean) {
            return String.valueOf(object);
        }
        ReflectionToStringBuilder builder = new ReflectionToStringBuilder(object, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.setExcludeNullValues(true);
        return builder.toString();
    }
}
