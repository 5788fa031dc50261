package com.drarenor.util;

/**
 * Tag bit flags where each VALUE equals 1 << OFFSET, e.g. POST_VALUE = 1 << 7 = 128. New flags
 * must keep that pairing.
 */
public class APITagUtils {

    public static final int BIT_NOT_EXIST = 0b0;
    public static final int RESTFUL_SERVICE_OFFSET = 0;
    public static final int RESTFUL_SERVICE_VALUE = 0b01;
    public static final int RESTFUL_STANDARD_OFFSET = 1;
    public static final int RESTFUL_STANDARD_VALUE = 0b010;
    public static final int EAI_OFFSET = 2;
    public static final int EAI_VALUE = 0b0100;
    public static final int EAI_CALLBACK_OFFSET = 3;
    public static final int EAI_CALLBACK_VALUE = 0b01000;
    public static final int COMMON_OFFSET = 4;
    public static final int COMMON_VALUE = 0b010000;
    public static final int GET_OFFSET = 5;
    public static final int GET_VALUE = 0b0100000;
    public static final int HEAD_OFFSET = 6;
    public static final int HEAD_VALUE = 0b01000000;
    public static final int POST_OFFSET = 7;
    public static final int POST_VALUE = 0b010000000;
    public static final int PUT_OFFSET = 8;
    public static final int PUT_VALUE = 0b0100000000;
    public static final int PATCH_OFFSET = 9;
    public static final int PATCH_VALUE = 0b01000000000;
    public static final int DELETE_OFFSET = 10;
    public static final int DELETE_VALUE = 0b010000000000;
    public static final int OPTIONS_OFFSET = 11;
    public static final int OPTIONS_VALUE = 0b0100000000000;
    public static final int TRACE_OFFSET = 12;
    public static final int TRACE_VALUE = 0b01000000000000;
    public static final int VERSION_OFFSET = 13;
    public static final int VERSION_VALUE = 0b010000000000000;
    /**
     * Bits 5 to 12, GET through TRACE, = 0x1FE0 = 8160. The VERSION bit and the tag bits 0 to 4
     * are excluded.
     */
    public static final int ALL_REQUEST_METHOD = 0b0001111111100000;

    public static final String API_PREFIX = "dwapi";
}
