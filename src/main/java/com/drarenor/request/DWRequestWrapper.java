/*
 * Common read-only view of an HTTP request: method, URI, headers, and the wrapped object.
 */
package com.drarenor.request;

import java.net.URI;
import java.util.Enumeration;

public interface DWRequestWrapper<T,H>  {
    String getMethod();

    T getOriginal();

    URI getURI();

    Enumeration<H> getHeader(String name);

    H[] getAllHeaders();

    String getFirstHeader(String name);
}
