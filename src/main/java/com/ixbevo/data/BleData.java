/*
 * Holds one sensor reading as text fields, plus location and a millisecond timestamp, built from a
 * MonitorRecord or filled through setters. toForecastData turns the reading into a ForecastData by
 * parsing the text back into numbers. It returns null when any number fails to parse.
 */
package com.ixbevo.data;

import android.text.format.DateFormat;
import android.util.Log;

import com.ixbevo.sensor2.MonitorRecord;

import java.io.Serializable;

public class BleData implements Serializable{
    private static final String TAG = "BleData";
    private long id;
    private String temp;        // 温度
    private String humidity;    // 湿度
    private String pressure;    // 气压
    private String uvi;         // 紫外线指数

    private String lat;
    private String lng;
    private String location;

    private long time;          // 获取时间戳
    private String uploaded;        // 服务器是否需要上传

    /**
     * Date pattern of year, month, day and hour, so readings taken within the same clock hour
     * format to the same time string in toForecastData.
     */
    final String dateFormat = "yyyyMMddHH";

    /**
     * Copies the record's four measurements as strings by concatenating each with an empty string;
     * id, lat, lng, location and uploaded are left unset.
     */
    public BleData(MonitorRecord result) {
        setUvi("" + result.getUvIndex());
        setPressure("" + result.getPressure());
        setTemp("" + result.getTemperature());
        setHumidity("" + result.getHumidity());
        // Stored as milliseconds, the unit DateFormat.format expects later, so a record timestamp
        // of 1500 becomes 1500000; the long literal keeps the product in long arithmetic.
        setTime(result.getTimestamp() * 1000L);
    }

    public BleData() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getPressure() {
        return pressure;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public String getUvi() {
        return uvi;
    }

    public void setUvi(String uvi) {
        this.uvi = uvi;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUploaded() {
        return uploaded;
    }

    public void setUploaded(String isUploaded) {
        this.uploaded = isUploaded;
    }

    @Override
    public String toString() {
        return "BleData{" +
                "_id=" + id +
                ", temp='" + temp + '\'' +
                ", humdity='" + humidity + '\'' +
                ", pressure='" + pressure + '\'' +
                ", uvi='" + uvi + '\'' +
                ", lat='" + lat + '\'' +
                ", lng='" + lng + '\'' +
                ", location='" + location + '\'' +
                ", isUploaded='" + uploaded + '\'' +
                ", time=" +  time +
                '}';
    }

    /**
     * Parses pressure, humidity and temperature as doubles and formats time with the hourly
     * pattern; uvidx and ws of the result stay at their defaults. Callers must expect null, which
     * is returned after a NumberFormatException is logged.
     */
    public ForecastData toForecastData() {
        ForecastData forecastData = null;
        try {
            forecastData = new ForecastData();
            forecastData.setP(Double.parseDouble(getPressure()));
            forecastData.setRh(Double.parseDouble(getHumidity()));
            forecastData.setTime(DateFormat.format(dateFormat, time).toString());
            forecastData.setTmp(Double.parseDouble(getTemp()));
            // The UV text is parsed as a float and then cast, which drops the fraction toward
            // zero, so "3.9" gives 3; a missing value gives 0.
            if (getUvi() != null) {
                forecastData.setUvg((int) Float.parseFloat(getUvi()));
            } else {
                forecastData.setUvg(0);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, e.toString());
            forecastData = null;
        }

        return forecastData;
    }
}
