/*
 * Checks how adas_behavior turns accelerometer, gyroscope and GPS input into DetectorOutput
 * values. setUp registers both sensors, a last GPS fix and four listeners before any init. start()
 * and step() then feed readings, and awaitOutputs idles the main looper while it waits, so
 * anything posted there can run. The tests cover the axis mapping, gravity filtering, when a new
 * fix is taken, and stopping and restarting.
 */
package ixlanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adas.swig.DetectorOutput;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AdasBehaviorTest {

    /**
     * With a steady reading of about 1 g, the smoothed gravity magnitude rises by less than 0.005
     * from sample 54 on, so the 20th such sample in a row, the one that settles the filter, is 73.
     */
    private static final int SETTLING_SAMPLE = 73;
    /**
     * About 9.77 m/s² in magnitude, close to 1 g; SETTLING_SAMPLE holds only for these values.
     */
    private static final float[] STEADY = {0.5f, -0.25f, 9.75f};
    private static final float[] GYRO = {0.1f, -0.2f, 0.3f};
    private static final long FIX_TIME = 1700000000000L;

    private Application app;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor gyroscope;
    /**
     * A new instance for each test, since JUnit builds the test class anew for every test.
     */
    private final adas_behavior behavior = new adas_behavior();
    private final List<DetectorOutput> outputs = new ArrayList<>();
    private final List<float[]> accSeen = new ArrayList<>();
    private final List<float[]> linearSeen = new ArrayList<>();
    private final List<float[]> gyroSeen = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        setFix(FIX_TIME, 121.5);
        behavior.setListener(outputs::add, recorder(accSeen), recorder(linearSeen), recorder(gyroSeen));
    }

    @After
    public void tearDown() {
        behavior.stop();
    }

    @Test
    public void feedsMappedReadingsAndFixToDetector() throws Exception {
        start();
        DetectorOutput first = outputs.get(0);
        float[] linear = linearSeen.get(linearSeen.size() - 1);
        // The output negates x and y of the raw reading, so (0.5, -0.25, 9.75) becomes (-0.5,
        // 0.25, 9.75); linear acceleration follows the same mapping.
        assertArrayEquals(new double[] {-0.5, 0.25, 9.75}, first.getAcc(), 0);
        assertArrayEquals(new double[] {-linear[0], -linear[1], linear[2]}, first.getLinearAcc(), 0);
        // Gyroscope rates go from rad/s to degrees with the same negation of x and y: (0.1, -0.2,
        // 0.3) gives about (-5.73, 11.46, 17.19).
        assertArrayEquals(new double[] {-Math.toDegrees(0.1f), Math.toDegrees(0.2f), Math.toDegrees(0.3f)},
                first.getGyro(), 1e-9);
        // The third to fifth entries are the fix's longitude, latitude and speed; the last is 1
        // because this output took a new fix.
        assertArrayEquals(new double[] {2, 2, 121.5, 31.25, 12, 1}, first.getGps(), 1e-9);

        Thread.sleep(100);
        // This reading differs from STEADY by (1.0, 1.0, -0.75), which the check below scales by
        // 0.7.
        sendAcc(1.5f, 0.75f, 9.0f);
        awaitOutputs(2);
        DetectorOutput second = outputs.get(1);
        linear = linearSeen.get(linearSeen.size() - 1);
        // The recorders see the raw values, before any mapping.
        assertArrayEquals(new float[] {1.5f, 0.75f, 9.0f}, accSeen.get(accSeen.size() - 1), 0);
        // Gravity has settled at the steady reading, so alpha 0.7 leaves 0.7 of the change.
        assertArrayEquals(new float[] {0.7f, 0.7f, -0.525f}, linear, 1e-5f);
        assertArrayEquals(new double[] {-1.5, -0.75, 9.0}, second.getAcc(), 0);
        assertArrayEquals(new double[] {-linear[0], -linear[1], linear[2]}, second.getLinearAcc(), 0);
        assertArrayEquals(GYRO, gyroSeen.get(0), 0);
        // The fix is the same as before and not newer, so the last entry is -1.
        assertArrayEquals(new double[] {2, 2, 121.5, 31.25, 12, -1}, second.getGps(), 1e-9);
    }

    @Test
    public void noOutputUntilGravitySettles() throws Exception {
        behavior.init(app, 0);
        idleMainLooper();
        for (int i = 1; i < SETTLING_SAMPLE; i++) {
            // These 72 readings are one short of SETTLING_SAMPLE, so there must be no output even
            // after a 200 ms wait.
            sendAcc(STEADY);
        }
        Thread.sleep(200);
        idleMainLooper();
        assertEquals(0, outputs.size());

        // The 73rd reading settles gravity and gives the first output.
        sendAcc(STEADY);
        awaitOutputs(1);
    }

    @Test
    public void fixIsUsedOnlyWhenMoreThan500MsNewer() throws Exception {
        start();
        // Exactly 500 ms newer is not enough: the output keeps longitude 121.5 and ends with -1.
        setFix(FIX_TIME + 500, 122.5);
        step(2);
        assertArrayEquals(new double[] {2, 2, 121.5, 31.25, 12, -1}, outputs.get(1).getGps(), 1e-9);

        // 501 ms newer is taken: longitude 122.5 and a last entry of 1.
        setFix(FIX_TIME + 501, 122.5);
        step(3);
        assertArrayEquals(new double[] {2, 2, 122.5, 31.25, 12, 1}, outputs.get(2).getGps(), 1e-9);
    }

    @Test
    public void stopEndsOutputsAndInitStartsAgain() throws Exception {
        start();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        behavior.stop();
        // stop must unregister every sensor listener and every location listener.
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        Thread.sleep(100);
        sendAcc(STEADY);
        Thread.sleep(200);
        idleMainLooper();
        // A reading after stop, even with the gap waited out, must add no output.
        assertEquals(1, outputs.size());

        behavior.init(app, 0);
        idleMainLooper();
        // After the second init, one reading already gives an output, so the test expects the
        // settled gravity to survive stop and init.
        step(2);
    }

    /** init, a gyro reading, then steady readings until the first output. */
    private void start() throws Exception {
        behavior.init(app, 0);
        idleMainLooper();
        sensors.sendSensorEventToListeners(event(gyroscope, GYRO), gyroscope);
        for (int i = 1; i < SETTLING_SAMPLE; i++) {
            sendAcc(STEADY);
        }
        // Waits out the gap so that the settling reading can produce an output.
        Thread.sleep(100);
        sendAcc(STEADY);
        awaitOutputs(1);
    }

    /** One more steady reading, after the 40 ms gap, and its output. */
    private void step(int expectedOutputs) throws Exception {
        Thread.sleep(100);
        sendAcc(STEADY);
        awaitOutputs(expectedOutputs);
    }

    private void setFix(long time, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(time);
        fix.setAccuracy(10);
        fix.setLongitude(longitude);
        fix.setLatitude(31.25);
        fix.setSpeed(12);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private void sendAcc(float... values) {
        sensors.sendSensorEventToListeners(event(accelerometer, values), accelerometer);
    }

    private static SensorEvent event(Sensor sensor, float[] values) {
        // The values are cloned, so an event never shares the STEADY or GYRO arrays, and a change
        // to one event's values cannot alter later readings.
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values.clone())
                .setTimestamp(System.nanoTime()).build();
    }

    private void awaitOutputs(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s, idling the main looper each time; the assert then fails
        // on too few or too many outputs.
        while (outputs.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idleMainLooper();
        }
        assertEquals(count, outputs.size());
    }

    private static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SensorEventListener recorder(List<float[]> seen) {
        return new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Copied so the record keeps the values as they were delivered, whatever later
                // happens to the event's array.
                seen.add(event.values.clone());
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }
}
