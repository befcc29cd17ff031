/*
 * Checked exception carrying an integer error code, optionally with a message or a cause. The
 * constants from 1984 to 1999 are the locally raised codes. getErrorCode returns whichever code
 * the constructor received, whether it is local or not.
 */
package com.bradalin.service;

public class ACException extends Exception {

    // local errors
    public static int CHECK_CRC_FAILURE = 1984;
    public static int CONNECTED_FIRST = 1985;
    public static int NO_WIFI_CONNECTED = 1986;
    public static int NO_NETWORK_AVAILABLE = 1987;
    public static int LOCAL_DEVICE_OFFLINE = 1988;
    public static int INVALID_PAYLOAD = 1989;
    public static int ENTRY_EMPTY = 1990;
    public static int INVALID_PARAMETERS = 1991;
    public static int NO_LOGIN = 1992;
    public static int TIMEOUT = 1993;
    public static int MARSHALLER_EMPTY = 1994;
    public static int MARSHAL_ERROR = 1995;
    public static int UNMARSHAL_ERROR = 1996;
    public static int WRONG_PAYLOAD_FORMAT = 1997;
    public static int INTERNET_ERROR = 1998;
    public static int INTERNAL_ERROR = 1999;

    /**
     * Set once by every constructor, and no shown method changes it afterwards.
     */
    private int errorCode;

    public ACException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public ACException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ACException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
