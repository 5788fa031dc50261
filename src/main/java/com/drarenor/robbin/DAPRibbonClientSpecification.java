/*
 * Ribbon client specification that carries configuration classes. The no-argument and class-array
 * constructors use a name starting with "default.", which Spring Cloud applies to every client
 * context.
 */
package com.drarenor.robbin;

import org.springframework.cloud.netflix.ribbon.RibbonClientSpecification;

public class DAPRibbonClientSpecification extends RibbonClientSpecification {

    private static final String DEFAULT_NAME = "default.dap.ribbon.client.specification";

    public DAPRibbonClientSpecification() {
        setName(DEFAULT_NAME);
    }

    public DAPRibbonClientSpecification(String name, Class<?>[] configuration) {
        super(name, configuration);
    }

    public DAPRibbonClientSpecification(Class<?>[] configuration) {
        super(DEFAULT_NAME, configuration);
    }
}
