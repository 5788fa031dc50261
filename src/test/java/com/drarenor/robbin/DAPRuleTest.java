/*
 * Tests VersionPredicate, StatemodePredicate and DAPRule against fixed servers whose metadata sits
 * in a static map, read back through a SpringClientFactory stub instead of a Spring context. Each
 * test may override Apollo values. resetApollo removes those overrides and waits until the served
 * files' values are visible again, so the tests do not depend on each other's order.
 */
package com.drarenor.robbin;

import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.mockserver.ApolloTestingServer;
import com.drarenor.util.DWLoadbalanceConstant;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.loadbalancer.AbstractServerPredicate;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.PredicateKey;
import com.netflix.loadbalancer.Server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.netflix.ribbon.DefaultServerIntrospector;
import org.springframework.cloud.netflix.ribbon.ServerIntrospector;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Routing rules against Apollo's mock config server, which serves mockdata-demo-service_*.properties.
 */
class DAPRuleTest {

    private static final String CLIENT = "demo-service";
    /**
     * Declared before the servers because static fields initialize in textual order and server()
     * writes into this map.
     */
    private static final Map<Server, Map<String, String>> METADATA = new HashMap<>();
    private static final Server EAST_DEFAULT = server("east-default", "version", "default", "APPIMAGENAME", "demo-image", "STATEMODE", "east");
    private static final Server EAST_V2 = server("east-v2", "version", "v2", "APPIMAGENAME", "demo-image", "STATEMODE", "east");
    private static final Server WEST_V2 = server("west-v2", "version", "v2", "APPIMAGENAME", "demo-image", "STATEMODE", "west");
    /**
     * A server with empty metadata, which both predicates let through for any tenant.
     */
    private static final Server PLAIN = server("plain");

    /**
     * Returns a metadata introspector whatever type is asked for; predicates and rules built with
     * this factory get server metadata from METADATA, or null for an unknown server.
     */
    private static final SpringClientFactory FACTORY = new SpringClientFactory() {
        @Override
        public <C> C getInstance(String name, Class<C> type) {
            return type.cast(new DefaultServerIntrospector() {
                @Override
                public Map<String, String> getMetadata(Server server) {
                    return METADATA.get(server);
                }
            });
        }
    };

    private static ApolloTestingServer apollo;

    private static Server server(String host, String... metadata) {
        Server server = new Server(host, 80);
        Map<String, String> map = new HashMap<>();
        // Reads name and value pairs; an odd count would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < metadata.length; i += 2) {
            map.put(metadata[i], metadata[i + 1]);
        }
        METADATA.put(server, map);
        return server;
    }

    @BeforeAll
    static void startApollo() throws Exception {
        apollo = new ApolloTestingServer();
        apollo.start();
    }

    @AfterEach
    void resetApollo() throws InterruptedException {
        apollo.resetOverriddenProperties();
        // Apollo's client picks up changes asynchronously, so the test waits for both overridden
        // keys to show their file values again.
        await(() -> "tenantC".equals(ConfigService.getConfig(CLIENT + "_demo-image_tr").getProperty("west", null))
                && "tenantB,tenantC".equals(ConfigService.getConfig(CLIENT + "_tv").getProperty("v2", null)));
    }

    @AfterAll
    static void stopApollo() {
        apollo.close();
    }

    private static boolean passes(AbstractServerPredicate predicate, String tenant, Server server) {
        // The tenant travels as the load balancer key of the predicate key.
        return predicate.apply(new PredicateKey(tenant, server));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about ten seconds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "no change seen from Apollo");
    }

    @Test
    void versionPredicateMatchesTheTenantsVersion() throws Exception {
        VersionPredicate predicate = new VersionPredicate(CLIENT, FACTORY);
        // tenantB is listed under v2, so only v2 servers pass; tenants in no list, the empty
        // string and null pass only the default version.
        assertTrue(passes(predicate, "tenantB", EAST_V2));
        assertFalse(passes(predicate, "tenantB", EAST_DEFAULT));
        for (String unmapped : new String[]{"tenantA", "", null}) {
            assertTrue(passes(predicate, unmapped, EAST_DEFAULT));
            assertFalse(passes(predicate, unmapped, EAST_V2));
        }
        assertTrue(passes(predicate, "tenantB", PLAIN));

        // Replacing the v2 list moves tenantA to v2 and drops tenantB back to default once the
        // change arrives.
        apollo.addOrModifyProperty(CLIENT + "_tv", "v2", "tenantC,tenantA");
        await(() -> passes(predicate, "tenantA", EAST_V2));
        assertFalse(passes(predicate, "tenantA", EAST_DEFAULT));
        assertTrue(passes(predicate, "tenantB", EAST_DEFAULT), "a tenant removed from _tv goes back to default");
    }

    @Test
    void statemodePredicateSendsListedTenantsToTheirRegion() throws Exception {
        StatemodePredicate predicate = new StatemodePredicate(CLIENT, FACTORY);
        // tenantC is listed under west, so it passes only the west server, while unlisted tenants
        // pass the east one and not the west one.
        assertTrue(passes(predicate, "tenantC", WEST_V2));
        assertFalse(passes(predicate, "tenantC", EAST_V2));
        for (String unlisted : new String[]{"tenantA", ""}) {
            assertTrue(passes(predicate, unlisted, EAST_V2));
            assertFalse(passes(predicate, unlisted, WEST_V2));
        }
        assertTrue(passes(predicate, "tenantC", PLAIN));

        // Removing the west entry sends tenantC to the east server.
        apollo.deleteProperty(CLIENT + "_demo-image_tr", "west");
        await(() -> passes(predicate, "tenantC", EAST_V2));
        assertFalse(passes(predicate, "tenantC", WEST_V2));
    }

    private static BaseLoadBalancer loadBalancer(AbstractServerPredicate... custom) {
        // The client name, factory and custom predicates are set before initWithNiwsConfig hands
        // the config to the rule.
        DefaultClientConfigImpl config = new DefaultClientConfigImpl();
        config.loadDefaultValues();
        config.setClientName(CLIENT);
        config.set(DWLoadbalanceConstant.RIBBONCLIENTFACTORY, FACTORY);
        // With no arguments this stores an empty array.
        config.set(DWLoadbalanceConstant.CUSTOMECONFIGKEY, custom);
        DAPRule rule = new DAPRule();
        rule.initWithNiwsConfig(config);
        BaseLoadBalancer loadBalancer = new BaseLoadBalancer();
        loadBalancer.setRule(rule);
        loadBalancer.addServers(Arrays.asList(EAST_DEFAULT, EAST_V2, WEST_V2));
        return loadBalancer;
    }

    @Test
    void ruleChoosesAServerBothPredicatesPass() {
        BaseLoadBalancer loadBalancer = loadBalancer();
        // Each tenant lands on the one server that both built-in predicates pass; tenantD passes
        // on none, so chooseServer gives null.
        assertEquals(EAST_DEFAULT, loadBalancer.chooseServer("tenantA"));
        assertEquals(EAST_V2, loadBalancer.chooseServer("tenantB"));
        assertEquals(WEST_V2, loadBalancer.chooseServer("tenantC"));
        assertNull(loadBalancer.chooseServer("tenantD"));

        AbstractServerPredicate westOnly = new AbstractServerPredicate() {
            @Override
            public boolean apply(PredicateKey key) {
                return key.getServer() == WEST_V2;
            }
        };
        // tenantA would get east-default but gets west-v2 here, so configured custom predicates
        // decide in place of the built-in ones.
        assertEquals(WEST_V2, loadBalancer(westOnly).chooseServer("tenantA"));
    }
}
