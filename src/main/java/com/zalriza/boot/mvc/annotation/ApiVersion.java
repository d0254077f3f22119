/*
 * Marks a handler method with an API version string and whether it is the latest version; retained
 * at runtime so it can be read by reflection.
 */
package com.zalriza.boot.mvc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ApiVersion {
    /**
     * 接口版本
     */
    String value();

    /**
     * 是否最新版本(默认是false)
     */
    boolean latest() default false;
}
