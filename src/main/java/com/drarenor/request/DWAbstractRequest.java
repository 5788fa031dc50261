/*
 * Base request wrapper that stores the wrapped request once and returns it from getOriginal.
 */
package com.drarenor.request;

public abstract class DWAbstractRequest<T, H> implements DWRequestWrapper<T, H> {
    private final T request;

    public DWAbstractRequest(T request) {
        this.request = request;
    }

    @Override
    public T getOriginal() {
        return this.request;
    }
}
