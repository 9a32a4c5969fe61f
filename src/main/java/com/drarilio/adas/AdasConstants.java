/*
 * Holds the shared string constants of the ADAS SDK: request parameter names, the UTF-8 charset
 * name, the endpoint URLs used by device registration and log upload, and the SDK version string.
 */
package com.drarilio.adas;

public class AdasConstants {

    /**
     * SDK 版本号
     */
    public static final String SDK_VERSION = "004";
    /**
     * 开发者的merId
     */
    public static final String STR_MERCHANTID = "merchantId";

    /**
     * IMEI
     */
    public static final String STR_IMEI = "imei";
    public static final String STR_SIGN = "sign";
    public static final String STR_TIMESTAMP = "timestamp";
    public static final String STR_RESULT = "result";
    public static final String STR_VERSION = "version";
    public static final String STR_MAC = "mac";
    public static final String STR_UUID = "uuid";
    public static final String STR_SN = "sn";

    /**
     * Parameters
     */
    public static final String CAHRSET_UTF8 = "UTF-8";

    /**
     * UPLOAD_URL returns the temporary storage credentials that AdasCrashOSS uses, and VERIFY_URL
     * returns the secret key that AdasEntryDevice saves.
     */
    public static final String REQUEST_UUID_URL = "http://sdk.vendor.example:80/get_uuid";
    public static final String UPLOAD_URL = "http://sdk.vendor.example:80/token_requst";
    public static final String VERIFY_URL = "http://sdk.vendor.example:80/imie_requst";

    public static final String CREATE_KEY_URL = "http://sdk.vendor.example:80/create_key";
    public static final String IMEI_TEST_URL = "http://sdk.vendor.example:80/imei_test";

    public static final String STR_TIME_OUT = "time out";
    private static final String TIME_OUT = "time out";

    /**
     * Sent as the version parameter; AdasEntryDevice parses the digits after its last dot, here 5.
     */
    public static final String VERSION = "24.0.5";
}
