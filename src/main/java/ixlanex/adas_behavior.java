/*
 * Collects accelerometer, gyroscope and GPS readings on Android, feeds them to a native detector
 * through swig_adas, and hands each result to a listener on the main thread. Sensor callbacks
 * write the latest samples into shared arrays under m_senDataLock and notify it. A worker thread
 * waits on that lock, remaps axes for the configured CAR_ID, adds the newest GPS fix and calls
 * process_step at most once per DEAL_DELAY ms. When m_bUseSimu_Linear is set, linear acceleration
 * is derived from the accelerometer by a low-pass gravity filter, and the worker skips every step
 * until that filter settles. stop ends the worker, unregisters the accelerometer, gyroscope and
 * location listeners and releases the native library so init can run again.
 */
package ixlanex;

import adas.swig.DetectorOutput;
import adas.swig.swig_adas;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.drarilio.adas.AdasUtils;

import java.io.File;
import java.io.FileOutputStream;

public class adas_behavior {
    /**
     * Receives each detector result; the worker posts every call to the main looper, so
     * implementations run on the UI thread.
     */
    public static interface AdasOutPutListener{
        void OnOutPut(DetectorOutput output);
    }
    /**
     * Number of consecutive accelerometer samples in which the smoothed gravity magnitude must
     * rise by less than 0.005 before the worker starts processing.
     */
    private static final int GRAVITY_NEEDOK_CNT = 20;
    /**
     * Minimum gap in milliseconds between two process_step calls, so at most about 25 steps run
     * per second.
     */
    private static int DEAL_DELAY = 40;
    /**
     * Rate hint passed to every registerListener call in this class.
     */
    private static int DALAY_TYPE = SensorManager.SENSOR_DELAY_UI;
    private static String TAG = "adas_behavior";
    // 车型标识，决定坐标系映射和重力滤波系数
    private static final String CAR_ID = "kaifulong";
    /**
     * Monitor shared by sensor callbacks and the worker: it guards the raw sample arrays and the
     * gravity filter state, and every callback notifies on it to wake the worker.
     */
    private Object m_senDataLock = new Object();
    /**
     * Linear acceleration, either copied from the linear-acceleration sensor or computed in the
     * accelerometer callback as raw value minus filtered gravity.
     */
    private double[] m_linear_accData = new double[3]; // m/s^2
    private double[] m_accData = new double[3]; // m/s^2
    /**
     * Raw gyroscope rates; the worker converts them to degrees per second before process_step.
     */
    private double[] m_gyroData = new double[3]; // rad/s
    /**
     * When true, the accelerometer callback computes linear acceleration itself and the worker
     * waits for the gravity filter to settle.
     */
    private boolean m_bUseSimu_Linear = true; //是否自己模拟去重力加速度
    /**
     * Low-pass filter state holding the estimated gravity vector; it starts at zero, so the first
     * samples report most of gravity as linear acceleration.
     */
    private float[] gravity = {0,0,0};
    /**
     * Counts down toward zero as the gravity estimate settles and is reset to GRAVITY_NEEDOK_CNT
     * whenever the estimate rises too fast. While it is above zero the worker skips every step.
     */
    private int m_gravity_needok_cnt = GRAVITY_NEEDOK_CNT;
    private int debug_cnt = 0;
    /**
     * Smoothed magnitude of the gravity estimate, used only to decide when the filter has settled.
     */
    private double gravity_average = 0;
    /**
     * Reset to 0 on every location callback and counted up for each fix the worker takes. The
     * worker compares it with 16 and 360 to zero or invalidate the GPS speed.
     */
    private long m_last_speed_cnt = 0;
    private int m_fps_cnt=0;
    private Location mLocation = null;
    private boolean flag;
    private long mStartTime;
    private Context m_context;
    private LocationManager m_locManager;
    private LocationListener locationListener;
    private Sensor m_accelerSensor;
    private Sensor m_linear_accelerSensor;
    private Sensor m_GyroSensor;
    private SensorEventListener m_accListener;
    private SensorEventListener m_linear_accListener;
    private SensorEventListener m_gyroListener;
    private SensorManager m_sm;
    private AdasOutPutListener m_outputListener;
    private Thread           m_processthread;
    private boolean m_bRuning;
    private SensorEventListener m_linear_accListener_out;
    private SensorEventListener m_accListener_out;
    private SensorEventListener m_gyroListener_out;
    private StringBuffer sb = new StringBuffer();
    private boolean m_sInited = false;
    private HandlerThread mDataThread;
    private Handler mDataHandler;
    private long mGpsStartTime = -1L;
    private FileOutputStream mFileOutputStream;
    private File mSensorFile;
    private int index = 0;
    private long mNowTime = -1L;
    /**
     * Axis-mapped inputs for process_step, filled only by the worker under m_senDataLock and
     * reused on every step.
     */
    private double [] accData_tmp = new double[3];
    private double [] linear_accData_tmp = new double[3];
    private double [] gyroData_tmp = new double[3];
    /**
     * GPS input for process_step: [0] and [1] accuracy divided by 5, [2] longitude, [3] latitude,
     * [4] speed in m/s or 0 or -1, [5] 1 when a new fix was taken this step, otherwise -1.
     */
    private double [] gpsData_tmp = new double[6];

    /** 初始化adas服务*/
    public void init(final Context ctx, long startTime){
        // _init is posted to the main looper so sensor and location listeners are registered from
        // the main thread; requestLocationUpdates without a Looper argument needs the calling
        // thread to have one.
        Handler h = new Handler (ctx.getMainLooper());
        mStartTime=startTime;

        h.post(new Runnable() {
            @Override
            public void run() {
                _init(ctx);
            }
        });
    }

    /** 初始化adas服务*/
    public void _init(Context ctx){
        // A second call while already initialised returns at once, so sensors and the worker are
        // set up only once until stop clears m_sInited.
        if(true == m_sInited){
            return;
        }

        //传入需要的全局context
        if(ctx == null){
            Log.e(TAG, "input Context ctx is null; lib not running");
            return;
        }
        // Keeps the application context rather than the caller's, so the instance does not hold on
        // to a shorter-lived context such as an Activity.
        m_context = ctx.getApplicationContext();
        if(m_context == null){
            Log.e(TAG, "m_context=ctx.getApplicationContext(); lib not running");
            return;
        }
        m_sInited = true;

        AdasUtils.d(TAG, "adas so init 2 0");
        //初始化so库
        swig_adas.adas_jni_init();

        AdasUtils.d("adas so init 2 1");

        //初始化GPS
        int_gps();

        mDataThread = new HandlerThread("AdasThread");  //线程
        mDataThread.start(); //启动线程
        mDataHandler = new Handler(mDataThread.getLooper()); //处理器

        // m_sm must be set before initAccSensor and initGyroSensor, which register their listeners
        // on it.
        m_sm = (SensorManager) m_context.getSystemService(Context.SENSOR_SERVICE);
        initAccSensor();
        initGyroSensor();
        AdasUtils.d( "adas so init 2 2");

        //启动计算线程
        m_processthread = new Thread(m_runable);
        // The worker starts last, after the sensors that wake it are registered; m_bRuning is set
        // before start so its loop condition holds on entry.
        m_bRuning = true;
        m_processthread.start();
        AdasUtils.d("adas so init 2 3");

        flag = false;
        mGpsStartTime = -1L;
        mNowTime = -1L;
        index = 0;
        return;
    }

    /** 创建GPS对象*/
    private void int_gps(){
        //GPS
        m_locManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
        // The listener does not store the fix, since the worker reads getLastKnownLocation itself;
        // each callback only resets m_last_speed_cnt, which marks that fresh updates are still
        // arriving.
        locationListener = new LocationListener(){

            @Override
            public void onLocationChanged(Location location) {
                if(location == null)
                    return;
                m_last_speed_cnt = 0;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch (status)
                {
                    case LocationProvider.AVAILABLE:
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        break;
                }
            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Asks for GPS updates at most every 1000 ms or 1 m of movement; the callbacks run on the
        // main looper because this runs from _init on the main thread.
        m_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
    }

    /** 初始化陀螺仪*/
    private void initGyroSensor(){
        m_GyroSensor = m_sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Gyroscope samples are copied under the lock and the worker is woken; the event is then
        // passed to the external gyroscope listener outside the lock, if one is set.
        m_gyroListener  = new SensorEventListener()
        {
            public void onSensorChanged(SensorEvent event)
            {
                synchronized (m_senDataLock) {
                    m_gyroData[0] = event.values[0];
                    m_gyroData[1] = event.values[1];
                    m_gyroData[2] = event.values[2];
                    m_senDataLock.notifyAll();
                }
                if(m_gyroListener_out!=null){
                    m_gyroListener_out.onSensorChanged(event);
                }
            }
            // Accuracy changes are only forwarded; nothing here uses them.
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
                if(m_gyroListener_out!=null){
                    m_gyroListener_out.onAccuracyChanged(sensor,accuracy);
                }
            }
        };
        m_sm.registerListener(m_gyroListener,m_GyroSensor, DALAY_TYPE);
    }

    /** 初始化线性加速度传感器*/
    private void linear_initAccSensor(){
        m_linear_accelerSensor = m_sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        // Copies linear-acceleration sensor values into m_linear_accData and wakes the worker,
        // then forwards the event to the external linear listener outside the lock.
        m_linear_accListener = new SensorEventListener()
        {
            public void onSensorChanged(SensorEvent event)
            {
                synchronized (m_senDataLock) {
                    m_linear_accData[0] = event.values[0];
                    m_linear_accData[1] = event.values[1];
                    m_linear_accData[2] = event.values[2];
                    m_senDataLock.notifyAll();
                }
                if(m_linear_accListener_out!=null){
                    m_linear_accListener_out.onSensorChanged(event);
                }

            }
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
                if(m_linear_accListener_out!=null){
                    m_linear_accListener_out.onAccuracyChanged(sensor,accuracy);
                }
            }
        };
        m_sm.registerListener(m_linear_accListener,m_linear_accelerSensor, DALAY_TYPE);
    }

    /** 初始化加速度传感器*/
    private void initAccSensor(){
        m_accelerSensor = m_sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Copies raw accelerometer values under the lock and, on the simulated path, updates the
        // gravity filter and linear acceleration in the same locked block so the worker never sees
        // them half-written.
        m_accListener = new SensorEventListener()
        {
            public void onSensorChanged(SensorEvent event)
            {
                synchronized (m_senDataLock) {
                    m_accData[0] = event.values[0];
                    m_accData[1] = event.values[1];
                    m_accData[2] = event.values[2];
                    if(m_bUseSimu_Linear){

                        // alpha is the weight kept from the previous gravity estimate; the chain
                        // of separate if statements is checked in full, and for CAR_ID kaifulong
                        // only the kaifulong branch matches, giving 0.7.
                        float alpha = 0.8f;
                        if(CAR_ID.equals("banya")){
                            alpha = 0.9f;
                        }if(CAR_ID.equals("dudu")){
                            alpha = 0.6f;
                        }if(CAR_ID.equals("ruilian")){
                            alpha = 0.6f;
                        }if(CAR_ID.equals("juntaida")){
                            alpha = 0.6f;
                        }if(CAR_ID.equals("bochuanglixiang")){
                            alpha = 0.6f;
                        }if(CAR_ID.equals("mesada")){
                            alpha = 0.8f;
                        }if(CAR_ID.equals("yunzhi")){
                            alpha = 0.65f;
                        }if(CAR_ID.equals("tianzhiyan")){
                            alpha = 0.8f;
                        }if(CAR_ID.equals("boshifengyun")){
                            alpha = 0.75f;
                        }if(CAR_ID.equals("fajue")){
                            alpha = 0.7f;
                        }if(CAR_ID.equals("kaifulong")){
                            alpha = 0.7f;
                        }if(CAR_ID.equals("xinmeng")){
                            alpha = 0.7f;
                        }if(CAR_ID.equals("huiying")){
                            alpha = 0.7f;
                        }if(CAR_ID.equals("hebu")){
                            alpha = 0.65f;
                        }if(CAR_ID.equals("dienjie")) {
                            alpha = 0.8f;
                        }

                        debug_cnt++;
                        // Exponential low-pass filter. Example with alpha 0.7 and a steady 9.8 on
                        // one axis starting from 0: gravity goes 2.94, then 4.998, then about
                        // 6.44, approaching 9.8 over further samples.
                        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

                        // Linear acceleration is the raw value minus the gravity estimate; in the
                        // example above it is 6.86 after the first sample and 4.802 after the
                        // second, falling toward zero as the filter settles.
                        m_linear_accData[0] = event.values[0] - gravity[0];
                        m_linear_accData[1] = event.values[1] - gravity[1];
                        m_linear_accData[2] = event.values[2] - gravity[2];

                        // Settling check: each sample feeds the gravity magnitude into a second
                        // low-pass average with weight 0.9; once the count reaches zero the check
                        // stops running.
                        if(m_gravity_needok_cnt>0){
                            double cur_gravity_xyz = Math.sqrt(gravity[0]*gravity[0]+gravity[1]*gravity[1]+gravity[2]*gravity[2]);
                            double last_average = gravity_average;
                            double cur_average_xyz = 0.9*gravity_average+(1-0.9)*cur_gravity_xyz;
                            gravity_average = cur_average_xyz;

                            // A sample whose average grows by less than 0.005, including any drop,
                            // counts down; a larger rise restarts the count at 20, so 20 quiet
                            // samples in a row are needed.
                            if(cur_average_xyz-last_average<0.005){
                                m_gravity_needok_cnt--;
                            }else{
                                m_gravity_needok_cnt = GRAVITY_NEEDOK_CNT;
                            }
                        }
                    }

                    // Wakes the worker on every accelerometer event, whether or not the simulated
                    // path is on.
                    m_senDataLock.notifyAll();
                }
                // The external accelerometer listener gets the raw event first; only afterwards
                // are its values overwritten below with the computed linear acceleration for the
                // linear listener, so this order must stay.
                if(m_accListener_out!=null){
                    m_accListener_out.onSensorChanged(event);
                }
                if(m_bUseSimu_Linear){
                    if(m_linear_accListener_out!=null){
                        // The same SensorEvent object is handed to the linear listener, with the
                        // double results narrowed back to float.
                        event.values[0] = (float)m_linear_accData[0];
                        event.values[1] = (float)m_linear_accData[1];
                        event.values[2] = (float)m_linear_accData[2];
                        m_linear_accListener_out.onSensorChanged(event);
                    }
                }
            }
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
                if(m_accListener_out!=null){
                    m_accListener_out.onAccuracyChanged(sensor,accuracy);
                }
            }
        };

        m_sm.registerListener(m_accListener,m_accelerSensor, DALAY_TYPE);
    }

    /** 计算流程*/
    Runnable m_runable = new Runnable()
    {
        public void run()
        {
            // lasttick starting at 0 lets the first step after settling pass the DEAL_DELAY check
            // at once, and lastgpstime starting at 0 lets the first fix pass the 500 ms check.
            long lasttick = 0;
            long curtick = lasttick;
            long curgpstime;
            long lastgpstime = 0;

            while(m_bRuning){
                // Each pass waits under the lock for any sensor callback to notify, so the loop
                // runs at roughly the combined sensor event rate; m_bRuning is checked before and
                // after the wait so stop can end it.
                synchronized (m_senDataLock){
                    if(m_bRuning==false){
                        break;
                    }
                    try {
                        m_senDataLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(m_bRuning==false){
                        break;
                    }

                    //初始化一开始，去重力加速度计算器需要如此才能OK，
                    if(m_bUseSimu_Linear&&m_gravity_needok_cnt>0){
                        // Skips the rest of the pass, including GPS and process_step, until the
                        // gravity filter has settled.
                        continue;
                    }

                    // steps delay 5 ms
                    try {
                        // The sleep happens while the lock is held, so sensor callbacks block for
                        // these 5 ms and the arrays do not change while they are copied below.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(m_bRuning==false){
                        break;
                    }


                    //区分新车型的坐标系

                    if(CAR_ID.equals("ruilian")){
                        // Axis mapping per CAR_ID: most variants negate x and y and keep z, some
                        // swap x and y, and every branch multiplies gyro rates by 180/π, so 0.5
                        // rad/s becomes about 28.65 deg/s.
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];

                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];

                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;

                    }else if(CAR_ID.equals("banya")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;

                    }else if(CAR_ID.equals("boshifengyun")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("pinwang")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("fajue")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("juntaida")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("bochuanglixiang")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("kaifulong")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("xinmeng")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("huiying")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("dudu")){
                        // Swap variant: x takes raw y and y takes negated raw x, while the gyro x
                        // and y are swapped without negation.
                        accData_tmp[0] = m_accData[1];
                        accData_tmp[1] = -m_accData[0];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = m_linear_accData[1];
                        linear_accData_tmp[1] = -m_linear_accData[0];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[1] = m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("pufangda")){
                        accData_tmp[0] = m_accData[1];
                        accData_tmp[1] = -m_accData[0];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = m_linear_accData[1];
                        linear_accData_tmp[1] = -m_linear_accData[0];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[1] = m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("yunzhi")){
                        accData_tmp[0] = m_accData[1];
                        accData_tmp[1] = -m_accData[0];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = m_linear_accData[1];
                        linear_accData_tmp[1] = -m_linear_accData[0];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[1] = m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("xinfengweiye")){
                        accData_tmp[0] = m_accData[1];
                        accData_tmp[1] = -m_accData[0];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = m_linear_accData[1];
                        linear_accData_tmp[1] = -m_linear_accData[0];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[1] = m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }else if(CAR_ID.equals("hebu")){
                        accData_tmp[0] = m_accData[1];
                        accData_tmp[1] = -m_accData[0];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = m_linear_accData[1];
                        linear_accData_tmp[1] = -m_linear_accData[0];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[1] = m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;

                    }else if(CAR_ID.equals("mesada")){

                        // Swaps x and y and negates all three axes for both accelerations and the
                        // gyro.
                        accData_tmp[0] = -m_accData[1];
                        accData_tmp[1] = -m_accData[0];
                        accData_tmp[2] = -m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[1];
                        linear_accData_tmp[1] = -m_linear_accData[0];
                        linear_accData_tmp[2] = -m_linear_accData[2];

                        gyroData_tmp[0] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[2] = -m_gyroData[2]*180 / Math.PI;

                    }else if(CAR_ID.equals("tianzhiyan")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;

                    }else if(CAR_ID.equals("dienjie")){
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] = -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] = -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }
                    else{
                        // Any other CAR_ID uses the same mapping as the negate-x-and-y branches.
                        accData_tmp[0] = -m_accData[0];
                        accData_tmp[1] = -m_accData[1];
                        accData_tmp[2] = m_accData[2];
                        linear_accData_tmp[0] = -m_linear_accData[0];
                        linear_accData_tmp[1] =  -m_linear_accData[1];
                        linear_accData_tmp[2] = m_linear_accData[2];
                        gyroData_tmp[0] = -m_gyroData[0]*180 / Math.PI;
                        gyroData_tmp[1] =  -m_gyroData[1]*180 / Math.PI;
                        gyroData_tmp[2] = m_gyroData[2]*180 / Math.PI;
                    }
                }
                // Read after the lock is released, so sensor callbacks are not blocked by the
                // location lookup.
                Location loc_gps = m_locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // Defaults to no new fix; indexes 0 to 4 keep their values from the last accepted
                // fix.
                gpsData_tmp[5]=-1;
                if(loc_gps!=null){
                    curgpstime = loc_gps.getTime();

                    // A fix is taken only when its timestamp is more than 500 ms after the last
                    // one taken.
                    if(curgpstime - lastgpstime>500){
                        // Example: an accuracy of 10 m gives 2.0 in both [0] and [1].
                        gpsData_tmp[0] = loc_gps.getAccuracy() / 5.0f;
                        gpsData_tmp[1] = gpsData_tmp[0];
                        gpsData_tmp[2] = loc_gps.getLongitude();
                        gpsData_tmp[3] = loc_gps.getLatitude();

                        if (loc_gps.hasSpeed()) {
                            gpsData_tmp[4] = loc_gps.getSpeed();
                            // The 360 check follows the 16 check, so it wins when both hold: a
                            // count of 400 gives -1, a count of 20 gives 0.
                            if (m_last_speed_cnt > 2 * 8) {
                                gpsData_tmp[4] = 0;
                            }
                            if (m_last_speed_cnt > 2 * 180) {
                                gpsData_tmp[4] = -1;
                            }
                        } else {
                            // A fix without speed reports -1 regardless of the counter.
                            gpsData_tmp[4] = -1;
                        }
                        gpsData_tmp[5]=1;

                        // Updated only inside this branch, so the same getLastKnownLocation result
                        // returned again is not counted twice.
                        lastgpstime = curgpstime;
                        m_last_speed_cnt++;
                    }
                }

                //回调数据给主线程UI
                curtick = System.currentTimeMillis();
                // process_step runs only when more than DEAL_DELAY ms have passed since the last
                // call and the service is still running; passes in between refresh the inputs
                // without processing.
                if((curtick - lasttick > DEAL_DELAY) &&  m_bRuning){

                    // The native call runs on the worker thread, outside m_senDataLock, reading
                    // the _tmp arrays that only the worker writes.
                    final DetectorOutput output = swig_adas.process_step(accData_tmp,
                            linear_accData_tmp,
                            gyroData_tmp,
                            gpsData_tmp);

                    lasttick = curtick;
                    if(m_outputListener!= null){
                        // A new Handler on the main looper is made per result; output is final so
                        // the posted Runnable can capture it.
                        Handler h = new Handler (Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                m_outputListener.OnOutPut(output);
                            }
                        });

                    }
                }
            }
        }
    };

    /** 停止服务*/
    public void stop(){
        // Cleared first so the worker exits at its next check; notify then wakes it from wait, and
        // join gives it up to 300 ms to finish before the rest is torn down.
        m_bRuning = false;
        AdasUtils.d(TAG, "adas so release 2 6");
        try {
            if(m_processthread!=null){
                synchronized (m_senDataLock) {
                    m_senDataLock.notify();
                }
                m_processthread.join(300);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AdasUtils.d(TAG, "adas so release 2 0");
        m_processthread = null;
        AdasUtils.d(TAG, "adas so release 2 1");

        if(m_sm!=null){
            if(m_accListener!=null){
                m_sm.unregisterListener(m_accListener);
            }
        }
        AdasUtils.d(TAG, "adas so release 2 2");

        if(m_sm!=null){
            if(m_gyroListener!=null){
                m_sm.unregisterListener(m_gyroListener);
            }
        }
        AdasUtils.d(TAG, "adas so release 2 3");

        // 停止监听
        if (m_locManager != null&&locationListener!=null) {
            m_locManager.removeUpdates(locationListener);
        }
        AdasUtils.d(TAG, "adas so release 2 4");
        Log.i(TAG + " gps", "status removeUpdates on stop");

        // The stream is flushed and closed only if set; any error is printed and teardown
        // continues.
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.flush();
                mFileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(mDataThread!=null){
            // quitSafely exists only from API 18. Older versions quit at once.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mDataThread.quitSafely();
            } else {
                mDataThread.quit();
            }

            mDataThread = null;
        }
        if(mDataHandler!=null){
            mDataHandler = null;
        }

        // Clearing these references after the listeners are removed lets a later init build fresh
        // ones.
        m_sm = null;
        m_locManager = null;
        m_accelerSensor = null;
        m_linear_accelerSensor = null;
        m_GyroSensor  = null;
        m_context = null;

        // Native release comes after the worker has been stopped and joined, since the worker
        // calls into the library; m_sInited is cleared after it so a later init can run again.
        swig_adas.adas_jni_exit();
        AdasUtils.d(TAG, "adas so release 2 5");
        m_sInited = false;
        flag = false;
        mGpsStartTime = -1L;
        mNowTime = -1L;
        index = 0;
    }
    /** 设置监听*/
    public void setListener(AdasOutPutListener ouput, SensorEventListener acclistener, SensorEventListener linear_accListener_out, SensorEventListener gyrolistener){
        // Any argument may be null, since each callback checks its listener before use; it can be
        // called before or after init, as the callbacks read these fields on every event.
        m_outputListener = ouput;
        m_accListener_out = acclistener;
        m_linear_accListener_out = linear_accListener_out;
        m_gyroListener_out = gyrolistener;
    }
}
