/*
 * Declares an empty public class with no fields or methods.
 */
package com.drarenor.request;

public class DWDefaultUtil {
}
