/*
 * Drives AdasGps with satellite status from ShadowGpsStatusLocationManager and locations from
 * Robolectric's LocationManager shadow, then reads its GpsInfo and speed. Every send idles the
 * main looper, so queued listener calls run before the asserts. The tests cover when a fix counts,
 * unit conversions, how OBD and GPS speed take turns, the stop-go threshold, and release dropping
 * both listeners.
 */
package com.drarilio.adas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.drarilio.data.GpsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsStatusLocationManager.class)
public class AdasGpsTest {

    private LocationManager locationManager;
    private ShadowGpsStatusLocationManager gpsChip;
    private AdasGps gps;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        gpsChip = Shadow.extract(locationManager);
        gps = new AdasGps(app);
    }

    @Test
    public void fixIsReadAndReleased() {
        gpsChip.sendSatellites(6, 5);
        sendLocation(31.25, 121.5, 1700000000000L, 10);

        GpsInfo info = gps.getGpsInfo();
        // Five of six satellites used gives flag 1. The fix time of 1700000000000 ms reads as
        // 1700000000 s, and a bearing of 90 reads as the heading.
        assertEquals(1, info.getFlag());
        assertEquals(31.25f, info.getLat(), 0);
        assertEquals(121.5f, info.getLon(), 0);
        assertEquals(1700000000L, info.getTime());
        assertEquals(90f, info.getHeading(), 0);
        // OBD speed 15 replaces the location's 10, both in getSpeed and in GpsInfo.
        gps.setObdSpeed(15);
        assertEquals(15f, gps.getSpeed(), 0);
        assertEquals(15f, gps.getGpsInfo().getSpeed(), 0);

        gps.release();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertTrue(gpsChip.getGpsStatusListeners().isEmpty());
    }

    @Test
    public void fixNeedsFourSatellitesUsed() {
        gpsChip.sendSatellites(8, 3);
        sendLocation(31.25, 121.5, 1700000000000L, 10);
        long now = System.currentTimeMillis() / 1000;

        GpsInfo info = gps.getGpsInfo();
        // Three used satellites are too few: the flag is 0, and the time falls back to the current
        // clock in seconds.
        assertEquals(0, info.getFlag());
        assertTrue(Math.abs(info.getTime() - now) <= 1);

        gpsChip.sendSatellites(8, 4);
        sendLocation(31.25, 121.5, 1700000001000L, 10);
        assertEquals(1, gps.getGpsInfo().getFlag());
    }

    @Test
    public void gpsSpeedOnlyWithoutObdSpeedForThirtyReads() {
        gpsChip.sendSatellites(6, 6);
        gps.setObdSpeed(15);
        // Thirty reads keep OBD speed 15 in force, so the next location's 10 is ignored. After one
        // more read, the following location's 10 is taken.
        for (int i = 0; i < 30; i++) {
            gps.getGpsInfo();
        }
        sendLocation(31.25, 121.5, 1700000000000L, 10);
        assertEquals(15f, gps.getSpeed(), 0);

        gps.getGpsInfo();
        sendLocation(31.25, 121.5, 1700000001000L, 10);
        assertEquals(10f, gps.getSpeed(), 0);
        assertEquals(10f, gps.getGpsInfo().getSpeed(), 0);

        // Turning the GPS provider off must clear the fix flag.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, gps.getGpsInfo().getFlag());
        assertEquals(20f, gps.getSpeed(), 0);
    }

    @Test
    public void speedUpToStopGoSpeedReadsAsZero() {
        gps.setStopGoSpeed(5);
        gps.setObdSpeed(5);
        // A speed equal to the stop-go speed of 5 reads as 0, while 5.5 passes through, so the
        // threshold is inclusive.
        assertEquals(0f, gps.getGpsInfo().getSpeed(), 0);
        assertEquals(0f, gps.getSpeed(), 0);

        gps.setObdSpeed(5.5f);
        assertEquals(5.5f, gps.getGpsInfo().getSpeed(), 0);
    }

    private void sendLocation(double lat, double lon, long time, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        // Milliseconds times 1000000 gives the nanoseconds this field holds.
        location.setElapsedRealtimeNanos(time * 1000000);
        location.setBearing(90);
        location.setSpeed(speed);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
