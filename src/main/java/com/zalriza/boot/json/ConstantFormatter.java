package com.zalriza.boot.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: Json序列化时常量字段显示注解
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConstantFormatter {

    /**
     * 原字段名称
     */
    String field();

    /**
     * 常量格式化类型
     */
    Class formatter();
}
