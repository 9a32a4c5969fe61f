/*
 * Exercises crash capture and log upload under Robolectric, against a VendorServer whose tokens
 * live 2000 ms and an OssServer that stores uploads in a class-wide temporary folder. Before each
 * test calls init, setUp grants phone-state permission, sets the device id and installs a
 * recording default handler. crash() throws on a fresh thread and returns the log file that
 * appeared. The tests expect every crash to reach the recorder, logs named after the device id,
 * and uploads zipped under a date and merchant folder.
 */
package com.drarilio.adas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.drarilio.BuildConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OssServer;
import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class AdasCrashTest {

    private static final String IMEI = "861234567890123";

    /**
     * Class-wide, so the servers started once in startServers can share it; JUnit deletes it after
     * the last test.
     */
    @ClassRule
    public static final TemporaryFolder ossFolder = new TemporaryFolder();
    private static VendorServer vendor;
    private static OssServer oss;

    private Application app;
    private Thread.UncaughtExceptionHandler appHandler;
    private final List<Throwable> handedOn = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        vendor = new VendorServer();
        // 2000 ms lets the 2100 ms sleep in uploadAfterTheTokenExpiresGetsAFreshToken outlast one
        // token.
        vendor.setTokenLifetime(2000);
        oss = new OssServer(ossFolder.getRoot());
    }

    @AfterClass
    public static void stopServers() {
        vendor.stop();
        oss.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        // Saved so that tearDown can restore it. The recorder set next is in place before any test
        // calls init, and it collects each throwable that is passed on.
        appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    }

    @After
    public void tearDown() {
        // Without this, the recorder would stay installed for later test classes in the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    @Test
    public void crashIsWrittenAndHandedOn() throws Exception {
        AdasCrashOSS.getInstance(app);
        AdasCrashHandler.getInstance().init(app);

        File log = crash(new IllegalStateException("boom"));

        // Expected shape: log_clientco_, then the device id, an underscore, digits and .log.
        assertTrue(log.getName().matches("log_clientco_" + IMEI + "_\\d+\\.log"));
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("boom", handedOn.get(0).getMessage());
    }

    @Test
    public void noDeviceCodeWritesNoFile() throws Exception {
        AdasCrashOSS.getInstance(app);
        AdasCrashHandler.getInstance().init(app);
        // sDeviceCode is process-wide, so it is saved here and put back in finally. Leaving it
        // empty would break later tests that expect named logs.
        String deviceCode = AdasInterface.sDeviceCode;
        AdasInterface.sDeviceCode = "";
        try {
            // An empty device code must yield no new file, yet the crash must still reach the
            // recorder exactly once.
            assertEquals(null, crash(new IllegalStateException("boom")));
            assertEquals(1, handedOn.size());
        } finally {
            AdasInterface.sDeviceCode = deviceCode;
        }
    }

    @Test
    public void uploadsInARowLandUnderTheDateOfSystime() throws Exception {
        AdasCrashOSS crashOSS = AdasCrashOSS.getInstance(app);
        AdasCrashHandler.getInstance().init(app);
        // The expected folder is log/, then today's date in UTC+8, then the merchant id and a
        // slash.
        String folder = "log/" + LocalDate.now(ZoneOffset.ofHours(8)) + "/" + BuildConfig.ADAS_VERSION_MERCHANTID + "/";

        for (int i = 0; i < 3; i++) {
            File log = crash(new IllegalStateException("crash " + i));
            crashOSS.uploadLog(log);

            File zip = new File(log.getPath() + ".zip");
            // The zip made beside the log must be gone once uploadLog returns.
            assertFalse(zip.exists());
            try (ZipInputStream in = new ZipInputStream(
                    Files.newInputStream(oss.stored("mesada", folder + zip.getName()).toPath()))) {
                assertEquals(log.getName(), in.getNextEntry().getName());
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("crash " + i));
            }
            // Deleting each log keeps filesDir/adas clean for the next round and for later tests.
            assertTrue(log.delete());
        }
    }

    @Test
    public void uploadAfterTheTokenExpiresGetsAFreshToken() throws Exception {
        AdasCrashOSS crashOSS = AdasCrashOSS.getInstance(app);
        AdasCrashHandler.getInstance().init(app);
        String folder = "log/" + LocalDate.now(ZoneOffset.ofHours(8)) + "/" + BuildConfig.ADAS_VERSION_MERCHANTID + "/";

        File first = crash(new IllegalStateException("first"));
        crashOSS.uploadLog(first);
        // This waits 100 ms past the 2000 ms lifetime, so the second upload needs a fresh token.
        Thread.sleep(2100);
        File second = crash(new IllegalStateException("second"));
        crashOSS.uploadLog(second);

        assertTrue(oss.stored("mesada", folder + first.getName() + ".zip").exists());
        assertTrue(oss.stored("mesada", folder + second.getName() + ".zip").exists());
        assertTrue(first.delete() && second.delete());
    }

    /** Lets e go uncaught on a thread of its own; returns the log file that appeared, or null. */
    private File crash(RuntimeException e) throws Exception {
        File dir = new File(app.getFilesDir(), "adas");
        List<File> before = list(dir);
        // Thrown on a thread of its own, so it goes uncaught and reaches the default handler
        // instead of failing the test thread; join waits until handling ends.
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.start();
        thread.join();
        assertSame(e, handedOn.get(handedOn.size() - 1));
        List<File> after = list(dir);
        // File equality compares paths, so only the files that appeared during the crash remain;
        // the first of them is returned.
        after.removeAll(before);
        return after.isEmpty() ? null : after.get(0);
    }

    private static List<File> list(File dir) {
        List<File> files = new ArrayList<>();
        // listFiles returns null while the folder does not exist yet, which is read as empty.
        File[] found = dir.listFiles();
        if (found != null) {
            for (File f : found) {
                files.add(f);
            }
        }
        return files;
    }
}
