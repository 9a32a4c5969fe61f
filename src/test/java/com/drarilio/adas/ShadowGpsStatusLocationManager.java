/*
 * Keeps a list of GpsStatus listeners and the latest satellite set. sendSatellites replaces the
 * set and notifies every listener, and getGpsStatus builds a status from the set sent last.
 */
package com.drarilio.adas;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stands in for the GPS chip's satellite status. Robolectric's ShadowLocationManager refuses the
 * GpsStatus APIs above API 30, while the SDK targets 28, where a device serves them: this shadow
 * accepts GpsStatus listeners and answers getGpsStatus from the satellites that a test sends.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<>();
    /**
     * Starts empty, so a status read before any send reports no satellites.
     */
    private GnssStatus satellites = new GnssStatus.Builder().build();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The status passed in is ignored; a new one is built on each call.
        return GpsStatus.create(satellites, 0);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        // Returns the live list, so tests see the removals made by release.
        return gpsStatusListeners;
    }

    /** Sends a satellite status in which the first usedInFix of count satellites are used. */
    public void sendSatellites(int count, int usedInFix) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < count; i++) {
            // Satellite ids start at 1, and only the first usedInFix are flagged as used: (8, 3)
            // marks ids 1 to 3.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < usedInFix,
                    false, 0, false, 0);
        }
        satellites = builder.build();
        // Iterates over a copy, so a listener that removes itself during the call does not break
        // the loop.
        for (GpsStatus.Listener listener : new ArrayList<>(gpsStatusListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
