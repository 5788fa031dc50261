/*
 * Wires tenant-aware Feign load balancing: the header-name properties feed the route-flag service,
 * the route-flag service goes to the caching load balancer factory, and a Ribbon client
 * specification carries DAPRibbonClientConfiguration. Running before
 * FeignRibbonClientAutoConfiguration puts these definitions in place before that configuration's
 * conditional beans are evaluated. Every bean here is ConditionalOnMissingBean, so an application
 * bean of the same type replaces it.
 */
package com.drarenor.robbin;

import com.drarenor.properties.auth.DAPAuthenProperties;
import com.drarenor.robbin.tenant.DAPFeignRouteFlagService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.loadbalancer.LoadBalancedRetryFactory;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.ribbon.FeignRibbonClientAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Joins the tenant routing into an application: Feign gets the DAP load balancers and every Ribbon client gets DAPRule.
 */
@Configuration
@AutoConfigureBefore(FeignRibbonClientAutoConfiguration.class)
public class DAPFeignRibbonAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public DAPAuthenProperties dapAuthenProperties() {
        // Created as a bean so that Spring injects its @Value fields from the environment.
        return new DAPAuthenProperties();
    }

    @Bean
    @ConditionalOnMissingBean
    public DAPFeignRouteFlagService dapFeignRouteFlagService(DAPAuthenProperties dapAuthenProperties) {
        return new DAPFeignRouteFlagService(dapAuthenProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    public DAPCachingSpringLoadBalancerFactory dapCachingSpringLoadBalancerFactory(SpringClientFactory factory,
            ObjectProvider<LoadBalancedRetryFactory> loadBalancedRetryFactory, DAPFeignRouteFlagService dapFeignRouteFlagService) {
        // Null when the context has no LoadBalancedRetryFactory bean; RoutingExampleTest shows the
        // retrying variant yields DAPRetryableFeignLoadBalancer and the plain one DapLoadBalancer.
        LoadBalancedRetryFactory retryFactory = loadBalancedRetryFactory.getIfAvailable();
        return retryFactory != null
                ? new DAPCachingSpringLoadBalancerFactory(factory, retryFactory, dapFeignRouteFlagService)
                : new DAPCachingSpringLoadBalancerFactory(factory, dapFeignRouteFlagService);
    }

    @Bean
    @ConditionalOnMissingBean
    public DAPRibbonClientSpecification dapRibbonClientSpecification() {
        return new DAPRibbonClientSpecification(new Class[]{DAPRibbonClientConfiguration.class});
    }
}
