package com.drarenor.util;

import com.netflix.client.config.CommonClientConfigKey;
import com.netflix.client.config.IClientConfigKey;
import com.netflix.loadbalancer.AbstractServerPredicate;

import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

public class DWLoadbalanceConstant {

    public static final String DW_EAI_UNREGISTED_CACHE_INITAL = "dw.eai.unregisted.cache.inital";
    public static final int DW_EAI_UNREGISTED_CACHE_INITAL_DEFAULT = 300;
    public static final String DW_EAI_UNREGISTED_CACHE_MAX = "dw.eai.unregisted.cache.max";
    public static final int DW_EAI_UNREGISTED_CACHE_MAX_DEFAULT = 600;
    public static final String DW_EAI_UNREGISTED_CACHE_MILLIS = "dw.eai.unregisted.cache.millis";
    /**
     * 1800000 ms = 30 minutes.
     */
    public static final long DW_EAI_UNREGISTED_CACHE_MILLIS_DEFAULT = 1800000L;

    public static final String DW_EAI_REGISTED_CACHE_INITAL = "dw.eai.registed.cache.inital";
    public static final int DW_EAI_REGISTED_CACHE_INITAL_DEFAULT = 300;
    public static final String DW_EAI_REGISTED_CACHE_MAX = "dw.eai.registed.cache.max";
    public static final int DW_EAI_REGISTED_CACHE_MAX_DEFAULT = 600;
    public static final String DW_EAI_REGISTED_CACHE_MILLIS = "dw.eai.registed.cache.millis";
    /**
     * 43200000 ms = 12 hours.
     */
    public static final long DW_EAI_REGISTED_CACHE_MILLIS_DEFAULT = 43200000L;

    public static final String DW_MDC_PROD_NAME_CACHE_INITAL = "dw.mdc.prod.name.cache.inital";
    public static final int DW_MDC_PROD_NAME_CACHE_INITAL_DEFAULT = 600;
    public static final String DW_MDC_PROD_NAME_CACHE_MAX = "dw.mdc.prod.name.cache.max";
    public static final int DW_MDC_PROD_NAME_CACHE_MAX_DEFAULT = 1800;
    public static final String DW_MDC_PROD_NAME_CACHE_MILLIS = "dw.mdc.prod.name.cache.millis";
    /**
     * 1800000 ms = 30 minutes.
     */
    public static final long DW_MDC_PROD_NAME_CACHE_MILLIS_DEFAULT = 1800000L;

    public static final String DW_ROUTE_KEY_NAMES = "routeKeyNames";
    /**
     * Comma-separated header names. Both casings are listed so either spelling is found.
     */
    public static final String DW_ROUTE_KEY_NAMES_DEFAULT = "routerKey,Routerkey";

    public static final String DW_TOKEN_KEY_NAMES_DEFAULT = "token,digi-middleware-auth-user";

    public static final String DW_token_KEY_NAMES = "tokenNames";
    public static final String DW_token_KEY_NAMES_DEFAULT = "token,digi-middleware-auth-user";


    public static final String ACTIVE_REGION_SUFIX = "ar";

    public static final String TENANT_REGION_SUFIX = "tr";

    /**
     * The empty body makes an anonymous subclass, which CommonClientConfigKey needs because it is
     * abstract.
     */
    public static final IClientConfigKey<String> AppName = new CommonClientConfigKey<String>("AppName") {};

    /**
     * Placeholder tenant that VersionPredicate uses for a blank load balancer key. It is not
     * final, so reassigning it changes that lookup.
     */
    public static String NULL_TENANTID = "NULL@@TENANTID";

    /**
     * Client config key carrying an array of extra server predicates.
     */
    public static final IClientConfigKey<AbstractServerPredicate[]> CUSTOMECONFIGKEY = new CommonClientConfigKey<AbstractServerPredicate[]>("custome") {
    };
    /**
     * Client config key carrying the SpringClientFactory, which VersionPredicate needs to fetch a
     * ServerIntrospector.
     */
    public static final IClientConfigKey<SpringClientFactory> RIBBONCLIENTFACTORY = new CommonClientConfigKey<SpringClientFactory>("ribbonClientFactory") {
    };

}
