/*
 * Lists system error codes with the messages used for error responses.
 */
package com.zalriza.boot.constant;

public enum ErrorEnum {

    // === 系统级别错误 ===
    SYSTEM_ERROR(-1, "系统异常"),

    /**
     * Authentication and request errors use the range 10001 to 10008; only the generic system
     * error is negative.
     */
    AUTHENTICATION_FAILED(10001, "认证失败"),

    UNAUTHENTICATED(10002, "未登录"),

    UNAUTHORIZED(10003, "权限不足"),

    METHOD_FORMAT_ERROR(10004, "请求方法格式错误"),

    ARGUMENT_BIND_ERROR(10005, "请求参数绑定错误"),

    TOKEN_EXPIRED(10006, "登录过期,请重新登录"),

    TENANT_REQUIRED(10007, "租户参数异常"),

    TENANT_UNMATCHED(10008, "租户未能匹配");

    private int errCode;

    private String errMsg;

    ErrorEnum(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
