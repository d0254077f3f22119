/*
 * Turns tenant ignoring on for the running thread before any method annotated with TenantIgnore,
 * and off again after it. While it is on, the SQL plugin adds no tenant condition to that call.
 */
package com.zalriza.boot.tenant;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 忽略租户 注解处理
 */
@Aspect
@Component
@Order(Integer.MAX_VALUE)
public class TenantIgnoreAspect {

    private static final Logger log = LoggerFactory.getLogger(TenantIgnoreAspect.class);

    /**
     * 定义pointcut
     */
    @Pointcut("@annotation(com.zalriza.boot.tenant.TenantIgnore)")
    public void pointcut() {
    }

    /**
     * 拦截
     */
    @Before("pointcut()")
    public void doBefore(JoinPoint joinPoint) {
        TenantContext.startIgnore();
    }

    /**
     * 拦截
     */
    @After("pointcut()")
    public void doAfter(JoinPoint joinPoint) {
        // @After runs whether the method returns or throws, so the flag does not outlive a failing
        // call.
        TenantContext.endIgnore();
    }
}
