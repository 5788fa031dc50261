package com.drarenor.robbin.tenant;

public interface TenantIdService {
    /**
     * Any exception is wrapped in a RuntimeException by DAPFeignRouteFlagService.
     */
    String getTenantId(String token) throws Exception;
}
