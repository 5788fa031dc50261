/*
 * Checks that HttpClientRequestWrapper reports an Apache HttpGet's method, URI and headers,
 * including a name added twice and one never added.
 */
package com.drarenor.request;

import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HttpClientRequestWrapperTest {

    @Test
    void exposesTheWrappedRequest() {
        HttpGet get = new HttpGet("http://demo-service/whoami");
        get.addHeader("routerKey", "tenantA");
        get.addHeader("routerKey", "tenantB");
        get.addHeader("token", "tk-c");
        HttpClientRequestWrapper wrapper = new HttpClientRequestWrapper(get);

        assertEquals("GET", wrapper.getMethod());
        assertEquals("http://demo-service/whoami", wrapper.getURI().toString());
        // Both routerKey values come back in the order they were added.
        assertEquals("tenantA,tenantB", Collections.list(wrapper.getHeader("routerKey")).stream()
                .map(Header::getValue).collect(Collectors.joining(",")));
        assertEquals(3, wrapper.getAllHeaders().length);
        // getFirstHeader returns the first value as a String, and an absent name gives an empty
        // string rather than null.
        assertEquals("tenantA", wrapper.getFirstHeader("routerKey"));
        assertEquals("", wrapper.getFirstHeader("Routerkey-absent"));
    }
}
