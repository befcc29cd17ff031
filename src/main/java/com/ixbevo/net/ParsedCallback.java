package com.ixbevo.net;

import com.squareup.okhttp.ResponseBody;

/**
 * A  callback is used to response asynchronous http  data request
 * 
 */
public interface  ParsedCallback<T extends ApiResponse> {

	/**
	 * parsed http response for a object extends from {@link ApiResponse}
	 * @param response http response
	 * @return return value that extented from {@link ApiResponse}
	 * @throws Exception throw a exception whatever, will calling method onFailure
	 */
	public T parse(ResponseBody response)throws Exception;
	
    /**
     * Called when request is executed on main thread
     * 
     * @param response http request's results
     */
    public void onSuccess(T response);
    
    /**
     * Runs on the main thread for request errors and parse exceptions, even after the caller's
     * context has been collected.
     */
    public void onFailure(Exception exception);

}
