package com.zalriza.boot;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.zalriza.boot.bean.CurrentUser;
import com.zalriza.boot.constant.HttpConstants;
import com.zalriza.boot.shiro.TokenChecker;
import com.zalriza.boot.tenant.TenantContext;
import com.zalriza.boot.tenant.TenantMatcher;
import com.zalriza.boot.util.ShiroUtil;
import com.zalriza.boot.util.SpringContextUtil;

import org.junit.jupiter.api.BeforeEach;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * One Spring context for the token and tenant tests: stateful tokens with kick and renew, tenancy on, and the
 * beans an application hands in (a TenantMatcher: user N belongs to tenant N; a TokenChecker refusing "blocked").
 */
@SpringBootTest(classes = {StackTestApplication.class, TokenTenantTestBase.AppBeans.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "stack.token.stateful=true", "stack.token.kick=true", "stack.token.renew=true", "stack.token.prefix=TestToken_",
        "stack.tenant.enabled=true", "stack.tenant.excludePathPatterns=/open/**,/docs/**"})
@AutoConfigureMockMvc
public abstract class TokenTenantTestBase {

    @Autowired
    protected MockMvc mvc;

    /**
     * The realm finds TokenComponent through the static SpringContextUtil, which holds the context started last:
     * point it back at this one, which the test cache may reuse after other test classes started theirs.
     */
    @BeforeEach
    void useThisContext(@Autowired ApplicationContext context) {
        new SpringContextUtil().setApplicationContext(context);
    }

    /**
     * GET path, with the token and tenant headers when not null.
     */
    protected ResultActions me(String path, String token, String tenant) throws Exception {
        MockHttpServletRequestBuilder request = get(path);
        if (token != null) {
            request.header(HttpConstants.TOKEN_HEADER, token);
        }
        if (tenant != null) {
            request.header(HttpConstants.TENANT_HEADER, tenant);
        }
        return mvc.perform(request);
    }

    @TestConfiguration
    @Import(MeController.class)
    public static class AppBeans {
        @Bean
        TenantMatcher tenantMatcher() {
            return (tenantId, currentUser, request) -> tenantId.equals(currentUser.getId());
        }

        @Bean
        TokenChecker tokenChecker() {
            return (token, jwtUser) -> !"blocked".equals(jwtUser.getName());
        }
    }

    /**
     * Answers "id:name@tenant" of the request, or "anonymous@tenant".
     */
    @RestController
    public static class MeController {
        @GetMapping({"/me", "/open/me", "/docs/me"})
        public String me() {
            CurrentUser user = ShiroUtil.getCurrentUser();
            return (user == null ? "anonymous" : user.getId() + ":" + user.getName()) + "@" + TenantContext.get();
        }
    }
}
