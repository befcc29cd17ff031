package com.ixbevo.location;

import android.content.Context;
import android.util.Log;

import com.baidu.location.d_2;
import com.baidu.location.h_2;
import com.baidu.location.j;

public class LocationObserver {
	private static final String TAG = "LocationObserver";
	private static final int SCAN_SPAN_MS = 3*1000 ;
	private static final boolean DEBUG = true;
    private h_2 locationClient;
    private j locationOption;
	public d_2 locationListener;
	private static LocationObserver instance;

	public LocationObserver(Context context,d_2 localitionListener){
		init(context,localitionListener);
	}

	public static LocationObserver getInstance(Context context,d_2 localitionListener){
		synchronized (LocationObserver.class){
			if (instance == null){
				instance = new LocationObserver(context,localitionListener);
			}
		}
		return instance;
	}
	
	/**初始化
	 * @param context   getApplicationContext ，避免被绑定到一个 Activity 的生命周期而造成内存泄漏
	 */
	private void init(Context context,d_2 localitionListener){
		locationClient = new h_2(context.getApplicationContext());
		locationListener = localitionListener;
		//注册监听函数
		locationClient.b(locationListener);
		locationOption = new j();
		locationOption.b(true );
		locationOption.a("bd09ll");//设置坐标类型
		locationOption.a(SCAN_SPAN_MS);//设置发起定位请求的间隔时间为3s（3000ms）
		locationOption.a(true );
		locationClient.a(locationOption);		//应用定位参数
	}

	public void start(){
		locationClient.h();		//开始定位
		if (DEBUG) Log.i(TAG, "start");
	}

	public void stop(){
		locationClient.i();
		if (DEBUG) Log.i(TAG, "stop");
	}

}
