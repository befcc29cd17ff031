/*
 * Carries the identity and signing data attached to a cloud request: domain, user id, client
 * platform details and, when built with a subdomain, a freshly generated signature. The
 * two-argument constructor fills only the domain, user and device fields, using Build and
 * DeviceUtil. The three-argument one chains to it, sets the subdomain and asks ACHelper for a
 * timestamp, timeout, nonce and signature, all stored as strings.
 */
package com.bradalin.service;

import android.os.Build;

import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.utils.DeviceUtil;

public class ACContext {

	/**
	 * Boxed, so it stays null until setMajorDomainId is called.
	 */
	private Long majorDomainId;
	private String majorDomain;
	private String subDomain;
	private String userId;
	private String traceId;
	private String traceStartTime;
	private String timestamp;
	private String timeout;
	private String signature;
	private String nonce;
	private String os;
	private String version;
	private String appName;
	private String deviceId;
	private ACHelper helper;
	
	public ACContext(String majorDomain, String subDomain, long userId) {
		// Runs the two-argument constructor first so the device fields are filled before signing.
		// The signature uses the token stored at construction time.
		this(majorDomain, userId);
		this.subDomain = subDomain;
		helper = new ACHelper();
		ACSignature sig = helper.genSignature();
        timestamp = String.valueOf(sig.getTimestamp());
        timeout = String.valueOf(sig.getTimeout());
        signature = sig.getSignature();
        nonce = sig.getNonce();
	}

	public ACContext(String majorDomain, long userId) {
		this.majorDomain = majorDomain;
		this.userId = String.valueOf(userId);
		// Reports the platform as "android:" followed by the device model.
		os = "android:" + Build.MODEL;
		version = DeviceUtil.getVersion();
		appName = DeviceUtil.getAppName();
		deviceId = DeviceUtil.getID();
	}

	public Long getMajorDomainId() {
		return majorDomainId;
	}

	public void setMajorDomainId(long majorDomainId) {
		this.majorDomainId = majorDomainId;
	}

	public String getMajorDomain() {
		return majorDomain;
	}

	public void setMajorDomain(String majorDomain) {
		this.majorDomain = majorDomain;
	}

	public String getSubDomain() {
		return subDomain;
	}

	public void setSubDomain(String subDomain) {
		this.subDomain = subDomain;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTraceId() {
		return traceId;
	}

	public String getTraceStartTime() {
		return traceStartTime;
	}

	/**
	 * Only the timestamp can be replaced: timeout, nonce and signature keep their constructor
	 * values and stay computed over the original timestamp.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getTimeout() {
		return timeout;
	}

	public String getSignature() {
		return signature;
	}
	
	public String getNonce(){
		return nonce;
	}
	
	public String getOs(){
		return os;
	}
	
	public String getVersion(){
		return version;
	}
	
	public String getAppName(){
		return appName;
	}
	
	public void setAppName(String appName){
		this.appName = appName;
	}
	
	public String getDeviceID(){
		return deviceId;
	}
}
