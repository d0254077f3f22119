/*
 * Keeps the Spring context in a static field when Spring creates this component, so code outside
 * the container can look beans up by name or type.
 */
package com.zalriza.boot.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 静态获取 Spring 容器中的 bean
 */
@Component("springContextUtil")
public class SpringContextUtil implements ApplicationContextAware {

    /**
     * Shared by all callers and replaced by each newer context that registers this class; until
     * then it is null and every lookup throws NullPointerException.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static boolean containsBean(String name) {
        return applicationContext.containsBean(name);
    }
}
