/*
 * Walks through a host app's steps: register an accelerometer and a gyroscope, provide a last GPS
 * fix, set an output listener on adas_behavior, init it, feed readings, then stop it. Outputs are
 * printed and collected, and nothing is asserted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import adas.swig.DetectorOutput;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import ixlanex.adas_behavior;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** A host app's part in driving-behaviour detection: mvn -q test -Dtest=AdasExample */
@RunWith(RobolectricTestRunner.class)
public class AdasExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // The device: an accelerometer, a gyroscope and a last GPS fix.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        fix.setAccuracy(8);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        fix.setSpeed(13.9f);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        adas_behavior behavior = new adas_behavior();
        List<DetectorOutput> outputs = new ArrayList<>();
        // The three null slots take raw-sensor listeners; AdasBehaviorTest fills them with
        // recorders of accelerometer, linear-acceleration and gyroscope values.
        behavior.setListener(output -> {
            System.out.println(output);
            outputs.add(output);
        }, null, null, null);
        behavior.init(app, System.currentTimeMillis());
        // Lets any work that init posted to the main looper run before readings arrive.
        shadowOf(Looper.getMainLooper()).idle();

        // Readings of a car that brakes gently and turns a little, every 20 ms.
        for (int i = 0; outputs.size() < 5 && i < 500; i++) {
            // The turn rate swings between -0.05 and 0.05 with a period of 40π rounds, about 126.
            float turn = 0.05f * (float) Math.sin(i / 20.0);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[] {0, 0, turn}).setTimestamp(System.nanoTime()).build(), gyroscope);
            // y sits near -1.5, shifted by the turn, while z stays near gravity at 9.7.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0.2f, -1.5f - turn, 9.7f}).setTimestamp(System.nanoTime()).build(),
                    accelerometer);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // stop releases the sensor and location listeners, as AdasBehaviorTest checks.
        behavior.stop();
    }
}
