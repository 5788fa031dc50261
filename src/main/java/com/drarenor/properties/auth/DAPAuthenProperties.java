/*
 * Each field gets its property's value when Spring processes the bean, else the constant default;
 * the initializers give the same default to an instance made with new outside a container.
 */
package com.drarenor.properties.auth;

import com.drarenor.util.DWLoadbalanceConstant;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * Header names that carry the route key and the token, each a comma-separated property.
 */
public class DAPAuthenProperties {

    @Value("${" + DWLoadbalanceConstant.DW_ROUTE_KEY_NAMES + ":" + DWLoadbalanceConstant.DW_ROUTE_KEY_NAMES_DEFAULT + "}")
    private String routeKeyNames = DWLoadbalanceConstant.DW_ROUTE_KEY_NAMES_DEFAULT;

    @Value("${" + DWLoadbalanceConstant.DW_token_KEY_NAMES + ":" + DWLoadbalanceConstant.DW_token_KEY_NAMES_DEFAULT + "}")
    private String tokenNames = DWLoadbalanceConstant.DW_token_KEY_NAMES_DEFAULT;

    public List<String> getRouteKeyNamesList() {
        // Spring's tokenizer trims each name and drops empty ones, so "a, b,,c" yields [a, b, c];
        // each call returns a fresh fixed-size list.
        return Arrays.asList(StringUtils.tokenizeToStringArray(routeKeyNames, ","));
    }

    public List<String> getTokenNamesList() {
        return Arrays.asList(StringUtils.tokenizeToStringArray(tokenNames, ","));
    }
}
