/*
 * Static helpers that keep no state: debug-only logging, a connectivity check, the telephony
 * device id, timestamp strings, MD5 hex digests, writing a text file and zipping one file. Date
 * formatters are built on each call and never shared.
 */
package com.drarilio.adas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drarilio.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdasUtils {

    private static final String TAG = "Adas";

    public static void d(String tag, String msg) {
        // BuildConfig.DEBUG is fixed at build time, so release builds drop these messages;
        // LogUtil.logE logs in every build.
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /** 设备码: IMEI (BuildConfig.ADAS_VERSION_CODE) */
    @SuppressWarnings("deprecation")
    public static String getDeviceCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Needs READ_PHONE_STATE, or the platform throws SecurityException; the tests grant it
        // first.
        return tm.getDeviceId();
    }

    /** 当前时间，精确到秒，可用于文件名 */
    public static String getDetailTime() {
        // Fourteen digits, largest unit first, in the default time zone; Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    public static String getStrMd5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two uppercase hex digits per byte, so the 16-byte digest gives 32 characters.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void saveSecretKey(String path, String content) {
        File file = new File(path);
        // FileWriter cannot create folders, so they are made first; any existing content is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Unix 秒 → 北京时间日期 */
    public static String unix2beijingtime(String unixSeconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // Seconds times 1000 gives milliseconds. In UTC+8, 57600 seconds (16:00 UTC) already reads
        // as the next day. Non-numeric or empty input throws NumberFormatException.
        return format.format(new Date(Long.parseLong(unixSeconds) * 1000));
    }

    /** 压缩为同目录下的 <文件名>.zip */
    public static File zipFile(File file) throws IOException {
        // Written beside the source file, replacing any zip of that name.
        File zip = new File(file.getParentFile(), file.getName() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             InputStream in = new FileInputStream(file)) {
            out.putNextEntry(new ZipEntry(file.getName()));
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.closeEntry();
        }
        // Returned only after both streams have closed, which finishes the archive, so the file is
        // complete.
        return zip;
    }
}
