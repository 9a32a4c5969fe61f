/*
 * Process-wide uncaught-exception hook that writes a crash's stack trace to a file under
 * files/adas, then passes the crash to the previously installed handler. init must run once to
 * capture that handler, install this one and create the directory. The file is written only when
 * the network is connected and AdasInterface.sDeviceCode is set; its name joins that code with
 * AdasUtils.getDetailTime().
 */
package com.drarilio.adas;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class AdasCrashHandler implements Thread.UncaughtExceptionHandler {

    private static AdasCrashHandler sCrashHandler;

    /**
     * Handler in place before init; after the log is written, it performs the normal crash
     * handling.
     */
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private Context mContext;
    private File mAdasDir;

    private AdasCrashHandler(){

    }

    public static AdasCrashHandler getInstance(){

        if(sCrashHandler == null){
            sCrashHandler = new AdasCrashHandler();
        }
        return sCrashHandler;
    }

    public void init(Context context){
        mContext = context.getApplicationContext();
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        mAdasDir = new File(mContext.getFilesDir(),"adas");
        if(!mAdasDir.exists()){
            mAdasDir.mkdirs();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // With no earlier handler, nothing is written and the crash is not forwarded.
        if (mDefaultCrashHandler != null) {

            if (AdasUtils.isNetworkConnected(mContext) && !TextUtils.isEmpty(AdasInterface.sDeviceCode)) {
                File file = new File(mAdasDir, "log_clientco_" + AdasInterface.sDeviceCode + "_" + AdasUtils.getDetailTime() + ".log");

                try {
                    PrintWriter pw = new PrintWriter(file);
                    e.printStackTrace(pw);

                    pw.flush();
                    pw.close();
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }


            mDefaultCrashHandler.uncaughtException(t, e);
        }
    }
}
