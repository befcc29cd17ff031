/*
 * Holds one summary span with begin and end texts and a tip, set only through setters.
 */
package com.ixbevo.data;

public class SumAirp {
	
	private String begin;
	private String end;
	private String tip;
	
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
	/**
	 * Labels begin and end with the key names tbegin and tend.
	 */
	@Override
	public String toString() {
		return "Sum_airp{" +
				"tbegin='" + begin + '\'' +
				", tend='" + end + '\'' +
				", tip='" + tip + '\'' +
				'}';
	}
}
