/*
 * Predicate-based Ribbon rule whose filter is built once, in initWithNiwsConfig, from the client
 * config. PredicateBasedRule.choose then filters servers with getPredicate and picks among the
 * remaining servers round robin.
 */
package com.drarenor.robbin;

import com.drarenor.util.DWLoadbalanceConstant;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractServerPredicate;
import com.netflix.loadbalancer.CompositePredicate;
import com.netflix.loadbalancer.PredicateBasedRule;

import org.springframework.cloud.netflix.ribbon.ServerIntrospector;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

public class DAPRule  extends PredicateBasedRule{


    ServerIntrospector serverIntrospector;

    private String clientName;

    private AbstractServerPredicate dapPredicate;

    public AbstractServerPredicate getPredicate() {
        return dapPredicate;
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        clientName = clientConfig.getClientName();
        // A non-empty array under this key replaces the defaults entirely; in either branch a
        // server must pass every predicate in the composite to be chosen.
        AbstractServerPredicate[] customPredicates = clientConfig.get(DWLoadbalanceConstant.CUSTOMECONFIGKEY);
        // StatemodePredicate uses this factory to look up the client's ServerIntrospector on every
        // apply.
        SpringClientFactory springClientFactory = clientConfig.get(DWLoadbalanceConstant.RIBBONCLIENTFACTORY);
        if(null != customPredicates && customPredicates.length > 0){
            dapPredicate =  CompositePredicate.withPredicates(customPredicates).build();
        }else{
            // default filters: state mode first, then version
            StatemodePredicate statemodePredicate = new StatemodePredicate(clientName,springClientFactory);
            VersionPredicate versionPredicate = new VersionPredicate(clientName,springClientFactory);

            dapPredicate = CompositePredicate.withPredicates(statemodePredicate, versionPredicate).build();
        }
        super.initWithNiwsConfig(clientConfig);
    }
}
