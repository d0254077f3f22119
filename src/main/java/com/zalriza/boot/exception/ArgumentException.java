/*
 * Signals a bad API argument, passing the message and optional error code straight to
 * BaseException.
 */
package com.zalriza.boot.exception;

/**
 * @Description : api参数错误异常
 */
public class ArgumentException extends BaseException {
    public ArgumentException() {
        super();
    }

    public ArgumentException(String errMsg) {
        super(errMsg);
    }

    public ArgumentException(int errCode, String errMsg) {
        super(errCode, errMsg);
    }
}
