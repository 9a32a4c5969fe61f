/*
 * Runs the device entry call against a VendorServer and checks the result code and the forms the
 * server received. The callback pushes codes into a one-slot queue, and the test polls it for up
 * to 30 s, since the result may arrive on another thread. Permission and device id are set before
 * every call.
 */
package com.drarilio.adas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.drarilio.BuildConfig;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class AdasEntryDeviceTest {

    private static final String IMEI = "861234567890123";

    private Application app;
    private VendorServer server;
    /**
     * One slot: a second code arriving before the poll would make add throw IllegalStateException
     * inside the callback.
     */
    private final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        server = new VendorServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refusedByLicenceServer() throws Exception {
        AdasEntryDevice.entryDeviceCode(app, codes::add);

        assertEquals(Integer.valueOf(-3), codes.poll(30, TimeUnit.SECONDS));
        // Both requests must carry the device id, the merchant id and a sign tied to their own
        // timestamp.
        for (String path : new String[] {"imei_test", "create_key"}) {
            Map<String, String> form = server.received(path);
            String timestamp = form.get("timestamp");
            assertEquals(IMEI, form.get("IMEIS"));
            assertEquals(BuildConfig.ADAS_VERSION_MERCHANTID, form.get("merchantId"));
            // sign is the lowercase MD5 hex of the form's timestamp followed by the MD5 hex of the
            // merchant id.
            assertEquals(md5(timestamp + md5(BuildConfig.ADAS_VERSION_MERCHANTID)), form.get("sign"));
        }
        // A refusal must end the flow before any imie_requst request.
        assertNull(server.received("imie_requst"));
    }

    @Test
    public void noNetwork() throws Exception {
        // No active network: the expected -1 must come back before any request is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        AdasEntryDevice.entryDeviceCode(app, codes::add);

        assertEquals(Integer.valueOf(-1), codes.poll(30, TimeUnit.SECONDS));
        assertNull(server.received("imei_test"));
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            // Lowercase hex, two digits per byte.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
