/*
 * Builds and caches one Feign load balancer per client name, passing the route-flag service to
 * each so that requests can be routed by tenant. The retry factory given to the three-argument
 * constructor decides the variant: with it, create builds a retrying balancer; without it, a plain
 * one. Client config, load balancer and server introspector all come from the per-client context
 * of the SpringClientFactory.
 */
package com.drarenor.robbin;

import com.drarenor.robbin.tenant.DAPRouteFlagService;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;

import java.util.Map;

import org.springframework.cloud.client.loadbalancer.LoadBalancedRetryFactory;
import org.springframework.cloud.netflix.ribbon.ServerIntrospector;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.CachingSpringLoadBalancerFactory;
import org.springframework.cloud.openfeign.ribbon.FeignLoadBalancer;
import org.springframework.util.ConcurrentReferenceHashMap;

public class DAPCachingSpringLoadBalancerFactory extends CachingSpringLoadBalancerFactory {

    private final DAPRouteFlagService dapRouteFlagService;

    private final SpringClientFactory factory;

    private LoadBalancedRetryFactory loadBalancedRetryFactory = null;

    /**
     * This class keeps its own cache, separate from the parent's. Spring's
     * ConcurrentReferenceHashMap holds soft references by default, so entries can be reclaimed
     * under memory pressure and then rebuilt by create.
     */
    private volatile Map<String, FeignLoadBalancer> cache = new ConcurrentReferenceHashMap<>();

    public DAPCachingSpringLoadBalancerFactory(SpringClientFactory factory, DAPRouteFlagService dapRouteFlagService) {
        super(factory);
        this.factory = factory;
        this.dapRouteFlagService = dapRouteFlagService;
    }

    public DAPCachingSpringLoadBalancerFactory(SpringClientFactory factory,
                                              LoadBalancedRetryFactory loadBalancedRetryPolicyFactory, DAPRouteFlagService dapRouteFlagService) {
        super(factory, loadBalancedRetryPolicyFactory);
        this.factory = factory;
        this.loadBalancedRetryFactory = loadBalancedRetryPolicyFactory;
        this.dapRouteFlagService = dapRouteFlagService;
    }

    public FeignLoadBalancer create(String clientName) {
        // No lock covers the check and the put, so concurrent first calls for one name may each
        // build a balancer; the map keeps whichever is put last.
        FeignLoadBalancer client = this.cache.get(clientName);
        if (client != null) {
            return client;
        }
        IClientConfig config = this.factory.getClientConfig(clientName);
        ILoadBalancer lb = this.factory.getLoadBalancer(clientName);
        ServerIntrospector serverIntrospector = this.factory.getInstance(clientName, ServerIntrospector.class);
        client = (this.loadBalancedRetryFactory != null)
                ?new DAPRetryableFeignLoadBalancer(lb, config, serverIntrospector,
                this.loadBalancedRetryFactory,dapRouteFlagService)
                : new DapLoadBalancer(lb, config, serverIntrospector,dapRouteFlagService);
        this.cache.put(clientName, client);
        return client;
    }
}
