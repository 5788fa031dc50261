/*
 * Starts the example once for all tests and asserts which instance answers each header set.
 * assertRoutes repeats a call three times, and awaitRoutes first polls until the expected instance
 * answers, since Apollo changes reach the caller asynchronously. The last test also builds a load
 * balancer factory by hand to check both of its variants.
 */
package com.drarenor.example;

import com.drarenor.robbin.DAPCachingSpringLoadBalancerFactory;
import com.drarenor.robbin.DAPRetryableFeignLoadBalancer;
import com.drarenor.robbin.DapLoadBalancer;
import com.drarenor.robbin.tenant.DAPFeignRouteFlagService;

import feign.Client;
import feign.Request;
import feign.Util;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example's whole stack: Eureka, Apollo's mock config server, three demo-service instances and the caller.
 */
class RoutingExampleTest {

    /**
     * Shared by every test, so a test that changes Apollo must restore it.
     */
    private static RoutingExample example;

    @BeforeAll
    static void start() throws Exception {
        example = new RoutingExample();
        example.start();
    }

    @AfterAll
    static void stop() {
        example.close();
    }

    /** Each case is called three times: a wrong filter would show as round robin over several instances. */
    private static void assertRoutes(String instance, String headers) {
        for (int i = 0; i < 3; i++) {
            assertEquals(instance, example.whoami(RoutingExample.headers(headers)), headers);
        }
    }

    private static void awaitRoutes(String instance, String headers) throws InterruptedException {
        // Up to 100 polls 100 ms apart, about ten seconds; the final assertRoutes fails if the
        // change never arrives.
        for (int i = 0; i < 100 && !instance.equals(example.whoami(RoutingExample.headers(headers))); i++) {
            Thread.sleep(100);
        }
        assertRoutes(instance, headers);
    }

    @Test
    void feignCallsAreRoutedByTenant() {
        assertRoutes("east-default", "routerKey=tenantA");
        // "-" sends no headers, which routes to the same instance as tenantA.
        assertRoutes("east-default", "-");
        assertRoutes("east-v2", "routerKey=tenantB");
        // tk-b resolves to tenantB through TokenTableTenantIdService, so a token alone routes like
        // its tenant's route key.
        assertRoutes("east-v2", "token=tk-b");
        assertRoutes("west-v2", "Routerkey=tenantC");
        // No instance takes tenantD, and an unknown token makes the tenant lookup fail, so both
        // calls throw.
        assertThrows(RuntimeException.class, () -> example.whoami(RoutingExample.headers("routerKey=tenantD")));
        assertThrows(RuntimeException.class, () -> example.whoami(RoutingExample.headers("token=nobody")));
    }

    @Test
    void apolloChangesMoveTheNextCall() throws InterruptedException {
        try {
            example.apollo.addOrModifyProperty("demo-service_tv", "v2", "tenantA,tenantB,tenantC");
            awaitRoutes("east-v2", "routerKey=tenantA");
            example.apollo.addOrModifyProperty("demo-service_demo-image_tr", "west", "tenantB,tenantC");
            awaitRoutes("west-v2", "routerKey=tenantB");
        } finally {
            // Restoring in finally keeps a failed assertion from leaving overrides behind for the
            // other tests; the await after it confirms that tenantB is back on east-v2.
            example.apollo.resetOverriddenProperties();
        }
        awaitRoutes("east-v2", "routerKey=tenantB");
    }

    @Test
    void bothLoadBalancerVariantsRoute() throws Exception {
        SpringClientFactory ribbon = example.caller.getBean(SpringClientFactory.class);
        CachingSpringLoadBalancerFactory given = example.caller.getBean(CachingSpringLoadBalancerFactory.class);
        // The factory bean in the caller's context builds the retrying variant, while one built
        // here without a retry factory builds DapLoadBalancer.
        assertTrue(given.create(RoutingExample.SERVICE) instanceof DAPRetryableFeignLoadBalancer);

        DAPCachingSpringLoadBalancerFactory plain = new DAPCachingSpringLoadBalancerFactory(ribbon,
                example.caller.getBean(DAPFeignRouteFlagService.class));
        assertTrue(plain.create(RoutingExample.SERVICE) instanceof DapLoadBalancer);
        // Client.Default with null SSL arguments sends plain HTTP, and the Feign client resolves
        // demo-service through the hand-built factory.
        Client client = new LoadBalancerFeignClient(new Client.Default(null, null), plain, ribbon);
        Request request = Request.create(Request.HttpMethod.GET, "http://demo-service/whoami",
                Collections.singletonMap("token", Collections.singletonList("tk-c")), null, StandardCharsets.UTF_8, null);
        // tk-c resolves to tenantC, which only west-v2 takes; two calls rule out a lucky pick.
        for (int i = 0; i < 2; i++) {
            assertEquals("west-v2", Util.toString(client.execute(request, new Request.Options()).body().asReader(StandardCharsets.UTF_8)));
        }
    }
}
