package com.zalriza.boot.tenant;

/**
 * 租户常量
 */
public interface TenantConstants {

    /**
     * 所有租户
     */
    long ALL = -1L;

    /**
     * 系统租户
     */
    long SYSTEM = 0L;

}
