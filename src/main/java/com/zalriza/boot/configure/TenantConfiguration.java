/*
 * Multi-tenant wiring, where the two parts do not depend on each other. The MVC interceptor is
 * added whenever a TenantInterceptor bean exists, whatever stack.tenant.enabled is set to. The
 * MyBatis plugin exists only when that property is "true".
 */
package com.zalriza.boot.configure;

import com.zalriza.boot.controller.GlobalErrorController;
import com.zalriza.boot.tenant.TenantInterceptor;
import com.zalriza.boot.tenant.TenantPlugin;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 多租户 (stack.tenant.enabled=true): TenantInterceptor 加入 Spring MVC, TenantPlugin 加入 MyBatis
 */
@Configuration
public class TenantConfiguration implements WebMvcConfigurer {

    /**
     * Holding an ObjectProvider rather than the bean lets this configuration load even when no
     * TenantInterceptor is defined.
     */
    private final ObjectProvider<TenantInterceptor> tenantInterceptor;

    public TenantConfiguration(ObjectProvider<TenantInterceptor> tenantInterceptor) {
        this.tenantInterceptor = tenantInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // 错误转发到 GlobalErrorController 时不带租户, 也不检查
        tenantInterceptor.ifAvailable(interceptor -> registry.addInterceptor(interceptor)
                .excludePathPatterns(interceptor.getExcludePathPatterns()).excludePathPatterns(GlobalErrorController.PATH));
    }

    /**
     * MyBatis 自动配置把 Interceptor bean 加入 SqlSessionFactory; PageHelper 之后才加入, 在外层拦截查询
     */
    @Bean
    @ConditionalOnProperty(prefix = "stack.tenant", name = "enabled", havingValue = "true")
    public TenantPlugin tenantPlugin() {
        return new TenantPlugin();
    }
}
