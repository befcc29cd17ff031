/*
 * Stand-in for the Bluetooth LE weather sensor (hardware), on Robolectric's ShadowBluetoothAdapter,
 * ShadowBluetoothDevice, ShadowBluetoothManager and ShadowBluetoothGatt. It advertises its name with
 * an RSSI; once connected it offers device information and battery (180A/180F), the monitor service
 * (aa40), the history and control service (aa70) and the firmware update service (ffc0); it answers
 * reads, notifies 10-byte samples built from the readings it is given, serves its history frames,
 * switches its light and takes a new firmware image block by block.
 */
package com.ixbevo.hosts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WeatherSensor {
    static final UUID CCCD = sig(0x2902), DEVICE_INFO = sig(0x180a), SYSTEM_ID = sig(0x2a23), MODEL = sig(0x2a24),
            SERIAL = sig(0x2a25), FIRMWARE = sig(0x2a26), HARDWARE = sig(0x2a27), SOFTWARE = sig(0x2a28),
            MANUFACTURER = sig(0x2a29), IEEE = sig(0x2a2a), BATTERY = sig(0x180f), BATTERY_LEVEL = sig(0x2a19),
            MONITOR = own(0xaa40), MONITOR_DATA = own(0xaa41), MONITOR_CONFIG = own(0xaa42), CALIBRATION = own(0xaa43),
            CALIBRATION_X = own(0xaa44), HISTORY = own(0xaa70), CONN_INTERVAL = own(0xaa71), HISTORY_ON = own(0xaa72),
            COUNT = own(0xaa73), READ_POINTER = own(0xaa74), DATA = own(0xaa75), TIME = own(0xaa76), CONTROL = own(0xaa77),
            OTA = own(0xffc0), IDENTIFY = own(0xffc1), BLOCK = own(0xffc2);
    static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
    static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    /** Bosch's sample calibration words: BMP280 T1..T3, P1..P9; BMP180 AC1..AC6, B1, B2, MB, MC, MD. */
    static final int[] BMP280 = {27504, 26435, -1000, 36477, -10685, 3024, 2855, 140, -7, 15500, -14600, 6000};
    static final int[] BMP180 = {408, -72, -14383, 32741, 32757, 23153, 6190, 4, -32768, -8711, 2868};

    final Handler air = new Handler(Looper.getMainLooper());
    final BluetoothManager manager;
    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    final String name;
    final boolean bmp280;
    final long poweredOnAt = System.currentTimeMillis() / 1000 - 100000;

    int rssi;
    double temperature = 20, humidity = 50, pressure = 1013.25, uv = 0;
    int battery = 90;
    boolean lightOn;
    String connInterval = "";
    final ByteArrayOutputStream history = new ByteArrayOutputStream();
    int version;
    byte[] firmware = new byte[0];
    byte[] incoming;
    int incomingVersion;
    boolean[] blocksIn;
    final Set<Integer> lostBlocks = new HashSet<Integer>();

    BluetoothGatt gatt;
    BluetoothGattCallback app;
    final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<UUID, BluetoothGattCharacteristic>();
    final Set<UUID> notifying = new HashSet<UUID>();
    boolean connected, monitorOn;

    /**
     * Powers the sensor on: Bluetooth on the phone is switched on and the sensor starts
     * advertising. version is the firmware image's version word (bit 0 set for image B).
     */
    public WeatherSensor(Context context, String name, String address, int rssi, boolean bmp280, int version) {
        this.name = name;
        this.rssi = rssi;
        this.bmp280 = bmp280;
        this.version = version;
        manager = context.getSystemService(BluetoothManager.class);
        adapter = manager.getAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        air.post(advertiser);
    }

    public void setReadings(double celsius, double relativeHumidity, double hectopascal, double uvIndex) {
        temperature = celsius;
        humidity = relativeHumidity;
        pressure = hectopascal;
        uv = uvIndex;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    /** Stores one history frame: 0x55, the sensor's clock in seconds (LE), then a sample. */
    public void addHistory(int secondsAgo, double celsius, double relativeHumidity, double hectopascal, double uvIndex) {
        int time = clock() - secondsAgo;
        history.write(0x55);
        history.write(new byte[]{(byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24)}, 0, 4);
        history.write(sample(celsius, relativeHumidity, hectopascal, uvIndex), 0, 10);
    }

    /** Stores bytes as they are, e.g. a damaged frame. */
    public void addHistoryBytes(byte... bytes) {
        history.write(bytes, 0, bytes.length);
    }

    public int historySize() {
        return history.size();
    }

    public boolean isLightOn() {
        return lightOn;
    }

    /** The last connection interval the phone wrote: "min/max" in 1.25 ms units. */
    public String getConnInterval() {
        return connInterval;
    }

    /** The link drops, as out of range; the sensor goes on advertising. */
    public void dropLink() {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(device.getAddress());
    }

    /** While refusing, the phone's Bluetooth stack turns down the app's writes, as it does when busy. */
    public void setRefusingWrites(boolean refusing) {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).setWriteCharacteristicResult(refusing
                ? BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY : BluetoothStatusCodes.SUCCESS);
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized int getVersion() {
        return version;
    }

    public synchronized byte[] getFirmware() {
        return firmware;
    }

    /** The block with this index is lost on its way into the sensor's flash. */
    public synchronized void loseBlock(int index) {
        lostBlocks.add(index);
    }

    final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (!connected) {
                byte[] record = new byte[5 + name.length()];
                record[0] = 2;
                record[1] = 0x01;
                record[2] = 0x06;
                record[3] = (byte) (name.length() + 1);
                record[4] = 0x09;
                System.arraycopy(name.getBytes(), 0, record, 5, name.length());
                ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowAdapter.getLeScanCallbacks())) {
                    callback.onLeScan(device, rssi, record);
                }
            }
            air.postDelayed(this, 500);
        }
    };

    final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            if (connected && monitorOn) {
                notifyPhone(MONITOR_DATA, sample(temperature, humidity, pressure, uv));
                air.postDelayed(this, 1000);
            }
        }
    };

    /** A new GATT client: offer the services, then report the link up. */
    void accept(final BluetoothGatt newGatt) {
        gatt = newGatt;
        chars.clear();
        notifying.clear();
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        for (BluetoothGattService service : services()) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                chars.put(c.getUuid(), c);
                if ((c.getProperties() & N) != 0) {
                    shadowGatt.allowCharacteristicNotification(c);
                }
            }
        }
        air.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                ((ShadowBluetoothManager) Shadow.extract(manager)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                shadowGatt.notifyConnection(device.getAddress());
            }
        });
    }

    List<BluetoothGattService> services() {
        List<BluetoothGattService> list = new ArrayList<BluetoothGattService>();
        list.add(service(DEVICE_INFO, R, SYSTEM_ID, MODEL, SERIAL, FIRMWARE,
                HARDWARE, SOFTWARE, MANUFACTURER, IEEE));
        list.add(service(BATTERY, R | N, BATTERY_LEVEL));
        BluetoothGattService monitor = service(MONITOR, R, CALIBRATION, CALIBRATION_X);
        monitor.addCharacteristic(characteristic(MONITOR_DATA, N));
        monitor.addCharacteristic(characteristic(MONITOR_CONFIG, R | W));
        list.add(monitor);
        BluetoothGattService history = service(HISTORY, W, CONN_INTERVAL, HISTORY_ON,
                READ_POINTER, CONTROL);
        history.addCharacteristic(characteristic(COUNT, N));
        history.addCharacteristic(characteristic(DATA, N));
        history.addCharacteristic(characteristic(TIME, R));
        list.add(history);
        list.add(service(OTA, W | N, IDENTIFY, BLOCK));
        return list;
    }

    static UUID sig(int number) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", number));
    }

    static UUID own(int number) {
        return UUID.fromString(String.format("f000%04x-0451-4000-b000-000000000000", number));
    }

    static BluetoothGattService service(UUID uuid, int properties, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            service.addCharacteristic(characteristic(c, properties));
        }
        return service;
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(new byte[0]);
        if ((properties & N) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    int clock() {
        return (int) (System.currentTimeMillis() / 1000 - poweredOnAt);
    }

    byte[] read(UUID uuid) {
        String address = device.getAddress().replace(":", "");
        if (uuid.equals(SYSTEM_ID)) {
            return new byte[]{1, 2, 3, (byte) 0xfe, (byte) 0xff, 4, 5, 6};
        } else if (uuid.equals(MODEL)) {
            return name.getBytes();
        } else if (uuid.equals(SERIAL)) {
            return address.getBytes();
        } else if (uuid.equals(FIRMWARE) || uuid.equals(SOFTWARE)) {
            return ("0-" + ((getVersion() >> 8) & 0xff) + "-" + ((getVersion() & 0xff) >> 1)).getBytes();
        } else if (uuid.equals(HARDWARE)) {
            return (bmp280 ? "BMP280" : "BMP180").getBytes();
        } else if (uuid.equals(MANUFACTURER)) {
            return "Stand-in".getBytes();
        } else if (uuid.equals(IEEE)) {
            return new byte[]{(byte) 0xfe, 0};
        } else if (uuid.equals(BATTERY_LEVEL)) {
            return new byte[]{(byte) battery};
        } else if (uuid.equals(CALIBRATION)) {
            // BMP280: eight little-endian words and a trailing byte; BMP180: eight big-endian words
            return bmp280 ? words(Arrays.copyOfRange(BMP280, 0, 8), false, 17) : words(Arrays.copyOfRange(BMP180, 0, 8), true, 16);
        } else if (uuid.equals(CALIBRATION_X)) {
            return bmp280 ? words(Arrays.copyOfRange(BMP280, 8, 12), false, 8) : words(Arrays.copyOfRange(BMP180, 8, 11), true, 6);
        } else if (uuid.equals(TIME)) {
            int time = clock();
            return new byte[]{(byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24)};
        }
        return new byte[0];
    }

    static byte[] words(int[] values, boolean bigEndian, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i + (bigEndian ? 1 : 0)] = (byte) values[i];
            bytes[2 * i + (bigEndian ? 0 : 1)] = (byte) (values[i] >> 8);
        }
        return bytes;
    }

    synchronized void written(UUID uuid, byte[] v) {
        if (uuid.equals(MONITOR_CONFIG)) {
            // 0 off, 1 on, 2 calibrate
            monitorOn = v[0] == 2 ? monitorOn : v[0] == 1;
            air.removeCallbacks(sampler);
            air.postDelayed(sampler, 1000);
        } else if (uuid.equals(HISTORY_ON) && v[0] == 1) {
            final int size = history.size();
            later(COUNT, new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
        } else if (uuid.equals(READ_POINTER)) {
            // the bytes read out are gone from the sensor: the next count covers only newer ones
            byte[] all = history.toByteArray();
            int size = Math.min(18, all.length);
            byte[] packet = new byte[2 + size];
            packet[0] = (byte) size;
            packet[1] = v[0];
            System.arraycopy(all, 0, packet, 2, size);
            history.reset();
            history.write(all, size, all.length - size);
            later(DATA, packet);
        } else if (uuid.equals(CONN_INTERVAL)) {
            connInterval = ((v[0] & 0xff) | (v[1] & 0xff) << 8) + "/" + ((v[2] & 0xff) | (v[3] & 0xff) << 8);
        } else if (uuid.equals(CONTROL) && v.length == 3 && v[0] == (byte) 0xc9) {
            lightOn = v[2] != 0;
        } else if (uuid.equals(CONTROL) && v.length == 5 && v[0] == (byte) 0xc2) {
            history.reset();
        } else if (uuid.equals(IDENTIFY) && v.length == 4) {
            int words = firmware.length / 4;
            later(IDENTIFY, new byte[]{(byte) version, (byte) (version >> 8), (byte) words, (byte) (words >> 8), 0, 0, 0, 0});
        } else if (uuid.equals(IDENTIFY)) {
            incomingVersion = (v[0] & 0xff) | (v[1] & 0xff) << 8;
            int words = (v[2] & 0xff) | (v[3] & 0xff) << 8;
            incoming = new byte[words * 4];
            blocksIn = new boolean[words / 4];
        } else if (uuid.equals(BLOCK) && incoming != null) {
            int index = (v[0] & 0xff) | (v[1] & 0xff) << 8;
            if (index < blocksIn.length && !lostBlocks.remove(index)) {
                System.arraycopy(v, 2, incoming, index * 16, 16);
                blocksIn[index] = true;
            }
            for (boolean in : blocksIn) {
                if (!in) {
                    return;
                }
            }
            // the whole image is in: the sensor boots it, which ends the link
            firmware = incoming;
            version = incomingVersion;
            incoming = null;
            air.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        dropLink();
                    }
                }
            }, 2000);
        }
    }

    void later(final UUID uuid, final byte[] value) {
        air.post(new Runnable() {
            @Override
            public void run() {
                notifyPhone(uuid, value);
            }
        });
    }

    void notifyPhone(UUID uuid, byte[] value) {
        if (connected && notifying.contains(uuid)) {
            BluetoothGattCharacteristic c = chars.get(uuid);
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        }
    }

    /** A 10-byte sample: barometer temperature and pressure (BE), humidity (LE), UV x 100 (BE), temperature (LE). */
    byte[] sample(double celsius, double relativeHumidity, double hectopascal, double uvIndex) {
        int rawT = raw(celsius, -1), rawP = raw(hectopascal * 100, rawT);
        int rh = (int) Math.round((relativeHumidity + 6) * 65535 / 125);
        int t = (int) Math.round((celsius + 46.85) * 65535 / 175.72);
        int u = (int) Math.round(uvIndex * 100);
        return new byte[]{(byte) (rawT >> 8), (byte) rawT, (byte) (rawP >> 8), (byte) rawP,
                (byte) rh, (byte) (rh >> 8), (byte) (u >> 8), (byte) u, (byte) t, (byte) (t >> 8)};
    }

    /** The raw reading closest to a temperature (rawT < 0) or to a pressure at that raw temperature. */
    int raw(double target, int rawT) {
        int best = 0;
        double error = Double.MAX_VALUE;
        for (int raw = 0; raw < 65536; raw++) {
            double value = rawT < 0 ? chip(raw, 0)[0] : chip(rawT, raw)[1];
            if (Math.abs(value - target) < error) {
                error = Math.abs(value - target);
                best = raw;
            }
        }
        return best;
    }

    /** The barometer chip: temperature (°C) and pressure (Pa) from its raw readings, per Bosch's datasheets. */
    double[] chip(int rawT, int rawP) {
        int[] c = bmp280 ? BMP280 : BMP180;
        if (bmp280) {
            // Raw readings here are only 16 bits, and the shift by 4 puts them on the BMP280's
            // 20-bit ADC scale. The lowest 4 bits of every value the formulas below see are
            // therefore zero, whereas the chip can fill them at its finer resolution settings.
            double adcT = rawT << 4, adcP = rawP << 4;
            double tFine = (adcT / 16384 - c[0] / 1024.0) * c[1] + Math.pow(adcT / 131072 - c[0] / 8192.0, 2) * c[2];
            double v1 = tFine / 2 - 64000;
            double v2 = (v1 * v1 * c[8] / 32768 + v1 * c[7] * 2) / 4 + c[6] * 65536.0;
            v1 = (1 + (c[5] * v1 * v1 / 524288 + c[4] * v1) / 524288 / 32768) * c[3];
            double p = (1048576 - adcP - v2 / 4096) * 6250 / v1;
            p += (c[11] * p * p / 2147483648.0 + p * c[10] / 32768 + c[9]) / 16;
            return new double[]{tFine / 5120, p};
        }
        // The BMP180 path follows that datasheet's compensation steps for oversampling setting 0,
        // but in double arithmetic. It keeps the fractions that the datasheet's integer divisions
        // and shifts drop, so its temperature and pressure can differ slightly from the chip's
        // integer results for the same raw readings.
        double x1 = (rawT - c[5]) * c[4] / 32768.0;
        double b5 = x1 + c[9] * 2048.0 / (x1 + c[10]);
        double b6 = b5 - 4000;
        double b3 = (c[0] * 4 + c[7] * (b6 * b6 / 4096) / 2048 + c[1] * b6 / 2048 + 2) / 4;
        double b4 = c[3] * ((c[2] * b6 / 8192 + c[6] * (b6 * b6 / 4096) / 65536 + 2) / 4 + 32768) / 32768;
        double p = (rawP - b3) * 50000 * 2 / b4;
        p += (p / 256 * (p / 256) * 3038 / 65536 - 7357 * p / 65536 + 3791) / 16;
        return new double[]{(b5 + 8) / 160, p};
    }

    /** The sensor's side of the link: sees what the phone writes and reads, then passes it on. */
    class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                monitorOn = false;
                List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
                for (Object d : new ArrayList<Object>(devices)) {
                    if (device.equals(ReflectionHelpers.callInstanceMethod(d, "device"))) {
                        devices.remove(d);
                    }
                }
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] v = read(c.getUuid());
            c.setValue(v);
            app.onCharacteristicRead(g, c, v, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(c.getUuid(), c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
            } else {
                notifying.remove(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }
    }
}
