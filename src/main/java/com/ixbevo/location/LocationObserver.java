/*
 * Keeps one shared Baidu LocationClient, set up for periodic fixes with address data, and sends
 * those fixes to a single BDLocationListener. getInstance builds the client on the first call. On
 * later calls with a different listener, it moves the registration so that only the newest
 * listener gets fixes. start and stop then turn the stream of fixes on and off.
 */
package com.ixbevo.location;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationObserver {
	private static final String TAG = "LocationObserver";
	private static final int SCAN_SPAN_MS = 3*1000 ;
	private static final boolean DEBUG = true;
    private LocationClient locationClient;
    private LocationClientOption locationOption;
	public BDLocationListener locationListener;
	private static LocationObserver instance;

	/**
	 * This constructor is public, so calling it directly builds a second client outside the shared
	 * instance that getInstance returns.
	 */
	public LocationObserver(Context context,BDLocationListener localitionListener){
		init(context,localitionListener);
	}

	public static LocationObserver getInstance(Context context,BDLocationListener localitionListener){
		// Locking on the class means two concurrent first calls cannot both see null and build two
		// clients.
		synchronized (LocationObserver.class){
			if (instance == null){
				// Only the first caller's context is used; the contexts passed on later calls are
				// ignored.
				instance = new LocationObserver(context,localitionListener);
			} else if (instance.locationListener != localitionListener) {
				// The activity that asks now gets the fixes, not the first caller.
				instance.locationClient.unRegisterLocationListener(instance.locationListener);
				instance.locationListener = localitionListener;
				instance.locationClient.registerLocationListener(localitionListener);
			}
		}
		return instance;
	}
	
	/**初始化
	 * @param context   getApplicationContext ，避免被绑定到一个 Activity 的生命周期而造成内存泄漏
	 */
	private void init(Context context,BDLocationListener localitionListener){
		locationClient = new LocationClient(context.getApplicationContext());
		locationListener = localitionListener;
		//注册监听函数
		locationClient.registerLocationListener(locationListener);
		locationOption = new LocationClientOption();
		locationOption.setOpenGps(true );
		locationOption.setCoorType("bd09ll");//设置坐标类型
		locationOption.setScanSpan(SCAN_SPAN_MS);//设置发起定位请求的间隔时间为3s（3000ms）
		locationOption.setIsNeedAddress(true );
		locationClient.setLocOption(locationOption);		//应用定位参数
	}

	public void start(){
		// Fixes go to whichever listener getInstance registered most recently.
		locationClient.start();		//开始定位
		if (DEBUG) Log.i(TAG, "start");
	}

	public void stop(){
		// Stopping leaves the listener registered, so a later start delivers fixes to the same
		// listener again.
		locationClient.stop();
		if (DEBUG) Log.i(TAG, "stop");
	}

}
