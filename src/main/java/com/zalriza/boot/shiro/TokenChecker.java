package com.zalriza.boot.shiro;

import com.zalriza.boot.bean.JwtUser;

/**
 * Extra check run after a token parses successfully. Returning false makes authentication fail.
 */
public interface TokenChecker {

    /**
     * true : 正常
     * false : 异常
     */
    boolean check(String token, JwtUser jwtUser);
}
