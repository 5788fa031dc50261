/*
 * Checks how DAPFeignRouteFlagService picks a tenant from a Feign request's headers: a route-key
 * header is used as is, a token header goes through the TenantIdService, and no matching header
 * gives an empty string. The last test binds DAPAuthenProperties in a small Spring context to show
 * that the header names come from properties.
 */
package com.drarenor.robbin.tenant;

import com.drarenor.properties.auth.DAPAuthenProperties;

import feign.Request;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DAPFeignRouteFlagServiceTest {

    /**
     * Knows only tk-b; any other token throws IllegalArgumentException.
     */
    private static final TenantIdService TOKENS = token -> {
        if ("tk-b".equals(token)) {
            return "tenantB";
        }
        throw new IllegalArgumentException("unknown token " + token);
    };

    private static Request request(String... namesAndValues) {
        Map<String, Collection<String>> headers = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.put(namesAndValues[i], Collections.singletonList(namesAndValues[i + 1]));
        }
        return Request.create(Request.HttpMethod.GET, "http://demo-service/whoami", headers, null, StandardCharsets.UTF_8, null);
    }

    @Test
    void routeKeyWinsOverTokenWhichGoesThroughTheTenantIdService() {
        DAPFeignRouteFlagService service = new DAPFeignRouteFlagService(new DAPAuthenProperties(), TOKENS);
        // With both headers present the route key decides, even though the token would resolve to
        // tenantB.
        assertEquals("tenantA", service.getTenantId(request("routerKey", "tenantA", "token", "tk-b")));
        // The capitalised Routerkey spelling and the digi-middleware-auth-user header are also
        // accepted under the default names.
        assertEquals("tenantC", service.getTenantId(request("Routerkey", "tenantC")));
        assertEquals("tenantB", service.getTenantId(request("digi-middleware-auth-user", "tk-b")));
        assertEquals("", service.getTenantId(request()));
        assertThrows(RuntimeException.class, () -> service.getTenantId(request("token", "nobody")));
    }

    @Test
    void withoutTenantIdServiceATokenGivesNoTenant() {
        // Built without a TenantIdService, a token header alone yields the empty tenant.
        assertEquals("", new DAPFeignRouteFlagService(new DAPAuthenProperties()).getTenantId(request("token", "tk-b")));
    }

    @Test
    void headerNamesAreTheConfiguredOnes() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The properties go in before refresh so the @Value fields pick them up when the bean
            // is created.
            TestPropertyValues.of("routeKeyNames=X-Tenant", "tokenNames=X-Auth").applyTo(context);
            context.register(DAPAuthenProperties.class);
            context.refresh();
            DAPFeignRouteFlagService service = new DAPFeignRouteFlagService(context.getBean(DAPAuthenProperties.class), TOKENS);
            assertEquals("tenantA", service.getTenantId(request("X-Tenant", "tenantA")));
            assertEquals("tenantB", service.getTenantId(request("X-Auth", "tk-b")));
            // Once the names are replaced, routerKey and token no longer match, so no tenant is
            // found.
            assertEquals("", service.getTenantId(request("routerKey", "tenantA", "token", "tk-b")));
        }
    }
}
