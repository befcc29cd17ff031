/*
 * Starts asynchronous HTTP calls through the shared client from WeatherOn.getHttpClient(). get and
 * post hand the raw body to a ResultCallback as an ApiResult, through GetCallback or PostCallback.
 * request instead lets a ParsedCallback turn the body into an ApiResponse, through ParseCallback.
 * Network work runs on OkHttp's threads, and each result or error is posted through mainHandler so
 * listeners run on the main thread. Callers' Contexts are held only in WeakReferences, and several
 * delivery steps call isContextAlive first so that results are dropped once the Context has been
 * collected.
 */
package com.ixbevo.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.ixbevo.weatheron.R;
import com.ixbevo.weatheron.WeatherOn;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

/**
 * HTTP请求工具类
 *
 */

public final class HttpUtils {
	
	private static final boolean DEBUG=true;
	private static final String TAG = "OkhttpUtils";
	private static final String APP_CODE="10001";
	public  static final int  MAX_RETRY_COUNT = 15;
	public static final String LOGIN_SUCCESS_MSG="MSG_LOGIN_SUCCESS";
    public static final String LOGOUT_SUCCESS_MSG="MSG_LOGOUT_SUCCESS";  
	private static String userName;
	@SuppressWarnings("unused")
	private static String userToken;
	
    
	/**
	 * Bound to the main Looper. The callbacks and tasks in this package post to it, so listeners
	 * run on the UI thread whichever OkHttp worker finished the call.
	 */
	final static Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpUtils() {};
    
    /**
     * Every form request is sent as a POST with a Content-Encoding: gzip header. A null builder is
     * replaced by an empty one, so the call still sends an empty form body.
     */
    private static Request buildRequest(Context context, String url, FormEncodingBuilder params) {
    	if (params == null) {
    		params = new FormEncodingBuilder();
        }
        return new Request.Builder()
    		.url(url)
    		.header("Content-Encoding", "gzip")
    		.post(params.build())
    		.build();
    	
    }
    
    private static Request buildRequest(Context context, String url, MultipartBuilder headers) {
    	if (headers == null) {
    		headers = new MultipartBuilder();
        }
        headers.type(MultipartBuilder.FORM);

        return new Request.Builder()
    		.url(url)
    		.header("Content-Encoding", "gzip")
    		.post(headers.build())
    		.build();
    }
    
    /******************************************************************************************
	以下为标准GET/POST请求
	******************************************************************************************/
    
    /**
     * GET 请求，用于不需要解析数据直接返回reponse的请求
     * 
     * @param context
     *            调用发起方Activity
     * @param url
     *            请求url
     * @param callback
     *            直接返回reponse，可以在后续阅读使用时判断响应code是否成功
     */
    public static void get(Context context, String url, final ResultCallback callback) {
    	Log.i(TAG, "get request url:" + url);
    	// Only a weak reference to the caller is kept, so a pending request does not stop an
    	// Activity from being collected.
    	final WeakReference<Context> contextHolder = new WeakReference<Context>(context);
		// Request.Builder defaults to GET when no method is set.
		Request req = new Request.Builder().url(url).build();
		// enqueue returns at once; GetCallback receives the outcome later on an OkHttp thread.
		WeatherOn.getHttpClient().newCall(req).enqueue(new GetCallback(contextHolder, callback));
    }
    
    /**
     * 
     * post 标准请求
     * 
     * @param context
     *            调用发起方Activity
     * @param url
     *            post请求url
     * @param params
     *            post请求参数
     * @param callback
     *            包括请求是否成功以及返回值
     */
    public static void post(final Context context, final String url, final FormEncodingBuilder params,
                            final ResultCallback callback) {
        
    	Log.i(TAG, "request url:" + url);
    	final WeakReference<Context> contextHolder = new WeakReference<Context>(context);
		
        // The form goes out as the POST body built by buildRequest, and PostCallback re-checks the
        // weak reference before the result reaches callback.
        WeatherOn.getHttpClient().newCall(buildRequest(context, url, params)).enqueue(new PostCallback(contextHolder, callback));
    }
    
    /******************************************************************************************
	以下为标准STANDARD发起HTTP请求TASK配置
	******************************************************************************************/
    
    /**
     * 解析http请求结果
     * 
     * @param context
     * @param url http request's url
     * @param params http request's parameters
     * @param callback parsed call back
     * @return http call
     */
    public static <T extends ApiResponse> Call request(final Context context, String url, FormEncodingBuilder params, final ParsedCallback<T> callback) {
        Log.i(TAG, "request url:" + url);
		final WeakReference<Context> contextHolder = new WeakReference<Context>(context);
        Request httpRequest = buildRequest(context, url, params);
        // The Call is returned so the caller can cancel it. A cancelled or failed call arrives in
        // ParseCallback.onFailure and from there reaches callback.onFailure.
        Call httpCall = WeatherOn.getHttpClient().newCall(httpRequest);
        httpCall.enqueue(new ParseCallback(callback, contextHolder, httpRequest));
        return httpCall;
        
    }
    
    /**
     * Logs the exception and posts an ErrorTask, so ParsedCallback.onFailure runs on the main
     * thread; unlike reportFailure it does not look at any Context.
     */
    static void reportParseFailure(final Exception error, ParsedCallback callback) {
        Log.e(TAG, error.toString());
        mainHandler.post(new ErrorTask(callback, error));
    }
    
    /**
     * Builds a result with no data and posts it through ResultTask, which checks the Context again
     * on the main thread. If the Context is already gone, nothing is delivered.
     */
    static void reportFailure(final Exception error, final WeakReference<Context> contextHolder, final ResultCallback callback) {
    	if (!isContextAlive(contextHolder)) {
            return;
        }
    	
        Log.e(TAG, "on request failed!", error);
        ApiResult failedResult = new ApiResult();
        // GetCallback and PostCallback leave the default code 0, so -1 lets a ResultCallback tell
        // this failure apart from a delivered body.
        failedResult.setCode(-1);
        
        String toastMessage = null;
		// message
        if (error instanceof SocketTimeoutException 
        		|| (error instanceof IOException && "Canceled".equals(error.getMessage()))) {
        }  else {
            if (error == null) {
                toastMessage = contextHolder.get()
                        .getString(R.string.friendly_error_toast);
            } else {
            	toastMessage = error.toString();
            }
        }
        
        mainHandler.post(new ResultTask(contextHolder, callback, failedResult));
    }
    
	/**
	 * 判断context是否已被回收，若任一已被回收，则返回FALSE同时记录日志
	 */
    static boolean isContextAlive(WeakReference<?> ... contexts) {
    	// A null varargs array counts as alive. Otherwise the first cleared reference ends the
    	// check with false and is logged with its index; for example, a cleared third argument
    	// logs index 2.
    	if (contexts != null) {
        	for (int i=0;i<contexts.length;i++) {
        		WeakReference<?> currentContext = contexts[i];
        		// Each entry must itself be non-null, because only its referent is tested.
        		if (currentContext.get() == null) {
        			Log.e(TAG, String.format("对象已被回收(参数%d)，请求结果未处理", i));
        			return false;
        		}
        	}
        }
    	return true;
    }
    
	@SuppressWarnings("unused")
	static boolean handleStatus(int status, String message, Context context) {
		return false;
	}
}
