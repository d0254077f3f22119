/*
 * Marks an entity type with a group of field names that together must be unique, plus the message
 * to report. Repeated uses are collected into Uniques.
 */
package com.zalriza.boot.param.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p> 唯一 <p/>
 * <p> Description : 实体类加上唯一定义的注解
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(Uniques.class)
public @interface Unique {

    String[] fields();

    String message();
}
