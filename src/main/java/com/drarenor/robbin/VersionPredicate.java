package com.drarenor.robbin;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigChangeListener;
import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;
import com.drarenor.util.DWInstanceUtils;
import com.drarenor.util.DWLoadbalanceConstant;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractServerPredicate;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.PredicateKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.netflix.ribbon.ServerIntrospector;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

/**
 * Ribbon predicate that keeps a server only when its "version" metadata matches the version mapped
 * to the request's tenant. It also listens on the Apollo namespace so the tenant map follows
 * config edits.
 */
public class VersionPredicate extends AbstractServerPredicate implements ConfigChangeListener {

    private static final String TENANT_VERSION_SUFFIX = "tv";
    private String name;
    public Map<String, String> tenantVersionMap = new ConcurrentHashMap<>();
    SpringClientFactory clientFactory;

    public VersionPredicate(String name, SpringClientFactory clientFactory) {
        this.name = name;
        this.clientFactory = clientFactory;
        loadRouteMap();
    }

    public VersionPredicate(IRule rule, String name) {
        super(rule);
        this.name = name;
        loadRouteMap();
    }

    public VersionPredicate(IRule rule, IClientConfig clientConfig, String name) {
        super(rule, clientConfig);
        this.name = name;
        loadRouteMap();
    }

    public VersionPredicate(LoadBalancerStats lbStats, IClientConfig clientConfig, String name) {
        super(lbStats, clientConfig);
        this.name = name;
        loadRouteMap();
    }

    @Override
    public boolean apply(@Nullable PredicateKey predicateKey) {
        ServerIntrospector serverIntrospector = clientFactory.getInstance(name, ServerIntrospector.class);

        Map<String, String> metadata = serverIntrospector.getMetadata(predicateKey.getServer());

        // A null or blank load balancer key becomes NULL_TENANTID. That key gets its own mapping
        // if configured, otherwise "default".
        String tenantId = StringUtils.defaultIfBlank(null != predicateKey.getLoadBalancerKey() ? predicateKey.getLoadBalancerKey().toString() : "", DWLoadbalanceConstant.NULL_TENANTID);
        String serviceVersion = getServiceVersion(tenantId);
        String instanceVersion = metadata.get(DWInstanceUtils.INSTANCE_VERSION);

        // An instance with no version metadata matches every tenant. A versioned instance needs an
        // exact, case-sensitive match.
        if (StringUtils.isBlank(instanceVersion) || serviceVersion.equals(instanceVersion)) {
            return true;
        } else {
            return false;
        }
    }

    public void loadRouteMap() {
        // The namespace is the client name plus "_tv", e.g. client "order" reads "order_tv".
        Config config = ConfigService.getConfig(name + DWInstanceUtils.APOLLO_FILE_NAME_SPLIT + TENANT_VERSION_SUFFIX);
        fillTenantVersion(config);
        config.addChangeListener(this);
    }

    @Override
    public void onChange(ConfigChangeEvent configChangeEvent) {
        // The whole namespace is re-read instead of applying the event's changes. The lock keeps
        // two reloads from interleaving their put and retainAll passes.
        synchronized (tenantVersionMap) {
            Config config = ConfigService.getConfig(name + DWInstanceUtils.APOLLO_FILE_NAME_SPLIT + TENANT_VERSION_SUFFIX);
            fillTenantVersion(config);
        }
    }

    /**
     * Each key is a version and its value a comma list of tenants, e.g. "v2=t1,t2" maps t1 and t2
     * to v2. Entries are not trimmed. A tenant listed under two versions keeps the one iterated
     * last.
     */
    public void fillTenantVersion(Config config) {
        Set<String> tenantIds = new HashSet<>();
        config.getPropertyNames().stream().forEach(version -> {
            String property = config.getProperty(version, null);
            if (Objects.nonNull(property)) {
                Arrays.stream(property.split(",")).forEach(tenantId -> {
                    tenantVersionMap.put(tenantId, version);
                    tenantIds.add(tenantId);
                });
            }
        });
        // drop the tenants that the configuration no longer lists
        tenantVersionMap.keySet().retainAll(tenantIds);
    }

    /**
     * An empty or unmapped tenant gets "default".
     */
    public String getServiceVersion(String tenantId) {
        if (!StringUtils.isEmpty(tenantId) && tenantVersionMap.containsKey(tenantId)) {
            return tenantVersionMap.get(tenantId);
        } else {
            return "default";
        }
    }
}
