/*
 * Before each method annotated with ParamValidate runs, every non-null argument is passed to
 * ValidatorComponent.validate.
 */
package com.zalriza.boot.aspect;

import com.zalriza.boot.component.ValidatorComponent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * ParamValidateAspect切面
 *
 */
@Aspect
@Component
@Order(value = Ordered.LOWEST_PRECEDENCE)
public class ParamValidateAspect {
    private static final Logger log = LoggerFactory.getLogger(ParamValidateAspect.class);

    @Autowired
    private ValidatorComponent validatorComponent;

    /**
     * 切入点，处理ParamValidate注解的方法
     */
    @Pointcut("@annotation(com.zalriza.boot.aspect.annotation.ParamValidate)")
    public void pointcut() {
    }

    /**
     * 方法体执行之前执行
     *
     * @param joinPoint
     */
    @Before("pointcut()")
    public void doBefore(JoinPoint joinPoint) {
        // 参数校验
        Object[] arguments = joinPoint.getArgs();
        // Null arguments are skipped. If validate throws, the exception leaves this before-advice
        // and the annotated method does not run. A method with no arguments passes through
        // untouched.
        for (Object argument : arguments) {
            if (argument != null) {
                validatorComponent.validate(argument);
            }
        }
    }
}
