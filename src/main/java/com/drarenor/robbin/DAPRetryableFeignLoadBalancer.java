/*
 * Retrying Feign load balancer that picks a server by tenant. For each call it pulls the Feign
 * request out of the Ribbon request, asks the route-flag service for a tenant id, and hands that
 * id to Ribbon as the load-balancer key. The rule and predicates behind the load balancer then see
 * that key when they filter servers. The chosen server's address replaces the host in the request
 * URI before the inherited execute runs it.
 */
package com.drarenor.robbin;

import com.drarenor.robbin.tenant.DAPRouteFlagService;
import com.netflix.client.ClientException;
import com.netflix.client.RequestSpecificRetryHandler;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.reactive.LoadBalancerCommand;
import com.netflix.loadbalancer.reactive.ServerOperation;

import feign.Request;

import java.lang.reflect.Field;
import java.net.URI;

import org.springframework.cloud.client.loadbalancer.LoadBalancedRetryFactory;
import org.springframework.cloud.netflix.ribbon.ServerIntrospector;
import org.springframework.cloud.openfeign.ribbon.FeignLoadBalancer;
import org.springframework.cloud.openfeign.ribbon.RetryableFeignLoadBalancer;

import rx.Observable;

public class DAPRetryableFeignLoadBalancer extends RetryableFeignLoadBalancer {

    private final DAPRouteFlagService dapRouteFlagService;

    public DAPRetryableFeignLoadBalancer(ILoadBalancer lb, IClientConfig clientConfig,
                                         ServerIntrospector serverIntrospector,
                                         LoadBalancedRetryFactory loadBalancedRetryFactory,
                                         DAPRouteFlagService dapRouteFlagService) {
        super(lb, clientConfig, serverIntrospector,loadBalancedRetryFactory);
        this.dapRouteFlagService = dapRouteFlagService;
    }

    private Request getOriginalRequest(FeignLoadBalancer.RibbonRequest request){
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so a
            // subclass of RibbonRequest makes this throw, wrapped in a RuntimeException.
            Field requestField = request.getClass().getDeclaredField("request");
            requestField.setAccessible(true);
            return (Request) requestField.get(request);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public FeignLoadBalancer.RibbonResponse executeWithLoadBalancer(final FeignLoadBalancer.RibbonRequest request,
                                                     final IClientConfig config) throws ClientException {
        RequestSpecificRetryHandler handler = getRequestSpecificRetryHandler(request,
                config);
        LoadBalancerCommand.Builder<FeignLoadBalancer.RibbonResponse> builder = LoadBalancerCommand.<FeignLoadBalancer.RibbonResponse>builder()
                .withLoadBalancerContext(this)
                .withRetryHandler(handler)
                .withLoadBalancerURI(request.getUri());



        // Customization runs before withServerLocator, so the tenant id set next replaces any
        // server locator the customization set.
        customizeLoadBalancerCommandBuilder(request, config, builder);
        Request originalRequest = getOriginalRequest(request);

        String tenantId = getTenantId(originalRequest);
        // Ribbon passes this value to ILoadBalancer.chooseServer as the key, which reaches
        // predicates as PredicateKey.getLoadBalancerKey.
        builder.withServerLocator(tenantId);

        LoadBalancerCommand<FeignLoadBalancer.RibbonResponse> command = builder.build();
        try {
            return command.submit(
                    new ServerOperation<FeignLoadBalancer.RibbonResponse>() {
                        @Override
                        public Observable<FeignLoadBalancer.RibbonResponse> call(Server server) {
                            URI finalUri = reconstructURIWithServer(server, request.getUri());
                            FeignLoadBalancer.RibbonRequest requestForServer = (FeignLoadBalancer.RibbonRequest) request.replaceUri(finalUri);
                            try {
                                return Observable.just(execute(requestForServer, config));
                            }
                            catch (Exception e) {
                                // Returning an error instead of throwing lets the command's retry
                                // handler decide whether to try again on this server or another
                                // one.
                                return Observable.error(e);
                            }
                        }
                    })
                    .toBlocking()
                    .single();
        } catch (Exception e) {
            // The blocking call wraps checked failures, so the cause is unwrapped: a
            // ClientException cause is rethrown as is, and anything else becomes a new
            // ClientException around the outer exception.
            Throwable t = e.getCause();
            if (t instanceof ClientException) {
                throw (ClientException) t;
            } else {
                throw new ClientException(e);
            }
        }

    }

    private String getTenantId(Request request) {
        return dapRouteFlagService.getTenantId(request);
    }
}
