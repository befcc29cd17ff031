package com.ixbevo.net;

/**
 * A callback interface that used to response asynchronous http  request
 *
 */
public interface ResultCallback {

    /**
     * Called on the main thread with the request's result
     * 
     * @param result http request's results
     */
    public void onResult(ApiResult result);
    
}
