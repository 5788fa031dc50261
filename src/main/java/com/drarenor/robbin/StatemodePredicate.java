/*
 * Server filter that routes each tenant to an image's region using Apollo configuration.
 * loadRouteMap reads one namespace that maps each image to its active region and, for each image,
 * a namespace that maps region names to comma-separated tenant ids. Tenants listed under a
 * non-active region go into preMap. apply lets a server through when its region matches the
 * tenant's mapped region or, for unmapped tenants, the image's active region. Config changes
 * reload everything through onChange.
 */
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.netflix.ribbon.ServerIntrospector;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

public class StatemodePredicate extends AbstractServerPredicate implements ConfigChangeListener {
    SpringClientFactory clientFactory;

    /**
     * Maps tenant id to (image name to region). A tenant appears here only when it is listed under
     * a region other than the image's active one.
     */
    private Map<String, Map<String,String>> preMap = new ConcurrentHashMap<>();
    private String name;

    public StatemodePredicate(String name, SpringClientFactory clientFactory) {
        this.name = name;
        this.clientFactory = clientFactory;
        loadRouteMap();
    }

    public StatemodePredicate(IRule rule, String name) {
        super(rule);
        this.name=name;
        loadRouteMap();
    }

    public StatemodePredicate(IRule rule,  IClientConfig clientConfig, String name) {
        super(rule,clientConfig);
        this.name=name;
        loadRouteMap();
    }

    public StatemodePredicate(LoadBalancerStats lbStats, IClientConfig clientConfig, String name) {
        super(lbStats, clientConfig);
        this.name=name;
        loadRouteMap();
    }

    @Override
    public boolean apply(@Nullable PredicateKey predicateKey) {
        ServerIntrospector serverIntrospector = clientFactory.getInstance(name,ServerIntrospector.class);
        Map<String,String > metadata =serverIntrospector.getMetadata(predicateKey.getServer());
        // The tenant id comes from the load-balancer key that the Feign load balancers set as
        // server locator; a null or blank key maps to NULL_TENANTID.
        String tenantId = StringUtils.defaultIfBlank( null != predicateKey.getLoadBalancerKey()?predicateKey.getLoadBalancerKey().toString():"", DWLoadbalanceConstant.NULL_TENANTID);
        String instanceImage = metadata.get(DWInstanceUtils.SERVICE_IMAGE);
        String instanceRegion  =metadata.get(DWInstanceUtils.SERVICE_REGION);
        // Servers that lack either image or region metadata are never filtered out.
        if(StringUtils.isBlank(instanceImage) || StringUtils.isBlank(instanceRegion)) {
            return true;
        }

        String arNameSpace = new StringBuilder().append(name).append(DWInstanceUtils.APOLLO_FILE_NAME_SPLIT).append(DWInstanceUtils.ACTIVE_REGION_SUFIX).toString();
        Config arConfig = ConfigService.getConfig(arNameSpace);
        // Example: image img has active region r1 and tenant t2 is listed under r2. For t2 only r2
        // servers pass, while an unlisted tenant gets null and falls back to r1.
        String targetRegion = getTargetRegion(instanceImage,tenantId);
        if(StringUtils.isBlank(targetRegion)){
            // With no target region the server passes only if it sits in the image's active
            // region. An image with no active region rejects every server that has metadata.
            if(arConfig.getProperty(instanceImage,"").equals(instanceRegion)) return true;
        }
        else{
            if(instanceRegion.equals(targetRegion)) return true;
        }
        return false;
    }

    public void loadRouteMap(){
        //1.load AR config , and add listener.
        Map<String, Map<String,String>> newMap = new ConcurrentHashMap<>();
        Config arConfig = ConfigService.getConfig( new StringBuilder().append(name).append(DWInstanceUtils.APOLLO_FILE_NAME_SPLIT).append(DWInstanceUtils.ACTIVE_REGION_SUFIX).toString());
        arConfig.addChangeListener(this);
        Set<String> imageNames = arConfig.getPropertyNames();
        for(String imageName : imageNames){
            //load tr config; skip images without an active region
            String imagedTrName = new StringBuilder().append(name).append(DWInstanceUtils.APOLLO_FILE_NAME_SPLIT).append(imageName)
                    .append(DWInstanceUtils.APOLLO_FILE_NAME_SPLIT).append(DWInstanceUtils.TENANT_REGION_SUFIX).toString();
            Config imagedTrConfig =ConfigService.getConfig(imagedTrName);
            // Each per-image namespace gets this listener even when the image is skipped below, so
            // adding an active region later triggers a reload.
            imagedTrConfig.addChangeListener(this);
            String activeRegion = arConfig.getProperty(imageName,"");
            if( StringUtils.isBlank(activeRegion))
                continue;

            //2.2遍历非活动region
            List<String>  preRegions = imagedTrConfig.getPropertyNames().stream().filter( (regionName)-> !activeRegion.equals(regionName) ).collect(Collectors.toList());
            for(String preRegion: preRegions){
                String[] preTenantIds = imagedTrConfig.getArrayProperty(preRegion,",",new String[]{});
                for(String preTenantId :preTenantIds ){
                    if(StringUtils.isBlank(preTenantId)){
                        continue;
                    }
                    Map<String, String> imageMapPreRegion = newMap.get(preTenantId);
                    if(null == imageMapPreRegion ){
                        imageMapPreRegion = new ConcurrentHashMap<>();
                        newMap.put(preTenantId,imageMapPreRegion);
                    }
                    // If a tenant is listed under two non-active regions of one image, the region
                    // visited last overwrites the earlier one.
                    imageMapPreRegion.put(imageName,preRegion);
                }
            }
        }

        //3. 移除配置移除的租户id
        for (Map.Entry<String, Map<String,String>> stringMapEntry : preMap.entrySet()) {
            // preMap is changed in place rather than swapped, so apply and getTargetRegion keep
            // reading the same map object throughout a reload.
            if(!newMap.containsKey(stringMapEntry.getKey())){
                preMap.remove(stringMapEntry.getKey());
            }
        }
        //4.增加配置变更的租户id
        for (Map.Entry<String, Map<String,String>> stringMapEntry : newMap.entrySet()) {
            preMap.put(stringMapEntry.getKey(), stringMapEntry.getValue());
        }
    }


    /**
     *
     * @param imageName 服务镜像名称
     * @param tenantId 请求的租户id
     * @return 租户对该镜像的目标region，没有则为null
     */
    String getTargetRegion( String imageName,String tenantId) {
        // An unknown tenant or image yields null; the default empty map only avoids a null lookup.
        return preMap.getOrDefault(tenantId,new HashMap<>()).get(imageName);
    }



    @Override
    public void onChange(ConfigChangeEvent configChangeEvent) {
        //配置变化时重新加载路由表
        synchronized (preMap) {
            // Locking on preMap keeps two change events from running reloads at the same time;
            // apply reads without this lock.
            loadRouteMap();
        }
    }
}
