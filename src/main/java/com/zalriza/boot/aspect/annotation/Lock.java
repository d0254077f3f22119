/*
 * Runtime method annotation that declares a lock by name, with optional key expressions, fairness
 * and wait settings. Only name lacks a default, so every use must give it.
 */
package com.zalriza.boot.aspect.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 方法加锁
 * <p>
 * keys: SpEL 表达式或 $CurrentUser / $CurrentTenant;
 * waitTime: -1 阻塞加锁, 0 只尝试一次, 其他为等待时长
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Lock {
    String name();

    String[] keys() default {};

    boolean fair() default false;

    long waitTime() default -1;

    TimeUnit timeUnit() default TimeUnit.SECONDS;

    String failure() default "操作频繁,请稍后再试";
}
