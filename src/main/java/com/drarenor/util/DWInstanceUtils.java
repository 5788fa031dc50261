package com.drarenor.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DWInstanceUtils {
    private static String NULL_TENANTID = "NULL@@TENANTID";
    public static final String INSTANCE_VERSION = "version";

    public static final String VERSION_INFO_PREFIX = "dw-version-info";

    public static final String API_INFO_PREFIX = "api-info";

    public static final String VERSION_PATH = "path";

    public static final String API_ID = "api-id";

    public static final String EAI_RETRY_INTERVAL = "eai.hostRetryInterval";

    public static final String EAI_RETRY_TIMES = "eai.hostRetryTimes";

    public static final String EAI_CONCURRENCE = "eai.hostConcurrence";

    public static final String EAI_RESTFUL_PATH = "eai.restfulPath";

    public static final String EAI_CALLBACK_PATH = "eai.callbackPath";

    public static final String SERVICE_REGION = "STATEMODE";
    public static final String SERVICE_IMAGE = "APPIMAGENAME";

    public static final String LOADBALANCE_VERSION = "loadbalance_version";

    public static final String LOADBALANCE_VERSION_UNKNOWN = "unknown";

    /**
     * A regex-escaped pipe for String.split. A bare "|" would split between every character.
     */
    public static final String API_V2_SPILT = "\\|";

    public static final String SERVER_CONTEXT_PATH = "server_context_path";

    public static final String RESTFUL_SERVICE_PREFIX = "/restful/service/";

    public static final String RESTFUL_STANDARD_PREFIX = "/restful/standard/";

    public static String CURRENT_VERSION = "";

    public static String LOADBALANCE_V2_START_VERSION = "5.2.0.1068";

    public static final String SUPPORT_API_COMPRESS_VALUE = "true";

    public static final String SUPPORT_API_COMPRESS_KEY = "supportApiCompress";

    public static final String ACTIVE_REGION_SUFIX = "ar";

    public static final String TENANT_REGION_SUFIX = "tr";

    public static final String APOLLO_FILE_NAME_SPLIT = "_";

    public static final int MAX_INSTANCE = 1024;

    /**
     * Returns values of keys like "dw-version-info.3.path". matches() needs the whole key to fit.
     * The unescaped dots accept any character, so "dw-version-info-3-path" also matches. The
     * result follows the map's iteration order.
     */
    public static List<String> filterVersionedPath(Map<String, String> metaData) {
        return metaData.entrySet().stream()
                .filter(entry -> entry.getKey().matches(VERSION_INFO_PREFIX + ".\\d{1,}." + VERSION_PATH))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

}
