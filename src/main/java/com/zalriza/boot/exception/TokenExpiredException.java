/*
 * Signals an expired token; each constructor only forwards its message and optional error code to
 * BaseException.
 */
package com.zalriza.boot.exception;

/**
 * @Description: token失效异常
 */
public class TokenExpiredException extends BaseException {
    public TokenExpiredException() {
        super();
    }

    public TokenExpiredException(String errMsg) {
        super(errMsg);
    }

    public TokenExpiredException(int errCode, String errMsg) {
        super(errCode, errMsg);
    }
}
