/*
 * Holds one summary with begin and end texts, a tip and a weather code, read from the JSON keys
 * tbegin, tend, tip and wcode.
 */
package com.ixbevo.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PageOneSum {

	private String end;
	private String begin;
	private String tip;
	private String wcode;

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getBegin() {
		return begin;
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getWcode() {
		return wcode;
	}

	public void setWcode(String wcode) {
		this.wcode = wcode;
	}

	/**
	 * json must be non-null; missing keys leave empty strings, and every call overwrites all four
	 * fields.
	 */
	public void parseFromJson(JSONObject json) throws JSONException {
		begin = json.optString("tbegin");
		end = json.optString("tend");
		tip = json.optString("tip");
		wcode = json.optString("wcode");
	}

	@Override
	public String toString() {
		return "PageOneSum [tend=" + end + ", tbegin=" + begin + ", tip=" + tip
				+ ", wcode=" + wcode + "]";
	}

}
