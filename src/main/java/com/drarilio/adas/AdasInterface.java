/*
 * Process-wide device code and uuid, shared as mutable static fields.
 */
package com.drarilio.adas;

public class AdasInterface {

    public static String sDeviceCode;
    public static String sUuid;
}
