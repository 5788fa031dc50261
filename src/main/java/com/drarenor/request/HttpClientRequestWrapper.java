/*
 * Adapts an Apache HttpClient request to the wrapper interface, with each call reading straight
 * from the wrapped request so later changes to it are visible.
 */
package com.drarenor.request;

import java.net.URI;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpClientRequestWrapper extends DWAbstractRequest<HttpRequestBase, Header> {
    public HttpClientRequestWrapper(HttpRequestBase request) {
        super(request);
    }

    @Override
    public String getMethod() {
        return getOriginal().getMethod();
    }


    @Override
    public URI getURI() {
        return getOriginal().getURI();
    }

    @Override
    public Enumeration<Header> getHeader(String name) {
        //array to iterator
        Header[] headers = getOriginal().getHeaders(name);

        // The enumeration below delegates to this iterator, so it can be read only once and
        // nextElement past the end throws NoSuchElementException.
        Iterator<Header> iter = Arrays.stream(headers).iterator();
        //iterator to Enumeration
        Enumeration<Header> headerEnumeration = new Enumeration<Header>() {
            @Override
            public boolean hasMoreElements() {
                return iter.hasNext();
            }

            @Override
            public Header nextElement() {
                return iter.next();
            }
        };
        return headerEnumeration;
    }

    @Override
    public Header[] getAllHeaders() {
        return getOriginal().getAllHeaders();
    }

    @Override
    public String getFirstHeader(String name) {
        Header header = getOriginal().getFirstHeader(name);
        // An absent header yields an empty string, so callers cannot tell it apart from a header
        // whose value is empty.
        return header == null ? "" : header.getValue();
    }


}
