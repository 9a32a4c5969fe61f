/*
 * Tracks GPS fixes and a vehicle speed for the ADAS code, merging location updates with speeds
 * pushed from OBD through setObdSpeed. Location callbacks fill a shared GpsInfo, and
 * satellite-status callbacks count the satellites used in the fix. A fix counts as valid only when
 * that count is at least 4. getGpsInfo is meant to be polled: each call advances the count of
 * polls since the last OBD speed, and once that count passes 30 the GPS speed is used instead.
 * release removes both listeners.
 */
package com.drarilio.adas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.drarilio.adas.util.LogUtil;
import com.drarilio.data.GpsInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AdasGps {
	private Context mContext;
	private LocationManager locManager;
	private LocationListener myLocListener;

	/**
	 * -1 marks an unknown speed.
	 */
	private float speed = -1.0f;
	/**
	 * Threshold at or below which getGpsInfo forces the speed to 0; a value of 0 disables it.
	 */
	private float stopGoSpeed;

	private GpsInfo gpsInfo;
	private GpsStatus mGpsStatus;
	private int mSitelliteCount;

	/**
	 * Valid-fix polls since the last location callback; more than 50 means fixes have stalled.
	 */
	private int l_gps_cnt = 0;
	/**
	 * getGpsInfo calls since the last setObdSpeed; above 30, OBD speed counts as lost.
	 */
	private int mObdLostCnt = 0;

	/**
	 * Time of the last valid fix in seconds; -1 until one arrives.
	 */
	private long mTime = -1;

	@SuppressLint("MissingPermission")
	public AdasGps(Context context) {

		mContext = context;
		locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		myLocListener = new MyLocationListener();
		gpsInfo = new GpsInfo();
		stopGoSpeed = 0; // 启停车速范围 停车则速为0

		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, myLocListener);
		mTime = -1;

		try {
			Looper looper;
			// Callbacks go to the caller's looper, or to the main looper when the caller has none.
			if ((looper = Looper.myLooper()) == null) {
				looper = mContext.getMainLooper();
			}

			try {
				locManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null);
			} catch (Throwable t) {
			}

			List<String> list = locManager.getAllProviders();
			if (list != null && list.size() != 0) {
				if (list.contains(LocationManager.GPS_PROVIDER)) {
					locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 900, 0, myLocListener, looper);

					locManager.addGpsStatusListener(mGpsStatusListener);
				}
			}
		} catch (SecurityException err) {
		} catch (Throwable t) {
		}
	}

	private void updateLoc(Location location) {
		l_gps_cnt = 0;
		// No location, or fewer than 4 satellites used: the fix is flagged invalid and stamped
		// with wall-clock seconds. The speed is cleared to -1 only while OBD is also lost.
		if(null == location || mSitelliteCount < 4){
			gpsInfo.setFlag(0);
			if(mObdLostCnt > 30){
				gpsInfo.setSpeed(-1.0f);
				setSpeed(-1.0f);
			}

			gpsInfo.setTime(new Date().getTime() / 1000);
			return;
		}

		// The GPS speed, in m/s, replaces speed only after more than 30 polls without OBD.
		if(mObdLostCnt > 30) {
			speed = location.getSpeed();
			gpsInfo.setSpeed(speed);
		}

		gpsInfo.setFlag(1); //有效
		gpsInfo.setLat((float) location.getLatitude());
		gpsInfo.setLon((float) location.getLongitude());
		mTime = location.getTime() / 1000;
		gpsInfo.setTime(mTime);
		gpsInfo.setHeading(location.getBearing());
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void release() {

		if (locManager != null) {
			locManager.removeUpdates(myLocListener);
			locManager.removeGpsStatusListener(mGpsStatusListener);
		}

		mTime = -1;
		stopGoSpeed = 0;
	}

	private GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					mGpsStatus = locManager.getGpsStatus(mGpsStatus);
					Iterable<GpsSatellite> iter = mGpsStatus.getSatellites();
					int sitellite = 0;
					int maxSate = mGpsStatus.getMaxSatellites();

					// 只统计参与定位的卫星
					Iterator<GpsSatellite> itr = iter.iterator();
					// Stops at getMaxSatellites, so the count never exceeds that bound.
					while (itr.hasNext() && sitellite < maxSate) {
						if (itr.next().usedInFix()) {
							sitellite++;
						}
					}
					mSitelliteCount = sitellite;
					break;
			}
		}
	};

	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			updateLoc(loc);
		}

		@Override
		public void onProviderDisabled(String provider) {
			LogUtil.logE("GPS provider disabled: " + provider);
            gpsInfo.setFlag(0);
            // A disabled provider sets flag 0 and a speed of 20.
            gpsInfo.setSpeed(20);
			setSpeed(20);
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:

					gpsInfo.setFlag(0);
					if(mObdLostCnt > 30) {
						gpsInfo.setSpeed(-1.0f);
						setSpeed(-1.0f);
					}
					Log.e("Adas", "Gps out of service");
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:

					gpsInfo.setFlag(0);
					if(mObdLostCnt > 30) {
						gpsInfo.setSpeed(-1.0f);
						setSpeed(-1.0f);
					}
					Log.e("Adas", "Gps temporarily unavilable");
					break;
				case LocationProvider.AVAILABLE:
					break;
			}
		}
	}

	public void setObdSpeed(float speed) {
		mObdLostCnt = 0;
		this.speed = speed;
		gpsInfo.setSpeed(speed);
	}

	public GpsInfo getGpsInfo() {
		++mObdLostCnt;
		// Resets to 100 rather than 0 so the counter stays above 30 and OBD remains considered
		// lost.
		if (mObdLostCnt > 10000){ //防止数值过大溢出
			mObdLostCnt = 100;
		}

		if (gpsInfo.getFlag() == 1 && mSitelliteCount >= 4) {
			++l_gps_cnt;
			if (l_gps_cnt > 10000){
				l_gps_cnt = 100;
			}

			// Stalled fixes while OBD is lost set the reported speed to 0. The internal speed
			// becomes 8.055555 if it was above 7.777778, otherwise 0; for example, 10 becomes
			// 8.055555.
			if (l_gps_cnt > 50 && mObdLostCnt > 30) {
				if(speed > 7.777778f){
					gpsInfo.setSpeed(0);
					setSpeed(8.055555f);
				}else {
					gpsInfo.setSpeed(0);
					setSpeed(0.0f);
				}

				l_gps_cnt = 0;
				gpsInfo.setTime(mTime);
			}
		} else //no gps
		{
			gpsInfo.setTime(new Date().getTime() / 1000);
		}

		//当启停车速设置 并且 当前车速在启停车速范围内，此车速为0
		if (stopGoSpeed != 0 ){
			float stopSpeed = gpsInfo.getSpeed();
			// For example, with stopGoSpeed 2 and a reported speed of 1.5, both speeds become 0; a
			// reported -1 also qualifies.
			if(stopSpeed <= stopGoSpeed) {
				gpsInfo.setSpeed(0);
				setSpeed(0);
			}
		}

		return gpsInfo;
	}

	/**
	 * 设置车速，如果小于该范围则速度为0
	 */
	public void setStopGoSpeed(float speed){
		stopGoSpeed = speed;
	}
}
