/*
 * Groups the hourly Weather24h list with six summary lists for pressure, air quality, humidity,
 * st, weather and wind. Each list is null until its setter runs. The getters return the stored
 * list itself rather than a copy.
 */
package com.ixbevo.data;

import java.util.List;

public class WeekHourStatus {

	private List<Weather24h> w24h;
	private List<SumAirp> sumAirp;
	private List<SumAqi> sumAqi;
	private List<SumHum> sumHum;
	private List<SumSt> sumSt;
	private List<SumWeather> sumWeather;
	private List<SumWind> sumWind;

	public List<Weather24h> getW24h() {
		return w24h;
	}

	public void setW24h(List<Weather24h> w24h) {
		this.w24h = w24h;
	}

	public List<SumAirp> getSumAirp() {
		return sumAirp;
	}

	public void setSumAirp(List<SumAirp> sum_airp) {
		this.sumAirp = sum_airp;
	}

	public List<SumAqi> getSumAqi() {
		return sumAqi;
	}

	public void setSumAqi(List<SumAqi> sumAqi) {
		this.sumAqi = sumAqi;
	}

	public List<SumHum> getSumHum() {
		return sumHum;
	}

	public void setSumHum(List<SumHum> sumHum) {
		this.sumHum = sumHum;
	}

	public List<SumSt> getSumSt() {
		return sumSt;
	}

	public void setSumSt(List<SumSt> sumSt) {
		this.sumSt = sumSt;
	}

	public List<SumWeather> getSumWeather() {
		return sumWeather;
	}

	public void setSumWeather(List<SumWeather> sum_w) {
		this.sumWeather = sum_w;
	}

	public List<SumWind> getSumWind() {
		return sumWind;
	}

	public void setSumWind(List<SumWind> sum_wind) {
		this.sumWind = sum_wind;
	}

	/**
	 * Each list prints through its own toString, so element output comes from Weather24h and the
	 * Sum classes; a null list prints as null.
	 */
	@Override
	public String toString() {
		return "WeekHourStatus{" +
				"W_24h=" + w24h +
				", sum_airp=" + sumAirp +
				", sum_aqi=" + sumAqi +
				", sum_hum=" + sumHum +
				", sum_st=" + sumSt +
				", sum_w=" + sumWeather +
				", sum_wind=" + sumWind +
				'}';
	}
}
