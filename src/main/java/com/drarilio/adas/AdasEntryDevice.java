/*
 * Registers the device with the SDK server on a new background thread and reports the outcome
 * through EntryDeviceCallback.onSuccess. It signs a timestamped request with the MD5 of the
 * merchant id and asks IMEI_TEST_URL whether the device is known. Only when that request answers
 * -1 does it ask CREATE_KEY_URL to create a key. It then fetches the key from VERIFY_URL, saves it
 * with the server time, and passes it to AdasJniInterface.verifySecretKey.
 */
package com.drarilio.adas;

import android.content.Context;

import com.drarilio.BuildConfig;
import com.drarilio.adas.net.RequestManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdasEntryDevice {

    /**
     * The callback runs on the worker thread with one of these codes: -1 no network, -2 the device
     * test returned other than -1, -3 key creation failed, 0 key created. On a JSONException, no
     * callback is made.
     */
    public static void entryDeviceCode(final Context context, final EntryDeviceCallback callback){
        new Thread(){
            @Override
            public void run() {
                super.run();
                // 初始化imei
                String deviceCode = AdasUtils.getDeviceCode(context);
                    Map<String, String> params = new HashMap<String, String>();
                    String t_time = String.valueOf(System.currentTimeMillis());
                    String keyMd5 = AdasUtils.getStrMd5(BuildConfig.ADAS_VERSION_MERCHANTID);
                    // sign = lowercase md5(timestamp + lowercase md5(merchant id)). For example,
                    // timestamp 123 with a merchant hash h gives md5("123" + h).
                    String merMd5 = AdasUtils.getStrMd5(t_time + keyMd5.toLowerCase());

                    params.put("IMEIS", deviceCode);
                    params.put(AdasConstants.STR_TIMESTAMP, t_time); //时间戳
                    params.put("merchantId", BuildConfig.ADAS_VERSION_MERCHANTID);
                    params.put("sign", merMd5.toLowerCase()); //签名

                    // The signed params are built even when offline; in that case only -1 is
                    // reported.
                    if (!AdasUtils.isNetworkConnected(context)) {
                        callback.onSuccess(-1);
                    } else {
                        String result = RequestManager.getInstance(context)
                                .getReponseByPostMethod(AdasConstants.IMEI_TEST_URL, params);
                        AdasUtils.d(result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // data holds an integer as a string; -1 sends the flow on to key
                            // creation.
                            int resultCode = Integer.valueOf(jsonObject.getString("data"));
                            if (resultCode == -1) {
                                result = RequestManager.getInstance(context)
                                        .getReponseByPostMethod(AdasConstants.CREATE_KEY_URL, params);
                                AdasUtils.d(result);
                                JSONObject jsonResult = new JSONObject(result);
                                if (jsonResult.getInt("resultCode") == 0) {
                                    Map<String, String> params1 = new HashMap<String, String>();

                                    params1.put("imei", deviceCode);
                                    params1.put("version", AdasConstants.VERSION);

                                    // Takes the digits after the last dot of VERSION: 24.0.5 gives
                                    // 5, which is at least 4, so the native secure code is sent as
                                    // sign.
                                    String v = AdasConstants.VERSION.substring(AdasConstants.VERSION.lastIndexOf(".") + 1);
                                    int version = Integer.valueOf(v);
                                    if (version >= 4) {
                                        String secureCode = AdasJniInterface.getSecureCode();
                                        params1.put("sign", secureCode);
                                    }

                                    result = RequestManager.getInstance(context)
                                            .getReponseByPostMethod(AdasConstants.VERIFY_URL, params1);
                                    AdasUtils.d(result);

                                    JSONObject jsonobject = new JSONObject(result);
                                    if (jsonobject.getInt("ret") == 0) {
                                        String key = jsonobject.getString("key");
                                        String systime = jsonobject.getString("systime");
                                        // Stored as key,systime under the app's files/adas
                                        // directory.
                                        AdasUtils.saveSecretKey(context.getFilesDir().toString() + File.separator
                                                + "adas/SecretKey", key + "," + systime);
                                        AdasJniInterface.verifySecretKey(context, key, "DS3212");
                                    }
                                    // 0 is reported even when verify returned a non-zero ret and
                                    // no key was saved.
                                    callback.onSuccess(0);
                                } else {
                                    callback.onSuccess(-3);
                                }
                            } else {
                                callback.onSuccess(-2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        }.start();
    }
}
