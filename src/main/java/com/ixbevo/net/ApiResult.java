package com.ixbevo.net;

/**
 * A HTTP request's result.
 *
 */
public class ApiResult {

    public static final int ERROR_CODE_9001 = 9001;
    public static final int ERROR_CODE_9002 = 9002;
    public static final int ERROR_CODE_9003 = 9003;
    public static final int ERROR_CODE_9004 = 9004;
    public static final int ERROR_CODE_9005 = 9005;
    public static final int ERROR_CODE_9006 = 9006;
    public static final int ERROR_CODE_9007 = 9007;
	public static final int ERROR_CODE_9009 = 9009;
	public static final int SERVER_ERROR_10000 = 10000;
    /**
     * Shares the value 10000 with SERVER_ERROR_10000, so a code alone cannot tell the two apart.
     */
    public static final int TIMEOUT_ERROR_10000 = 10000;
    public static final int ERROR_CODE_10001 = 10001;
    public static final int ERROR_CODE_10002 = 10002;
    public static final int ERROR_CODE_10003 = 10003;
    public static final int ERROR_CODE_10004 = 10004;

    
    /** (JsOn data) perhaps response json data; also perhaps error message */
    private String data;
    
    /** error code*/
    private int code;
    
    /** failed message */
    private String message;
    
    /**
     * Used for failures; data stays null.
     */
    public ApiResult() {
    }
    
    /**
     * GET and POST successes use this constructor, leaving code at 0; failures set -1.
     */
    public ApiResult (String data) {
        this.setData(data);
    }
    
    public String getData() {
        return data;
    }
    
    public void setData(String data) {
        this.data = data;
    }

    /**
     * get error code
     * 
     * @return
     */
    public int getCode() {
		return code;
	}

    /**
     * set error code
     * 
     * @param code
     *            error code
     */
	public void setCode(int code) {
		this.code = code;
	}
	
	
}
