/*
 * Holds one forecast point as numbers, namely p, tmp, rh, uvg, uvidx and ws, plus a time string.
 * It is filled by parseFromJson or by BleData.toForecastData, which maps pressure to p, humidity
 * to rh, temperature to tmp and UV to uvg.
 */
package com.ixbevo.data;

import com.ixbevo.net.JsonObject;

import org.json.JSONObject;

@JsonObject
public class ForecastData {

	private String time;
	private double p;
	private double tmp;
	private double rh;
	private int uvidx;
	private double ws;
	private int uvg;

	/**
	 * obj must be non-null. Missing numeric keys give NaN from optDouble and 0 from optInt. uvidx
	 * and ws are not read and keep their earlier values.
	 */
	public void parseFromJson(JSONObject obj){

		setP(obj.optDouble("p"));
		setRh(obj.optDouble("rh"));
		setTime(obj.optString("time"));
		setUvg(obj.optInt("uvg"));
		setTmp(obj.optDouble("tmp"));
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setP(double p) {
		this.p = p;
	}

	public void setTmp(double tmp) {
		this.tmp = tmp;
	}

	public void setRh(double rh) {
		this.rh = rh;
	}

	public void setUvidx(int uvidx) {
		this.uvidx = uvidx;
	}

	public void setWs(double ws) {
		this.ws = ws;
	}

	public void setUvg(int uvg) {
		this.uvg = uvg;
	}

	public String getTime() {
		return time;
	}

	public double getP() {
		return p;
	}

	public double getTmp() {
		return tmp;
	}

	public double getRh() {
		return rh;
	}

	public int getUvidx() {
		return uvidx;
	}

	public double getWs() {
		return ws;
	}

	public int getUvg() {
		return uvg;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ForcastData{");
		sb.append("time='").append(time).append('\'');
		sb.append(", p=").append(p);
		sb.append(", tmp=").append(tmp);
		sb.append(", rh=").append(rh);
		sb.append(", uvidx=").append(uvidx);
		sb.append(", ws=").append(ws);
		sb.append(", uvg=").append(uvg);
		sb.append('}');
		return sb.toString();
	}
}
