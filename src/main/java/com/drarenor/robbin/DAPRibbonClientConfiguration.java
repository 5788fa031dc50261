/*
 * Ribbon client configuration that supplies a DAPRule as the load-balancing rule unless the
 * context already holds an IRule bean.
 */
package com.drarenor.robbin;

import com.drarenor.util.DWLoadbalanceConstant;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IRule;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class DAPRibbonClientConfiguration {
    public static String CLIENT_NAME_PROPERTY_NAME = "ribbon.client.name";

    @Bean
    @ConditionalOnMissingBean
    public IRule dapRule(Environment environment, IClientConfig config, SpringClientFactory factory) {
        DAPRule dapRule = new DAPRule();
        // DAPRule reads the factory from the config inside initWithNiwsConfig, so it must be
        // stored before that call.
        config.set(DWLoadbalanceConstant.RIBBONCLIENTFACTORY, factory);
        dapRule.initWithNiwsConfig(config);
        return dapRule;
    }
}
