package com.zalriza.boot.param.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * 用来描述QueryParam中的字段对应的条件语句的操作符
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface QueryOperator {

    /**
     * 不可与value()同时设置
     */
    Type type() default Type.EQ;

    /**
     * 不可与type()同时设置
     */
    @AliasFor("type")
    Type value() default Type.EQ;

    String field() default "";

    String subquery() default "";

    /**
     * Used by CUSTOM. Left empty, CUSTOM falls back to the field value.
     */
    String expression() default "";

    /**
     * Each constant selects the condition operator for the annotated field. EQ is the default for
     * both type() and value().
     */
    enum Type {

        /**
         * A {@code =} operator.
         */
        EQ,

        /**
         * A {@code !=} operator.
         */
        NE,

        /**
         * A {@code >} operator.
         */
        GT,

        /**
         * A {@code >=} operator.
         */
        GTE,

        /**
         * A {@code <} operator.
         */
        LT,

        /**
         * A {@code <=} operator.
         */
        LTE,

        /**
         * <p><b>一般情况下默认所有参数值都需要trim一下, 所以LIKE和NOT_LIKE会自动在两端添加通配符%
         * <p>A {@code LIKE} operator.</p>
         */
        LIKE,

        /**
         * <p><b>一般情况下默认所有参数值都需要trim一下, 所以LIKE和NOT_LIKE会自动在两端添加通配符%
         * <p>A {@code NOT LIKE} operator.</p>
         */
        NOT_LIKE,

        /**
         * 支持多个字段的like查询, 中间用&分隔开, 多个字段间的关系是and
         */
        MULTI_LIKE,

        /**
         * <p>左匹配
         * <p>A {@code LIKE} operator.</p>
         */
        PREFIX,

        /**
         * <p>左匹配
         * <p>A {@code NOT LIKE} operator.</p>
         */
        NOT_PREFIX,

        /**
         * <p>右匹配
         * <p>A {@code LIKE} operator.</p>
         */
        SUFFIX,

        /**
         * <p>右匹配
         * <p>A {@code NOT LIKE} operator.</p>
         */
        NOT_SUFFIX,

        /**
         * A {@code IN} operator.
         */
        IN,

        /**
         * A {@code NOT IN} operator.
         */
        NOT_IN,

        IN_SET,

        /**
         * A {@code EXISTS} operator.
         */
        EXISTS,

        /**
         * A {@code NOT EXISTS} operator.
         */
        NOT_EXISTS,

        /**
         * 数组中任意元素满足条件即可
         */
        ANY_ITEM,

        /**
         * 自定义逻辑, 取expression()的值, expression()为空时则默认取字段值
         */
        CUSTOM
    }
}
