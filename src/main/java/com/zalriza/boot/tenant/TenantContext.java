/*
 * Keeps a tenant ID and an ignore-tenant flag for each thread, so each request thread sees only
 * its own values. The interceptor sets and clears the tenant around a request, and the SQL plugin
 * reads both values.
 */
package com.zalriza.boot.tenant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 租户上下文管理
 */
public class TenantContext {

    private static final Logger log = LoggerFactory.getLogger(TenantContext.class);

    private static ThreadLocal<Long> currentTenant = new ThreadLocal<>();

    private static ThreadLocal<Boolean> ignoreTenant = new ThreadLocal<>();

    /**
     * 设置当前租户ID
     */
    public static void set(Long tenantId) {
        log.debug("Set current tenant " + tenantId);
        currentTenant.set(tenantId);
    }

    /**
     * 使用租户ID
     * <p>
     * 如果没传ID，则使用 -1
     */
    public static void use(Long tenantId) {
        // A null ID becomes ALL (-1), so use(null) widens to all tenants, while set(null) leaves
        // no tenant at all.
        tenantId = tenantId != null ? tenantId : TenantConstants.ALL;
        log.debug("Use tenant " + tenantId);
        currentTenant.set(tenantId);
    }

    /**
     * 操作所有租户的数据，当前租户设为 -1
     */
    public static void all() {
        log.debug("All tenant");
        currentTenant.set(TenantConstants.ALL);
    }

    /**
     * 获取当前租户ID
     */
    public static Long get() {
        return currentTenant.get();
    }

    /**
     * 清除租户
     */
    public static void clear() {
        Long tenantId = currentTenant.get();
        log.debug("Clear current tenant " + tenantId);
        // The slot is reset to null, so get() returns null until the next set.
        currentTenant.set(null);
    }

    /**
     * 开启忽略租户策略
     */
    public static void startIgnore() {
        log.debug("Start ignore tenant");
        ignoreTenant.set(true);
    }

    /**
     * 是否忽略租户
     */
    public static boolean isIgnore() {
        Boolean ignore = ignoreTenant.get();
        // An unset flag reads as false, so ignoring is off unless startIgnore ran on this thread.
        return ignore != null ? ignore : false;
    }

    /**
     * 关闭忽略租户策略
     */
    public static void endIgnore() {
        log.debug("End ignore tenant");
        // The flag is not counted, so one endIgnore ends ignoring for the whole thread even after
        // several startIgnore calls.
        ignoreTenant.set(null);
    }

}
