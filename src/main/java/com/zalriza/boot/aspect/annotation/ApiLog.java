/*
 * Runtime-retained method marker, so its attributes can be read by reflection when a call is made;
 * both attributes have defaults, so a bare @ApiLog is valid.
 */
package com.zalriza.boot.aspect.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口日志: value 为接口名, detail 为 true 时记录完整返回结果
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ApiLog {
    String value() default "";

    boolean detail() default false;
}
