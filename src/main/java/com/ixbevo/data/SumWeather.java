/*
 * Holds one summary span with begin and end texts, a tip and a weather code, all set only through
 * setters.
 */
package com.ixbevo.data;

public class SumWeather {
	
	private String begin;
	private String end;
	private String tip;
	private String wcode;
	
	public String getBegin() {
		return begin;
	}
	public void setBegin(String begin) {
		this.begin = begin;
	}
	public String getEnd() {
		return end;
	}
	public void setEnd(String end) {
		this.end = end;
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
	 * Labels begin and end with the key names tbegin and tend and prints wcode last.
	 */
	@Override
	public String toString() {
		return "Sum_w{" +
				"tbegin='" + begin + '\'' +
				", tend='" + end + '\'' +
				", tip='" + tip + '\'' +
				", wcode='" + wcode + '\'' +
				'}';
	}
	
}
