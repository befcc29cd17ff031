/*
 * Turns a 10-byte sensor packet into weather readings and derived comfort values, and carries them
 * between Android components as a Parcelable. decodeRecord or decodeRecordAt passes the packet to
 * decodeData, which reads five 16-bit fields and runs the conversions in a fixed order:
 * temperature filtering, humidity, UV, barometer, then apparent temperature, comfort and risk,
 * each later step reading fields that earlier steps wrote. The temperature filter keeps its state
 * in the instance, so reusing one record for successive packets smooths the readings, while a new
 * or unparceled record starts unfiltered.
 */
package com.ixbevo.sensor2;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ixbevo.sensor.BarometerCalibration;

import java.util.List;

public class MonitorRecord implements Parcelable {
    public static final Parcelable.Creator<MonitorRecord> CREATOR = new MonitorRecordCreator();
    public static final int EXTENDED_PACKET_LENGTH = 14;
    /**
     * decodeRecord and decodeRecordAt accept only arrays of exactly this many bytes.
     */
    public static final int PACKET_LENGTH = 10;
    public static final int SHORT_PACKET_LENGTH = 10;
    double apparentTemperature;
    double barometerTemperature;
    double comfortLevel;
    double comfortPercent;
    double comfortTempF;
    double filteredTemp;
    /**
     * Stays 0 until the first temperature has been filtered; filteredTemp, lastFilterOutput,
     * previousRawTemp and smoothedTemp then carry filter state from one decode to the next, and
     * none of them is parceled or compared in equals.
     */
    int filterInitialized = 0;
    double humidity;
    double lastFilterOutput;
    double pressure;
    double previousRawTemp;
    double riskPercent;
    double smoothedTemp;
    double temperature;
    int timestamp;
    double uvIndex;
    /**
     * decodeData sets this true when its whole chain succeeds and never sets it false, so a failed
     * decode leaves the previous value.
     */
    boolean valid;
    double windSpeed;

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // Order and types must match MonitorRecordCreator.readRecord exactly; valid goes out as
        // int 1 or 0, and the filter state is not written.
        parcel.writeDouble(this.temperature);
        parcel.writeDouble(this.barometerTemperature);
        parcel.writeDouble(this.humidity);
        parcel.writeDouble(this.pressure);
        parcel.writeDouble(this.uvIndex);
        parcel.writeDouble(this.apparentTemperature);
        parcel.writeDouble(this.comfortTempF);
        parcel.writeDouble(this.comfortLevel);
        parcel.writeDouble(this.comfortPercent);
        parcel.writeDouble(this.riskPercent);
        parcel.writeDouble(this.windSpeed);
        parcel.writeInt(this.timestamp);
        if (this.valid) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public MonitorRecord() {
        // Temperatures, pressure, percentages and wind start at 0 with comfortLevel 1, and
        // timestamp is the current Unix time in whole seconds, truncated to int.
        this.temperature = 0.0d;
        this.barometerTemperature = 0.0d;
        this.humidity = 0.0d;
        this.pressure = 0.0d;
        this.uvIndex = 0.0d;
        this.apparentTemperature = 0.0d;
        this.comfortTempF = 0.0d;
        this.comfortLevel = 1.0d;
        this.comfortPercent = 0.0d;
        this.riskPercent = 0.0d;
        this.windSpeed = 0.0d;
        this.valid = false;
        this.timestamp = (int) (System.currentTimeMillis() / 1000);
    }

    public MonitorRecord(int timestamp) {
        // Same defaults as the no-argument constructor, but the caller's timestamp is stored as
        // given.
        this.temperature = 0.0d;
        this.barometerTemperature = 0.0d;
        this.humidity = 0.0d;
        this.pressure = 0.0d;
        this.uvIndex = 0.0d;
        this.apparentTemperature = 0.0d;
        this.comfortTempF = 0.0d;
        this.comfortLevel = 1.0d;
        this.comfortPercent = 0.0d;
        this.riskPercent = 0.0d;
        this.windSpeed = 0.0d;
        this.valid = false;
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return this.valid;
    }

    public double getTemperature() {
        return this.temperature;
    }

    public double getBarometerTemperature() {
        return this.barometerTemperature;
    }

    public double getHumidity() {
        return this.humidity;
    }

    public double getPressure() {
        return this.pressure;
    }

    public double getUvIndex() {
        return this.uvIndex;
    }

    public double getApparentTemperature() {
        return this.apparentTemperature;
    }

    public double getComfortTempF() {
        return this.comfortTempF;
    }

    public double getComfortLevel() {
        return this.comfortLevel;
    }

    public double getComfortPercent() {
        return this.comfortPercent;
    }

    public double getRiskPercent() {
        return this.riskPercent;
    }

    public double getWindSpeed() {
        return this.windSpeed;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    private boolean setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
        return true;
    }

    public boolean decodeRecord(byte[] data, double windSpeed) {
        // The length is checked before any read, so offsets 0 to 9 stay in bounds; timestamp is
        // left as it was.
        if (data.length != PACKET_LENGTH) {
            return false;
        }
        return decodeData(data, windSpeed);
    }

    public boolean decodeRecordAt(byte[] data, int timestamp) {
        // Unlike decodeRecord, timestamp is overwritten even when the length check fails, and wind
        // speed is fixed at 0, so the wind adjustment to apparent temperature never applies.
        this.timestamp = timestamp;
        if (data.length != PACKET_LENGTH) {
            return false;
        }
        return decodeData(data, 0.0d);
    }

    private boolean decodeData(byte[] data, double windSpeed) {
        boolean result = false;
        // Packet layout: bytes 0-1 hold barometer temperature and 2-3 pressure, both big-endian;
        // 4-5 humidity, little-endian; 6-7 UV, big-endian; 8-9 temperature, little-endian; each is
        // read as 0 to 65535.
        int rawBaroTemperature = readUnsignedShortBE(data, 0).intValue();
        int rawPressure = readUnsignedShortBE(data, 2).intValue();
        int rawHumidity = readUnsignedShortLE(data, 4).intValue();
        int rawTemperature = readUnsignedShortLE(data, 8).intValue();
        int rawUv = readUnsignedShortBE(data, 6).intValue();
        setWindSpeed(windSpeed);
        // && short-circuits, so when decodeBarometer fails for lack of calibration the apparent,
        // comfort and risk values keep their old contents, while temperature, humidity, UV, wind
        // speed and the filter state have already been updated.
        if (filterTemperature(rawTemperature) && decodeHumidity(rawHumidity) && decodeUvIndex(rawUv) && decodeBarometer(rawBaroTemperature, rawPressure) && computeApparentTemperature() && computeComfort() && computeRisk()) {
            this.valid = true;
            result = true;
        }
        return result;
    }

    // Converts the raw reading and smooths it against the previous readings.
    private boolean filterTemperature(int raw) {
        // Maps 0..65535 onto -46.85..128.87 using float arithmetic, so raw 32768 gives about
        // 41.01.
        double rawTemp = -46.85f + 175.72f * (raw / 65535.0f);
        if (this.filterInitialized != 0) {
            double abs = Math.abs(this.filteredTemp - rawTemp);
            // Past a 1-degree gap this works out to filteredTemp + (0.025 / abs) * (rawTemp -
            // filteredTemp), which moves the value exactly 0.025 toward the reading whatever the
            // gap, so a jump from 20 to 25 leaves 20.025.
            if (abs > 1.0d) {
                this.filteredTemp = 0.1d / abs * (0.25d * rawTemp) + this.filteredTemp * (1.0d - 0.25d * (0.1d / abs));
            } else {
                this.filteredTemp = rawTemp;
            }
        } else {
            this.filteredTemp = rawTemp;
        }
        double filterOutput;
        if (this.filterInitialized != 0) {
            // At steady state this stage returns its input: with filteredTemp, previousRawTemp and
            // lastFilterOutput all 20, (201 - 200 + 20) * 0.95238 gives 20; smoothedTemp then
            // moves a quarter of the way toward the output.
            filterOutput = 0.9523809523809523d * (10.049999999999999d * this.filteredTemp - 10.0d * this.previousRawTemp + this.lastFilterOutput);
            this.smoothedTemp = this.smoothedTemp * 0.75d + 0.25d * filterOutput;
        } else {
            // On the first call there is no history, so both stages start from the converted
            // reading.
            this.filterInitialized = 1;
            filterOutput = this.filteredTemp;
            this.smoothedTemp = filterOutput;
        }
        double abs2 = Math.abs(this.smoothedTemp - rawTemp);
        // Close to the reading, the gap sets the mix: a gap of 0.2 takes 80% from rawTemp and 20%
        // from smoothedTemp, so the smaller the gap, the closer the output sits to the reading.
        if (abs2 < 1.0d) {
            this.smoothedTemp = abs2 * this.smoothedTemp + (1.0d - abs2) * rawTemp;
        }
        // These are stored only after the output is computed, because the next call's difference
        // term needs this call's values.
        this.lastFilterOutput = filterOutput;
        this.previousRawTemp = this.filteredTemp;
        this.temperature = this.smoothedTemp;
        Log.i("data_raw", String.format("%.1f", Double.valueOf(rawTemp)) + " " + String.format("%.1f", Double.valueOf(this.smoothedTemp)) + "\n");
        return true;
    }

    private boolean decodeHumidity(int raw) {
        // Maps 0..65535 onto -6..119 percent with no clamping, so values below 0 or above 100 pass
        // through.
        this.humidity = -6.0f + (125.0f * (raw / 65535.0f));
        return true;
    }

    private boolean decodeUvIndex(int raw) {
        // The raw value is in hundredths, so 523 gives 5.23.
        this.uvIndex = raw / 100.0f;
        return true;
    }

    // Applies the barometer's compensation formulas using its calibration coefficients.
    private boolean decodeBarometer(int rawTemperature, int rawPressure) {
        List<Integer> firstCoefficients = BarometerCalibration.INSTANCE.firstCoefficients;
        List<Integer> secondCoefficients = BarometerCalibration.INSTANCE.secondCoefficients;
        // Returning false here stops decodeData's chain before the derived values are computed and
        // leaves valid unchanged.
        if (firstCoefficients == null || secondCoefficients == null) {
            Log.w("Weather-On", "Data notification arrived for barometer before it was calibrated.");
            return false;
        }
        // The first branch below indexes at least 8 and 3 entries and the second at least 8 and 4;
        // shorter lists throw ArrayIndexOutOfBoundsException.
        int[] first = new int[firstCoefficients.size()];
        for (int index = 0; index < firstCoefficients.size(); index++) {
            first[index] = firstCoefficients.get(index).intValue();
        }
        int[] second = new int[secondCoefficients.size()];
        for (int index = 0; index < secondCoefficients.size(); index++) {
            second[index] = secondCoefficients.get(index).intValue();
        }
        double computedPressure;
        double computedTemperature;
        // sensorType 0 selects the BMP180 formulas; any other value selects BMP280.
        if (BarometerCalibration.INSTANCE.sensorType == 0) {
            // BMP180 compensation
            long ac1 = first[0];
            long ac2 = first[1];
            long ac3 = first[2];
            long ac4 = first[3];
            long ac5 = first[4];
            long ac6 = first[5];
            long b1 = first[6];
            long b2 = first[7];
            long mb = second[0];
            long mc = second[1];
            long md = second[2];
            double x1 = ac5 * (rawTemperature - ac6) / Math.pow(2.0d, 15.0d);
            double b5 = mc * Math.pow(2.0d, 11.0d) / (md + x1) + x1;
            computedTemperature = (8.0d + b5) / 16.0d;
            double b6 = b5 - 4000.0d;
            double b3 = ((b2 * (b6 * b6 / Math.pow(2.0d, 12.0d)) / Math.pow(2.0d, 11.0d) + ac2 * b6 / Math.pow(2.0d, 11.0d)
                    + ac1 * 4L) * Math.pow(2.0d, 0L) + 2.0d) / 4.0d;
            double x3 = ac3 * b6 / Math.pow(2.0d, 13.0d);
            double b4 = ((long) ((b6 * b6 / Math.pow(2.0d, 12.0d) * b1 / Math.pow(2.0d, 16.0d) + x3 + 2.0d)
                    / Math.pow(2.0d, 2.0d) + 32768.0d) & ~0L) * ac4 / Math.pow(2.0d, 15.0d);
            double b7 = ((long) (rawPressure - b3) & ~0L) * 50000L;
            double p;
            if (b7 < -2.147483648E9d) {
                p = b7 * 2.0d / b4;
            } else {
                p = b7 / b4 * 2.0d;
            }
            double pressureX1 = p / Math.pow(2.0d, 8.0d) * (p / Math.pow(2.0d, 8.0d)) * 3038.0d / Math.pow(2.0d, 16.0d);
            double pressureX2 = -7357.0d * p / Math.pow(2.0d, 16.0d);
            computedPressure = (pressureX1 + pressureX2 + 3791.0d) / Math.pow(2.0d, 4.0d) + p;
            Log.i("sensor", "\tbmp-180:   t_a: " + computedTemperature / 10.0d + "  p_a: " + computedPressure + "\n");
        } else {
            // BMP280 compensation
            long digT1 = first[0];
            long digT2 = first[1];
            long digT3 = first[2];
            long digP1 = first[3];
            long digP2 = first[4];
            long digP3 = first[5];
            long digP4 = first[6];
            long digP5 = first[7];
            long digP6 = second[0];
            long digP7 = second[1];
            long digP8 = second[2];
            long digP9 = second[3];
            // The 16-bit raw values are shifted left 4 into a 20-bit range, so 0x8000 becomes
            // 0x80000.
            int adcT = rawTemperature << 4;
            int adcP = rawPressure << 4;
            double tFine = digT2 * (adcT / 16384.0d - digT1 / 1024.0d)
                    + (adcT / 131072.0d - digT1 / 8192.0d) * (adcT / 131072.0d - digT1 / 8192.0d) * digT3;
            double halfFine = tFine / 2.0d - 64000.0d;
            double offset = (digP5 * halfFine * 2.0d + halfFine * halfFine * digP6 / 32768.0d) / 4.0d + digP4 * 65536.0d;
            double scale = ((halfFine * digP2 + digP3 * halfFine * halfFine / 524288.0d) / 524288.0d / 32768.0d + 1.0d) * digP1;
            // A zero scale would divide by zero below, so pressure is reported as 0 instead.
            if (scale == 0.0d) {
                computedPressure = 0.0d;
            } else {
                double p = (1048576.0d - adcP - offset / 4096.0d) * 6250.0d / scale;
                double squareTerm = digP9 * p * p / 2.147483648E9d;
                double linearTerm = p * digP8 / 32768.0d;
                computedPressure = p + (squareTerm + linearTerm + digP7) / 16.0d;
            }
            computedTemperature = tFine / 512.0d;
        }
        this.pressure = computedPressure;
        // In both branches the stored barometer temperature is a tenth of the branch result, while
        // pressure is stored as computed.
        this.barometerTemperature = computedTemperature / 10.0d;
        return true;
    }

    // Adjusts the temperature for humidity and wind chill.
    private boolean computeApparentTemperature() {
        double temperature = this.temperature;
        double humidity = this.humidity;
        double windSpeed = this.windSpeed;
        double humidityOffset;
        // Above 60 or below 40 percent, humidity adds (h - limit)^2 * 0.00025 * (signed distance
        // from 20 degrees) * |T - 20|^0.2: at 30 degrees, 80% adds about 1.58 and 20% subtracts
        // about 1.58; from 40 to 60 nothing is added.
        if (humidity > 60.0d) {
            double factor = 0.00025d * (temperature - 20.0d) * Math.pow(Math.abs(temperature - 20.0d), 0.2d);
            humidityOffset = Math.pow(humidity - 60.0d, 2.0d) * factor;
        } else if (humidity < 40.0d) {
            double factor = 0.00025d * (20.0d - temperature) * Math.pow(Math.abs(temperature - 20.0d), 0.2d);
            humidityOffset = Math.pow(humidity - 40.0d, 2.0d) * factor;
        } else {
            humidityOffset = 0.0d;
        }
        double tempF = 1.8d * temperature + 32.0d;
        // A windSpeed of 5 gives about 11.19 windMph; at 3 or less, or above 68 F, no wind offset
        // applies.
        double windMph = windSpeed * 3.6d / 1.609d;
        double windOffset;
        if (windMph <= 3.0d) {
            windOffset = 0.0d;
        } else if (tempF <= 50.0d) {
            double chill = 35.74d + 0.6215d * tempF - 35.75d * Math.pow(windMph, 0.16d);
            windOffset = (Math.pow(windMph, 0.16d) * (0.4275d * tempF) + chill - tempF) / 1.8d;
        } else if (tempF > 50.0d && tempF <= 68.0d) {
            // The middle band evaluates the same chill terms 18 F lower and scales them by (20 -
            // T) / (30 - T), which is 0.5 at 50 F and 0 at 68 F, so the offset fades out toward
            // the top of the band.
            double chill = 35.74d + 0.6215d * (tempF - 18.0d) - 35.75d * Math.pow(windMph, 0.16d);
            windOffset = (Math.pow(windMph, 0.16d) * (0.4275d * (tempF - 18.0d)) + chill - tempF + 18.0d) * ((20.0d - temperature) / (30.0d - temperature)) / 1.8d;
        } else {
            windOffset = 0.0d;
        }
        this.apparentTemperature = windOffset + (humidityOffset + temperature);
        return true;
    }

    private boolean computeComfort() {
        double humidity = this.humidity;
        double tempF = (this.temperature * 1.8d) + 32.0d;
        // Pulls the Fahrenheit value toward 35 by (0.55 - 0.0055 * humidity): at 25 C and 50%
        // humidity, 77 - 0.275 * 42 gives 65.45, so percent is 100 - 7.45 * 2 = 85.1 with level 2.
        double effectiveTempF = tempF - ((0.55d - ((0.55d * humidity) * 0.01d)) * (tempF - 35.0d));
        double level = 1.0d;
        double percent = 0.0d;
        // At 90% humidity or more, percent and level are both 0, though comfortTempF is still
        // stored.
        if (humidity >= 90.0d) {
            level = 0.0d;
            percent = 0.0d;
        }
        if (humidity < 90.0d) {
            if (effectiveTempF <= 0.0d) {
                percent = 0.0d;
            } else if (effectiveTempF <= 50.0d && effectiveTempF > 0.0d) {
                // In this band percent is 100 - 2 * effectiveTempF, so 10 F gives 80 and 50 F
                // gives 0, then it is 100 just above 50 F; level stays 1 up to 58 F and is 2
                // above.
                percent = 100.0d - (effectiveTempF * 2.0d);
            } else if (effectiveTempF <= 58.0d && effectiveTempF > 50.0d) {
                percent = 100.0d;
            } else if (effectiveTempF <= 70.0d && effectiveTempF > 58.0d) {
                percent = 100.0d - ((effectiveTempF - 58.0d) * 2.0d);
                level = 2.0d;
            } else if (effectiveTempF <= 88.0d && effectiveTempF > 70.0d) {
                // Falls from 76 at 70F, matching the branch above, and reaches 0 at 88F, matching
                // the branch below.
                percent = 76.0d - (((effectiveTempF - 70.0d) * 76.0d) / 18.0d);
                level = 2.0d;
            } else {
                percent = 0.0d;
                level = 2.0d;
            }
        }
        this.comfortTempF = effectiveTempF;
        this.comfortPercent = percent;
        this.comfortLevel = level;
        return true;
    }

    private boolean computeRisk() {
        double apparent = this.apparentTemperature;
        double risk = 100.0d;
        // The pieces join up: 100 at 26, 60 at 32, 46.25 at 37.5 and 0 from 38 on, so an apparent
        // temperature of 29 gives 100 - 3 * 40 / 6 = 80.
        if (apparent <= 26.0d) {
            risk = 100.0d;
        } else if (apparent <= 32.0d && apparent > 26.0d) {
            risk = 100.0d - (((apparent - 26.0d) * 40.0d) / 6.0d);
        } else if (apparent <= 37.5d && apparent > 32.0d) {
            risk = 60.0d - ((apparent - 32.0d) * 2.5d);
        } else if (apparent <= 38.0d && apparent > 37.5d) {
            risk = 46.25d - ((apparent - 37.5d) * 92.5d);
        } else {
            risk = 0.0d;
        }
        this.riskPercent = risk;
        return true;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MonitorRecord other = (MonitorRecord) obj;
        // Every parceled field is compared, doubles by bit pattern, so NaN equals NaN and 0.0
        // differs from -0.0; the filter state is ignored.
        if (Double.doubleToLongBits(this.temperature) != Double.doubleToLongBits(other.temperature) || Double.doubleToLongBits(this.barometerTemperature) != Double.doubleToLongBits(other.barometerTemperature) || Double.doubleToLongBits(this.humidity) != Double.doubleToLongBits(other.humidity) || Double.doubleToLongBits(this.pressure) != Double.doubleToLongBits(other.pressure) || Double.doubleToLongBits(this.uvIndex) != Double.doubleToLongBits(other.uvIndex) || Double.doubleToLongBits(this.apparentTemperature) != Double.doubleToLongBits(other.apparentTemperature) || Double.doubleToLongBits(this.comfortTempF) != Double.doubleToLongBits(other.comfortTempF) || Double.doubleToLongBits(this.comfortLevel) != Double.doubleToLongBits(other.comfortLevel) || Double.doubleToLongBits(this.comfortPercent) != Double.doubleToLongBits(other.comfortPercent) || Double.doubleToLongBits(this.riskPercent) != Double.doubleToLongBits(other.riskPercent) || Double.doubleToLongBits(this.windSpeed) != Double.doubleToLongBits(other.windSpeed) || this.timestamp != other.timestamp || this.valid != other.valid) {
            return false;
        }
        return true;
    }

    private static Integer readSignedShortLE(byte[] bytes, int offset) {
        // The high byte is not masked, so it sign-extends: {0x00, 0xFF} gives -256.
        return Integer.valueOf((bytes[offset] & 255) + (bytes[offset + 1] << 8));
    }

    private static Integer readUnsignedShortLE(byte[] bytes, int offset) {
        // {0x34, 0x12} gives 0x1234; the result always lies in 0..65535.
        return Integer.valueOf((bytes[offset] & 255) + ((bytes[offset + 1] & 255) << 8));
    }

    private static Integer readUnsignedShortBE(byte[] bytes, int offset) {
        // {0x12, 0x34} gives 0x1234; the result always lies in 0..65535.
        return Integer.valueOf(((bytes[offset] & 255) << 8) + (bytes[offset + 1] & 255));
    }

    private static Integer readMixedShortBE(byte[] bytes, int offset) {
        // Only the low byte is left unmasked, so {0x01, 0xFF} gives 256 + (-1) = 255.
        return Integer.valueOf(((bytes[offset] & 255) << 8) + bytes[offset + 1]);
    }

    @Override // java.lang.Object
    public String toString() {
        // Only temperature, humidity, pressure, UV and timestamp are shown.
        return "MonitorRecord{temp=" + this.temperature + ", humdity='" + this.humidity + "', pressure='" + this.pressure + "', uvi='" + this.uvIndex + "', measured at='" + this.timestamp + "'}";
    }
}
