/*
 * Checks two helpers: pulling versioned path values out of instance metadata, and deciding from an
 * Apache HttpContext attribute whether a request needs load balancing.
 */
package com.drarenor.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {

    @Test
    void filterVersionedPathKeepsOnlyNumberedPathKeys() {
        Map<String, String> metadata = new HashMap<>();
        // Only keys of the form dw-version-info.<number>.path count; a non-numeric index, a .name
        // suffix and unrelated keys are dropped, and the result is sorted before comparing because
        // the map is a HashMap.
        metadata.put("dw-version-info.0.path", "/v1");
        metadata.put("dw-version-info.12.path", "/v2");
        metadata.put("dw-version-info.x.path", "/bad");
        metadata.put("dw-version-info.1.name", "name");
        metadata.put("version", "v2");
        assertEquals(Arrays.asList("/v1", "/v2"), DWInstanceUtils.filterVersionedPath(metadata).stream().sorted()
                .collect(Collectors.toList()));
    }

    @Test
    void needLoadbalanceOnlyWhenTheFlagIsTrue() {
        HttpContext context = new BasicHttpContext();
        assertFalse(HttpRouteUtils.needLoadbalance(context));
        // Only Boolean.TRUE enables it; an absent attribute and the string "true" both give false.
        context.setAttribute(HttpRouteUtils.HTTPCONTEXT_LOADBALANCE_FLAG_ATTRIBUTE_KEY, "true");
        assertFalse(HttpRouteUtils.needLoadbalance(context));
        context.setAttribute(HttpRouteUtils.HTTPCONTEXT_LOADBALANCE_FLAG_ATTRIBUTE_KEY, Boolean.TRUE);
        assertTrue(HttpRouteUtils.needLoadbalance(context));
    }
}
