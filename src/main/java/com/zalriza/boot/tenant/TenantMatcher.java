package com.zalriza.boot.tenant;

import com.zalriza.boot.bean.CurrentUser;

import javax.servlet.http.HttpServletRequest;

/**
 * 租户匹配器
 * <p>
 * 判断当前登录用户所属租户与访问接口携带租户信息是否匹配
 */
public interface TenantMatcher {

    /**
     * 当前登录用户是否可以访问当前租户接口
     *
     * @param tenantId       当前租户
     * @param currentUser    登录用户
     * @param currentRequest 当前请求
     * @return 是否可以访问
     */
    boolean match(Long tenantId, CurrentUser currentUser, HttpServletRequest currentRequest);
}
