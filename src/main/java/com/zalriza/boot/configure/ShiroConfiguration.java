/*
 * Sets Shiro up for stateless token login. A realm is built with the application's TokenChecker,
 * every path is sent through jwtFilter, session storage is turned off so each request
 * authenticates again from its header, and the filter is kept out of the servlet container's own
 * chain.
 */
package com.zalriza.boot.configure;

import com.zalriza.boot.shiro.JwtAuthorizingRealm;
import com.zalriza.boot.shiro.JwtFilter;
import com.zalriza.boot.shiro.TokenChecker;

import org.apache.shiro.mgt.SessionStorageEvaluator;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.spring.web.config.DefaultShiroFilterChainDefinition;
import org.apache.shiro.spring.web.config.ShiroFilterChainDefinition;
import org.apache.shiro.web.mgt.DefaultWebSessionStorageEvaluator;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Shiro: JWT 认证的 Realm, 应用定义的 TokenChecker 交给它; 所有路径先经 jwtFilter 以请求头的 token 登录
 */
@Configuration
public class ShiroConfiguration {

    @Bean
    public Realm jwtAuthorizingRealm(ObjectProvider<TokenChecker> tokenChecker) {
        // getIfAvailable returns null when no TokenChecker bean is defined, so the realm is then
        // constructed with null.
        return new JwtAuthorizingRealm(tokenChecker.getIfAvailable());
    }

    @Bean
    public ShiroFilterChainDefinition shiroFilterChainDefinition() {
        DefaultShiroFilterChainDefinition chainDefinition = new DefaultShiroFilterChainDefinition();
        // The filter name must match the bean name of jwtFilter() below, because that is how the
        // chain definition finds the filter instance.
        chainDefinition.addPathDefinition("/**", "jwtFilter");
        return chainDefinition;
    }

    /**
     * 登录状态不存入会话: 每个请求只凭它的 token, 被踢下线或删除的 token 不能靠会话继续登录
     */
    @Bean
    public SessionStorageEvaluator sessionStorageEvaluator() {
        DefaultWebSessionStorageEvaluator sessionStorageEvaluator = new DefaultWebSessionStorageEvaluator();
        sessionStorageEvaluator.setSessionStorageEnabled(false);
        return sessionStorageEvaluator;
    }

    @Bean
    public JwtFilter jwtFilter() {
        return new JwtFilter();
    }

    /**
     * jwtFilter 只在 Shiro 的过滤链里运行, 不另注册为 Servlet 过滤器
     */
    @Bean
    public FilterRegistrationBean<JwtFilter> jwtFilterRegistration(JwtFilter jwtFilter) {
        FilterRegistrationBean<JwtFilter> registration = new FilterRegistrationBean<>(jwtFilter);
        // Spring Boot registers every Filter bean for all requests by default; disabling the
        // registration stops JwtFilter from also running outside Shiro, where no Shiro subject is
        // bound.
        registration.setEnabled(false);
        return registration;
    }
}
