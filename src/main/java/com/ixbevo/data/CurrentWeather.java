/*
 * Holds current weather readings and texts as strings, filled from a JSON object by parseFromJson
 * or through setters, and serializable so an instance can be passed or stored whole. parseFromJson
 * reads each key with optString, so absent keys become empty strings rather than errors. The
 * weather code falls back to "00" when it is empty. getTemperature and setTemperature are a second
 * name for the tmp field.
 */
package com.ixbevo.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentWeather implements Serializable {
	/**
	 * Fixed serial version; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 7383537137186560380L;
	/**
	 * Not read by parseFromJson; only setAreaid changes it.
	 */
	private String areaid;
	private String wcode;
	private String tmp; // 温度
	private String wind;
	private String hum; // 湿度
	private String st;
	private String tipSt;
	private String aqi; // 空气质量
	private String tipAqi; // 空气质量分析
	private String wen; // 天气英文名称
	private String wcn; // 天气中文名称
	private String wtxt; // 天气描述
	private String bg;
	private String txtAqi; // 空气质量描述
	private String txtSt;
	private String time;
	private String upTime;

	private String wdirDesc;
	private String warn;
	
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAreaid() {
		return areaid;
	}

	public void setAreaid(String areaid) {
		this.areaid = areaid;
	}

	public String getWcode() {
		return wcode;
	}

	public void setWcode(String wcode) {
		this.wcode = wcode;
	}

	public String getTmp() {
		return tmp;
	}

	public void setTmp(String tmp) {
		this.tmp = tmp;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	/**
	 * Alias of getTmp; both read the same field, as setTemperature and setTmp write the same
	 * field.
	 */
	public String getTemperature() {
		return tmp;
	}

	public void setTemperature(String tmp) {
		this.tmp = tmp;
	}

	public String getWcn() {
		return wcn;
	}

	public void setWcn(String wcn) {
		this.wcn = wcn;
	}

	public String getHum() {
		return hum;
	}

	public void setHum(String hum) {
		this.hum = hum;
	}

	public String getSt() {
		return st;
	}

	public void setSt(String st) {
		this.st = st;
	}

	public String getTipSt() {
		return tipSt;
	}

	public void setTipSt(String tipSt) {
		this.tipSt = tipSt;
	}

	public String getAqi() {
		return aqi;
	}

	public void setAqi(String aqi) {
		this.aqi = aqi;
	}

	public String getTipAqi() {
		return tipAqi;
	}

	public void setTipAqi(String tipAqi) {
		this.tipAqi = tipAqi;
	}

	public String getWen() {
		return wen;
	}

	public void setWen(String wen) {
		this.wen = wen;
	}

	public String getWtxt() {
		return wtxt;
	}

	public void setWtxt(String wtxt) {
		this.wtxt = wtxt;
	}

	public String getBg() {
		return bg;
	}

	public void setBg(String bg) {
		this.bg = bg;
	}

	public String getTxtAqi() {
		return txtAqi;
	}

	public void setTxtAqi(String txtAqi) {
		this.txtAqi = txtAqi;
	}

	public String getTxtSt() {
		return txtSt;
	}

	public void setTxtSt(String txtSt) {
		this.txtSt = txtSt;
	}

	public String getWdirDesc() {
		return wdirDesc;
	}

	public void setWdirDesc(String wdirDesc) {
		this.wdirDesc = wdirDesc;
	}

	public String getWarn() {
		return warn;
	}

	public void setWarn(String warn) {
		this.warn = warn;
	}

	/**
	 * A null argument leaves every field as it was. Snake-case JSON keys map to camel-case fields,
	 * for example tip_aqi to tipAqi, and optString turns non-string values into text, so a numeric
	 * tmp of 23 is stored as "23". Each call overwrites every parsed field, using empty strings
	 * for keys this object lacks.
	 */
	public void parseFromJson(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {

			wcode = jsonObj.optString("wcode");
			wdirDesc = jsonObj.optString("wdirDesc");
			tmp = jsonObj.optString("tmp");
			hum = jsonObj.optString("hum");
			st = jsonObj.optString("st");
			wind = jsonObj.optString("wind");
			tipSt = jsonObj.optString("tip_st");
			aqi = jsonObj.optString("aqi");
			tipAqi = jsonObj.optString("tip_aqi");
			wen = jsonObj.optString("wen");
			wcn = jsonObj.optString("wcn");
			wtxt = jsonObj.optString("wtxt");
			bg = jsonObj.optString("bg");
			wcode = jsonObj.optString("wcode");
			txtAqi = jsonObj.optString("txt_aqi");
			txtSt = jsonObj.optString("txt_st");
			time = jsonObj.optString("time");
			warn = jsonObj.optString("warn");
			upTime = jsonObj.optString("upTime");
			// Default code used when the JSON gives no usable wcode, so a parsed object never
			// holds an empty wcode.
			if (wcode == null || wcode.length() == 0) {
				wcode = "00";
			}
		}
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	/**
	 * Labels use the JSON key names such as tip_st and txt_aqi rather than the field names.
	 */
	@Override
	public String toString() {
		return "CurrentWeather{" +
				"areaid='" + areaid + '\'' +
				", wcode='" + wcode + '\'' +
				", tmp='" + tmp + '\'' +
				", wind='" + wind + '\'' +
				", hum='" + hum + '\'' +
				", st='" + st + '\'' +
				", tip_st='" + tipSt + '\'' +
				", aqi='" + aqi + '\'' +
				", tip_aqi='" + tipAqi + '\'' +
				", wen='" + wen + '\'' +
				", wcn='" + wcn + '\'' +
				", wtxt='" + wtxt + '\'' +
				", bg='" + bg + '\'' +
				", txt_aqi='" + txtAqi + '\'' +
				", txt_st='" + txtSt + '\'' +
				", time='" + time + '\'' +
				", upTime='" + upTime + '\'' +
				", wdirDesc='" + wdirDesc + '\'' +
				", warn='" + warn + '\'' +
				'}';
	}
}
