/*
 * Runtime business exception that carries an error code and a client-facing message. Every
 * constructor except the (int, String) one uses SYSTEM_ERROR's code.
 */
package com.zalriza.boot.exception;

import com.zalriza.boot.constant.ErrorEnum;

import lombok.Getter;

/**
 * 业务异常, 带错误码与错误信息
 */
@Getter
public class BaseException extends RuntimeException {
    private final int errCode;
    private final String errMsg;

    public BaseException() {
        this(ErrorEnum.SYSTEM_ERROR.getErrCode(), ErrorEnum.SYSTEM_ERROR.getErrMsg());
    }

    public BaseException(String errMsg) {
        this(ErrorEnum.SYSTEM_ERROR.getErrCode(), errMsg);
    }

    public BaseException(int errCode, String errMsg) {
        super(errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public BaseException(Throwable cause) {
        // If cause.getMessage() is null, errMsg is null as well.
        super(cause.getMessage(), cause);
        this.errCode = ErrorEnum.SYSTEM_ERROR.getErrCode();
        this.errMsg = cause.getMessage();
    }

    public BaseException(String errMsg, String detail) {
        // detail goes only into the exception message, e.g. ("save failed", "disk full") gives the
        // message "save failed: disk full" and the errMsg "save failed".
        super(errMsg + ": " + detail);
        this.errCode = ErrorEnum.SYSTEM_ERROR.getErrCode();
        this.errMsg = errMsg;
    }
}
