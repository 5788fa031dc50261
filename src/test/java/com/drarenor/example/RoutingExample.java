/*
 * Starts every context through run, which gives each a random port and records it so close can
 * stop them newest first, then Apollo. The registry's real port is published as a system property
 * before the backends and the caller start, so they can find it; start must therefore finish
 * before whoami is used. The three backends differ only in instance id and in the version and
 * STATEMODE metadata that the routing predicates read.
 */
package com.drarenor.example;

import com.ctrip.framework.apollo.mockserver.ApolloTestingServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Runs a Eureka server, Apollo's mock config server, three instances of demo-service and a caller that
 * gets the tenant routing by its auto-configuration alone, then sends one Feign call per argument.
 * An argument gives that call's headers as name=value pairs joined by '&amp;', or '-' for none.
 */
public class RoutingExample implements AutoCloseable {

    static final String SERVICE = "demo-service";

    final ApolloTestingServer apollo = new ApolloTestingServer();
    private final List<ConfigurableApplicationContext> contexts = new ArrayList<>();
    ConfigurableApplicationContext caller;

    public static void main(String[] args) throws Exception {
        try (RoutingExample example = new RoutingExample()) {
            example.start();
            for (String arg : args) {
                String answer;
                // Each argument's failure is caught on its own, so one refused call does not stop
                // the rest.
                try {
                    answer = example.whoami(headers(arg));
                } catch (RuntimeException e) {
                    // Walks to the innermost cause, whose message is printed instead of the outer
                    // wrapper's.
                    Throwable cause = e;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    answer = "failed: " + cause.getMessage();
                }
                System.out.println(arg + " -> " + answer);
            }
        }
    }

    static Map<String, String> headers(String arg) {
        Map<String, String> headers = new LinkedHashMap<>();
        // A pair without '=' is skipped, so "-" gives an empty map; text is cut at the first '=',
        // so "a=b=c" maps a to "b=c", and a repeated name keeps its last value.
        for (String pair : arg.split("&")) {
            if (pair.contains("=")) {
                headers.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        return headers;
    }

    String whoami(Map<String, String> headers) {
        return caller.getBean(DemoClient.class).whoami(headers);
    }

    void start() throws Exception {
        // These are set as system properties before any context starts, so every context built
        // later sees them; the 500 ms refresh lets the caller's Ribbon list pick up new instances
        // quickly.
        System.setProperty("spring.main.banner-mode", "off");
        System.setProperty("ribbon.ServerListRefreshInterval", "500");
        apollo.start();
        // The registry neither registers itself nor fetches, starts serving without the sync wait,
        // and skips the read-only response cache so new registrations show at once.
        ConfigurableApplicationContext registry = run(Registry.class, "registry", "--eureka.client.register-with-eureka=false",
                "--eureka.client.fetch-registry=false", "--eureka.server.wait-time-in-ms-when-sync-empty=0",
                "--eureka.server.use-read-only-response-cache=false");
        // local.server.port holds the port actually bound for server.port=0.
        System.setProperty("eureka.client.service-url.defaultZone",
                "http://localhost:" + registry.getEnvironment().getProperty("local.server.port") + "/eureka/");
        backend("east-default", "default", "east");
        backend("east-v2", "v2", "east");
        backend("west-v2", "v2", "west");
        caller = run(Caller.class, "caller", "--spring.main.web-application-type=none",
                "--eureka.client.register-with-eureka=false", "--eureka.client.registry-fetch-interval-seconds=1");
        SpringClientFactory ribbon = caller.getBean(SpringClientFactory.class);
        // Polls every 100 ms for up to 600 rounds, about 60 seconds, until Ribbon lists all three
        // backends; it returns without error if they never appear.
        for (int i = 0; i < 600 && ribbon.getLoadBalancer(SERVICE).getAllServers().size() < 3; i++) {
            Thread.sleep(100);
        }
    }

    private void backend(String name, String version, String region) {
        // All backends share the name SERVICE, so they register as one service; fetching is off
        // because a backend calls nothing.
        run(Backend.class, SERVICE, "--eureka.instance.instance-id=" + name, "--eureka.client.fetch-registry=false",
                "--eureka.instance.metadata-map[version]=" + version, "--eureka.instance.metadata-map[APPIMAGENAME]=demo-image",
                "--eureka.instance.metadata-map[STATEMODE]=" + region);
    }

    private ConfigurableApplicationContext run(Class<?> source, String name, String... args) {
        ConfigurableApplicationContext context = new SpringApplicationBuilder(source)
                .properties("server.port=0", "spring.application.name=" + name, "eureka.instance.hostname=localhost")
                .run(args);
        contexts.add(context);
        return context;
    }

    @Override
    public void close() {
        // Closes in reverse start order, so the caller and the backends stop before the registry
        // they talk to.
        for (int i = contexts.size() - 1; i >= 0; i--) {
            contexts.get(i).close();
        }
        apollo.close();
    }

    @FeignClient(SERVICE)
    interface DemoClient {
        @GetMapping("/whoami")
        String whoami(@RequestHeader Map<String, String> headers);
    }

    @EnableAutoConfiguration
    @EnableEurekaServer
    static class Registry {
    }

    @EnableAutoConfiguration
    @RestController
    static class Backend {
        /**
         * This is the instance id set in backend, so each answer names the instance that served
         * it.
         */
        @Value("${eureka.instance.instance-id}")
        private String name;

        @GetMapping("/whoami")
        String whoami() {
            return name;
        }
    }

    @EnableAutoConfiguration
    @EnableFeignClients(clients = DemoClient.class)
    @Import(TokenTableTenantIdService.class)
    static class Caller {
    }
}
