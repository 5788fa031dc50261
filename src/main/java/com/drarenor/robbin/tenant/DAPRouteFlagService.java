package com.drarenor.robbin.tenant;

/**
 * 从请求来源中获取租户ID
 */
public interface DAPRouteFlagService<T> {

    /**
     * The Feign implementation returns "" rather than null when no tenant is found.
     */
    String getTenantId(T source);
}
