/*
 * Holds one hourly weather entry: numeric readings for pressure, air quality, humidity, st, wind
 * direction and wind speed, plus the time, the weather names and class. For wind, aqi, humidity
 * and st it keeps both a tip text and an integer tip code. Everything is set and read through
 * plain accessors with no parsing or checks, so numeric fields read 0 and strings read null until
 * set. toString prints the fields under snake-case labels such as tip_wind_code.
 */
package com.ixbevo.data;

public class Weather24h {

    /**
     * A whole number, unlike aqi and st, which are floats, so a caller holding a fractional
     * pressure must convert it before calling setAirp.
     */
    private int airp;   //气压
    private float aqi;          // 空气质量
    private int hum;            // 湿度
    private float st;
    private String time;        // 时间
    /**
     * Pressure has a tip text but, unlike the other four tips, no matching integer code field.
     */
    private String tipAirp;      // 气压描述
    private String tipAqi;
    private String tipHum;       // 湿度
    private String tipSt;
    private String tipWind;      // 风向风速描述
    private String wclass;
    private String wcn;         // 天气中文名称
    private String wcode;
    /**
     * Direction as a float, kept apart from its text form in wdirdesc.
     */
    private float wdir;
    private String wdirdesc;    // 风向描述
    private String wen;         // 天气英文名称
    private float ws;           // 风速
    /**
     * Integer codes paired with tipWind, tipAqi, tipHum and tipSt. Each code is set independently
     * of its text, so the two disagree if only one of them is updated.
     */
    private int tipWindCode;
    private int tipAqiCode;
    private int tipHumCode;
    private int tipStCode;

    /**
     * Code accessors do no range checks; any int is stored and returned as given.
     */
    public int getTipWindCode() {
        return tipWindCode;
    }

    public void setTipWindCode(int tipWindCode) {
        this.tipWindCode = tipWindCode;
    }

    public int getTipAqiCode() {
        return tipAqiCode;
    }

    public void setTipAqiCode(int tipAqiCode) {
        this.tipAqiCode = tipAqiCode;
    }

    public int getTipHumCode() {
        return tipHumCode;
    }

    public void setTipHumCode(int tipHumCode) {
        this.tipHumCode = tipHumCode;
    }

    public int getTipStCode() {
        return tipStCode;
    }

    public void setTipStCode(int tipStCode) {
        this.tipStCode = tipStCode;
    }

    public int getAirp() {
        return airp;
    }

    public void setAirp(int airp) {
        this.airp = airp;
    }

    public float getAqi() {
        return aqi;
    }

    public void setAqi(float aqi) {
        this.aqi = aqi;
    }

    public int getHum() {
        return hum;
    }

    public void setHum(int hum) {
        this.hum = hum;
    }

    public float getSt() {
        return st;
    }

    public void setSt(float st) {
        this.st = st;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTipAirp() {
        return tipAirp;
    }

    public void setTipAirp(String tipAirp) {
        this.tipAirp = tipAirp;
    }

    public String getTipAqi() {
        return tipAqi;
    }

    public void setTipAqi(String tipAqi) {
        this.tipAqi = tipAqi;
    }

    public String getTipHum() {
        return tipHum;
    }

    public void setTipHum(String tipHum) {
        this.tipHum = tipHum;
    }

    public String getTipSt() {
        return tipSt;
    }

    public void setTipSt(String tipSt) {
        this.tipSt = tipSt;
    }

    public String getTipWind() {
        return tipWind;
    }

    public void setTipWind(String tipWind) {
        this.tipWind = tipWind;
    }

    public String getWclass() {
        return wclass;
    }

    public void setWclass(String wclass) {
        this.wclass = wclass;
    }

    public String getWcn() {
        return wcn;
    }

    public void setWcn(String wcn) {
        this.wcn = wcn;
    }

    public String getWcode() {
        return wcode;
    }

    public void setWcode(String wcode) {
        this.wcode = wcode;
    }

    public float getWdir() {
        return wdir;
    }

    public void setWdir(float wdir) {
        this.wdir = wdir;
    }

    public String getWdirdesc() {
        return wdirdesc;
    }

    public void setWdirdesc(String wdirdesc) {
        this.wdirdesc = wdirdesc;
    }

    public String getWen() {
        return wen;
    }

    public void setWen(String wen) {
        this.wen = wen;
    }

    public float getWs() {
        return ws;
    }

    public void setWs(float ws) {
        this.ws = ws;
    }

    /**
     * The label W_24h matches the key used for the hourly list in WeekHourStatus.toString.
     */
    @Override
    public String toString() {
        return "W_24h [airp=" + airp + ", aqi=" + aqi + ", hum=" + hum
                + ", st=" + st + ", time=" + time + ", tip_airp="
                + tipAirp + ", tip_aqi=" + tipAqi + ", tip_hum=" + tipHum
                + ", tip_st=" + tipSt + ", tip_wind=" + tipWind + ", wclass="
                + wclass + ", wcn=" + wcn + ", wcode=" + wcode + ", wdir="
                + wdir + ", wdirdesc=" + wdirdesc + ", wen=" + wen + ", ws=" + ws
                + ", tip_wind_code=" + tipWindCode
                + ", tip_aqi_code=" + tipAqiCode
                + ", tip_hum_code=" + tipHumCode
                + ", tip_st_code=" + tipStCode
                + "]";
    }

}
