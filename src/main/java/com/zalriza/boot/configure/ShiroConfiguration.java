package com.zalriza.boot.configure;

import com.zalriza.boot.shiro.JwtAuthorizingRealm;
import com.zalriza.boot.shiro.TokenChecker;

import org.apache.shiro.realm.Realm;
import org.apache.shiro.spring.web.config.DefaultShiroFilterChainDefinition;
import org.apache.shiro.spring.web.config.ShiroFilterChainDefinition;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Shiro: JWT 认证的 Realm, 应用定义的 TokenChecker 交给它
 */
@Configuration
public class ShiroConfiguration {

    @Bean
    public Realm jwtAuthorizingRealm(ObjectProvider<TokenChecker> tokenChecker) {
        return new JwtAuthorizingRealm(tokenChecker.getIfAvailable());
    }

    @Bean
    public ShiroFilterChainDefinition shiroFilterChainDefinition() {
        DefaultShiroFilterChainDefinition chainDefinition = new DefaultShiroFilterChainDefinition();
        chainDefinition.addPathDefinition("/**", "anon");
        return chainDefinition;
    }
}
