package com.zalriza.boot.tenant;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.zalriza.boot.TokenTenantTestBase;
import com.zalriza.boot.bean.JwtUser;
import com.zalriza.boot.component.TokenComponent;
import com.zalriza.boot.constant.ErrorEnum;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TenantTest extends TokenTenantTestBase {

    @Autowired
    private TokenComponent tokenComponent;

    @Test
    void tenantHeaderChecked() throws Exception {
        for (String bad : new String[]{null, "abc", "-1"}) {
            me("/me", null, bad).andExpect(jsonPath("$.code").value(ErrorEnum.TENANT_REQUIRED.getErrCode()));
        }
        me("/me", null, "5").andExpect(content().string("anonymous@5"));
        JwtUser alice = new JwtUser(7L, 1, "alice");
        String token = tokenComponent.generateJwtToken(alice);
        me("/me", token, "8").andExpect(jsonPath("$.code").value(ErrorEnum.TENANT_UNMATCHED.getErrCode()));
        me("/me", token, "7").andExpect(content().string("7:alice@7"));
        // excluded paths need no tenant; the tenant of the last request was cleared after it
        me("/open/me", token, null).andExpect(content().string("7:alice@null"));
        me("/docs/me", null, null).andExpect(content().string("anonymous@null"));
        tokenComponent.kickUser(alice);
    }
}
