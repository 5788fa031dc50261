package com.drarenor.robbin.tenant;

import com.drarenor.properties.auth.DAPAuthenProperties;

import feign.Request;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Finds the tenant of a Feign request from route-key headers first, then from a token header
 * resolved by TenantIdService.
 */
public class DAPFeignRouteFlagService implements DAPRouteFlagService<feign.Request> {

    private final DAPAuthenProperties dapAuthenProperties;

    /**
     * Optional. Without it the token step is skipped and "" is returned.
     */
    @Autowired(required = false)
    TenantIdService tenantIdService;

    public DAPFeignRouteFlagService(DAPAuthenProperties dapAuthenProperties) {
        this.dapAuthenProperties = dapAuthenProperties;
    }

    public DAPFeignRouteFlagService(DAPAuthenProperties dapAuthenProperties, TenantIdService tenantIdService) {
        this.dapAuthenProperties = dapAuthenProperties;
        this.tenantIdService = tenantIdService;
    }

    @Override
    public String getTenantId(Request request) {
        Map<String, Collection<String>> headers = request.headers();

        String routeKey = getFromRouteKey(headers);
        // A blank route key falls through to the token lookup.
        if(StringUtils.isNotBlank(routeKey)){
            return routeKey;
        }

        return getFromToken(headers);
    }

    /**
     * Header names are tried in configured order. The first present header wins, and only its
     * first value is used, even when blank.
     */
    private String getFromRouteKey(Map<String, Collection<String>> headers) {
        List<String> routeKeyNamesList = dapAuthenProperties.getRouteKeyNamesList();
        for (String keyName : routeKeyNamesList) {
            Collection<String> headerValues = headers.get(keyName);
            if (!CollectionUtils.isEmpty(headerValues)) {
                Iterator<String> iterator = headerValues.iterator();
                return iterator.next();
            }
        }
        return "";
    }

    /**
     * Only the first token header present is resolved. Any exception is rethrown, so a bad token
     * fails the request instead of yielding "".
     */
    private String getFromToken(Map<String, Collection<String>> headers) {
        if (tenantIdService != null) {
            List<String> tokenNamesList = dapAuthenProperties.getTokenNamesList();
            for (String keyName : tokenNamesList) {
                Collection<String> headerValues = headers.get(keyName);
                if (!CollectionUtils.isEmpty(headerValues)) {
                    Iterator<String> iterator = headerValues.iterator();
                    String token = iterator.next();
                    try {
                        return tenantIdService.getTenantId(token);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return "";
    }

}
