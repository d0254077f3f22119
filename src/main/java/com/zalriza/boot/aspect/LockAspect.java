/*
 * Runs each method annotated with Lock inside a named lock held through LockComponent. The lock
 * name is built from the annotation's name followed by one value per key, taken from the current
 * user, the current tenant or a SpEL expression over the method arguments. The annotation's
 * waitTime chooses between a blocking lock, an immediate try, or a timed try. The method body
 * itself runs in a callback, so it executes only while LockComponent holds the lock.
 */
package com.zalriza.boot.aspect;

import com.zalriza.boot.aspect.annotation.Lock;
import com.zalriza.boot.component.LockComponent;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.tenant.TenantContext;
import com.zalriza.boot.util.ShiroUtil;
import com.zalriza.boot.util.SpelUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.expression.EvaluationContext;
import org.springframework.stereotype.Component;

/**
 * 锁切面
 *
 */
@Aspect
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class LockAspect {

    private static final Logger log = LoggerFactory.getLogger(LockAspect.class);

    @Autowired
    private LockComponent lockComponent;

    /**
     * 切入点，处理Lock注解的方法
     */
    @Pointcut("@annotation(com.zalriza.boot.aspect.annotation.Lock)")
    public void pointcut() {
    }

    @Around(value = "pointcut()")
    public Object doAround(ProceedingJoinPoint joinPoint) throws InterruptedException {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        Object[] arguments = joinPoint.getArgs();

        Lock annotation = AnnotationUtils.findAnnotation(method, Lock.class);

        // process declares no checked exceptions, so any throwable from proceed is logged and
        // rethrown unchecked. A BaseException is rethrown as it is, and anything else is wrapped
        // in a new BaseException.
        LockComponent.Callback<Object> callback = new LockComponent.Callback<Object>() {
            @Override
            public Object process(String lockName) {
                Object ret = null;
                try {
                    ret = joinPoint.proceed();
                } catch (Throwable throwable) {
                    log.error(throwable.getMessage(), throwable);
                    if (throwable instanceof BaseException) {
                        throw (BaseException) throwable;
                    }
                    throw new BaseException(throwable);
                }
                return ret;
            }
        };

        String[] keys = annotation.keys();
        List<String> lockKeys = new ArrayList<String>();
        // The annotation name always comes first, then the key values in declaration order. For
        // example, name "order" with keys ["#id"] and id=42 gives ["order", "42"].
        lockKeys.add(annotation.name());
        if (keys != null && keys.length > 0) {
            EvaluationContext evaluationContext = SpelUtil.getEvaluationContext(method, arguments);

            for (String key : keys) {
                String value = null;
                // Two reserved keys read the current user id and the tenant id from the context.
                // Every other key is evaluated as SpEL against the method's parameters.
                if (key.equals("$CurrentUser")) {
                    value = ShiroUtil.getCurrentUser().getId().toString();
                } else if (key.equals("$CurrentTenant")) {
                    value = TenantContext.get().toString();
                } else {
                    value = SpelUtil.parseSpel(evaluationContext, key, String.class, null);
                }

                // A blank key value stops the call here, before any lock is taken and before the
                // method runs.
                if (StringUtils.isBlank(value)) {
                    throw new RuntimeException("加锁参数异常");
                }

                lockKeys.add(value);
            }
        }

        String lockName = lockComponent.buildLockName(lockKeys);
        Object ret = null;
        // A waitTime of -1 takes the blocking lock and 0 makes a single try. Any other value tries
        // for that long in timeUnit. Both try forms pass along the annotation's failure setting.
        if (annotation.waitTime() == -1) {
            ret = lockComponent.lock(lockName, annotation.fair(), callback);
        } else if (annotation.waitTime() == 0) {
            ret = lockComponent.tryLock(lockName, annotation.fair(), annotation.failure(), callback);
        } else {
            ret = lockComponent.tryLock(lockName, annotation.fair(), annotation.waitTime(), annotation.timeUnit(), annotation.failure(), callback);
        }
        return ret;
    }
}
