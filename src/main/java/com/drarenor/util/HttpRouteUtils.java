package com.drarenor.util;

import org.apache.http.protocol.HttpContext;

public class HttpRouteUtils {

    public static final String DEFAULT_HTTPCLIENT_ROUTE_PLAN = "dwDefaultHttpLoadbalanceRoute";

    public static final String ATTEMPT_HTTPCLIENT_ROUTE_PLAN = "dwAttemptHttpLoadbalanceRoute";

    public static final String DEFAULT_HTTPCLIENT_REROUTE_ROUTE_PLAN = "dwDefaultReRoutePlanner";

    public static final String ATTEMPT_HTTPCLIENT_REROUTE_ROUTE_PLAN = "dwAttemptReRoutePlanner";

    /**
     * When this attribute is Boolean.TRUE on the HttpContext, needLoadbalance reports that the
     * request goes through load balancing.
     */
    public static final String HTTPCONTEXT_LOADBALANCE_FLAG_ATTRIBUTE_KEY = "dwhttp.isdecentralized";

    public static final String HTTPCONTEXT_LOADBALANCE_SERVICE_INSTANACE = "dwloadbalance.service.instance";

    public static final String HTTPCONTEXT_LOADBALANCE_SERVICE_NAME_ATTRIBUTE = "dwloadbalance.service.name";

    public static final String HTTPCONTEXT_LOADBALANCE_REQUEST_ATTRIBUTE = "dwloadbalance.request";

    public static final String DW_LOADBALANCE_DNS_NAME = "dwLoadbalanceDNS";

    public static final String DW_HTTPCLIENT_MODE_KEY = "dwhttpClient.loadbalance.mode";

    public static final String DW_HTTPCLIENT_MODE_VALUE_AUTO = "auto";

    public static final String HTTPCLIENT_MAIN_EXEC_WRAPPER_NAME = "dwMainExecWrapper";

    public static final String HTTPCLIENT_MAIN_EXEC_WRAPPER_DEFAULTFACTORY = "dwDefaultMainExecWrapperFactory";

    /**
     * Each code pairs with the message of the same prefix below. 14002 means no instance, 14003
     * means no instance serving the API, 14004 means no instance in the required statemode.
     */
    public static String INSTANCE_NOT_FOUND_ERROR_CODE = "14002";
    public static String API_INSTANCE_NOT_FOUND_ERROR_CODE = "14003";
    public static String STATEMODE_INSTANCE_NOT_FOUND_ERROR_CODE = "14004";
    public static String INSTANCE_NOT_FOUND_ERROR_MESSAGE = "no service instance named:";
    public static String API_INSTANCE_NOT_FOUND_ERROR_MESSAGE = "no suitable api in service named:";
    public static String STATEMODE_INSTANCE_NOT_FOUND_ERROR_MESSAGE = "no suitable statemode in service named:";


    public static String ORIGINAL_REQUEST_CONFIG = "original.request.config";

    public static String LOADBALANCE_REQUEST_CONFIG = "loadbalance.request.config";

    public static String REQUEST_SIZE_CHECK_KEY = "dap.request.size.check";

    public static boolean needLoadbalance(HttpContext context) {
        // A missing attribute, or the string "true", counts as false. Only a Boolean TRUE enables
        // load balancing, and no null is unboxed.
        return Boolean.TRUE.equals(context.getAttribute(HTTPCONTEXT_LOADBALANCE_FLAG_ATTRIBUTE_KEY));

    }

    public static String getServiceName(HttpContext context) {
        // Returns null when the attribute is absent. A non-String value throws ClassCastException.
        return (String) context.getAttribute(HTTPCONTEXT_LOADBALANCE_SERVICE_NAME_ATTRIBUTE);

    }

}
