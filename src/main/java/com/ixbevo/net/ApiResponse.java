/*
 * Contract for parsed replies: a status code and message.
 */
package com.ixbevo.net;

public interface ApiResponse {
	public int getCode();
	public String getMessage();
}
