package com.zalriza.boot.tenant;

import com.zalriza.boot.constant.ErrorEnum;
import com.zalriza.boot.util.NumberUtil;
import com.zalriza.boot.util.ServletUtil;
import com.zalriza.boot.util.ShiroUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 租户拦截器
 */
@Component
@ConditionalOnProperty(prefix = "stack.tenant", name = "enabled", havingValue = "true")
public class TenantInterceptor extends HandlerInterceptorAdapter {

    private static final Logger log = LoggerFactory.getLogger(TenantInterceptor.class);

    private final TenantMatcher tenantMatcher;

    /**
     * 排除的路径
     */
    @Value("#{'${stack.tenant.excludePathPatterns:}'.split(',')}")
    private List<String> excludePathPatterns;

    public TenantInterceptor(TenantMatcher tenantMatcher) {
        this.tenantMatcher = tenantMatcher;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // 租户验证
        Long tenantId = NumberUtil.parseLong(ServletUtil.getTenantId(request));
        if (tenantId == null) {
            ServletUtil.sendError(response, ErrorEnum.TENANT_REQUIRED);
            return false;
        }
        if (tenantId == TenantConstants.ALL && (CollectionUtils.isEmpty(excludePathPatterns) || !excludePathPatterns.contains("/**"))) {
            ServletUtil.sendError(response, ErrorEnum.TENANT_REQUIRED);
            return false;
        }

        // token过期处理
        if (request.getAttribute("tokenExpired") != null && ShiroUtil.getCurrentUser() == null) {
            ServletUtil.sendError(response, ErrorEnum.TOKEN_EXPIRED);
            return false;
        }

        // 判断租户是否匹配
        if (ShiroUtil.getCurrentUser() != null && !tenantMatcher.match(tenantId, ShiroUtil.getCurrentUser(), request)) {
            // Reached only for a logged-in user; anonymous requests skip the match.
            ServletUtil.sendError(response, ErrorEnum.TENANT_UNMATCHED);
            return false;
        }

        // 设置当前租户
        TenantContext.set(tenantId);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Spring calls this only for requests whose preHandle returned true, which are exactly
        // those that set a tenant, so the thread does not keep the tenant into its next request.
        TenantContext.clear();
    }

    public List<String> getExcludePathPatterns() {
        return excludePathPatterns;
    }

}
