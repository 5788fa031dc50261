package com.drarenor.example;

/*
 * A plain stand-in for the sign-in service that an application puts behind TenantIdService:
 * it looks the token up in a fixed table and refuses any other token.
 */

import com.drarenor.robbin.tenant.TenantIdService;

import java.util.HashMap;
import java.util.Map;

/**
 * RoutingExample.Caller imports this. It maps tk-a, tk-b and tk-c to tenantA, tenantB and tenantC.
 */
public class TokenTableTenantIdService implements TenantIdService {

    private final Map<String, String> tenantsByToken = new HashMap<>();

    public TokenTableTenantIdService() {
        tenantsByToken.put("tk-a", "tenantA");
        tenantsByToken.put("tk-b", "tenantB");
        tenantsByToken.put("tk-c", "tenantC");
    }

    @Override
    public String getTenantId(String token) throws Exception {
        String tenantId = tenantsByToken.get(token);
        // An unknown token throws rather than giving null, so the Feign call fails.
        // RoutingExampleTest expects that for "nobody".
        if (tenantId == null) {
            throw new Exception("unknown token: " + token);
        }
        return tenantId;
    }
}
