/*
 * Names the HTTP headers that carry the token and the tenant id, and the token prefix.
 */
package com.zalriza.boot.constant;

public interface HttpConstants {

    /**
     * Token请求头
     */
    String TOKEN_HEADER = "Authorization";

    /**
     * Token 参数前缀 可以用来定义固定前缀等，比如OAuth2中Bearer开头
     */
    String TOKEN_PREFIX = "";

    /**
     * 租户请求头
     */
    String TENANT_HEADER = "X-Tenant-Id";
}
