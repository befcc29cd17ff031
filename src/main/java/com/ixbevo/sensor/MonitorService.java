/*
 * Reads monitor data from a Bluetooth LE service and loads barometer calibration coefficients.
 * isReady lazily binds to the GATT service and its data, config and two calibration
 * characteristics, then enables the monitor. Enabling or disabling first requests calibration
 * while either calibration read is still unparsed, then subscribes to data notifications and
 * writes a config byte. Read results for the calibration characteristics are decoded into the
 * shared BarometerCalibration singleton. Notifications are decoded by one MonitorRecord and posted
 * as a MonitorEvent on the app event bus, and the first valid record also asks the owner to start
 * history sync.
 */
package com.ixbevo.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixbevo.sensor2.MonitorRecord;
import com.ixbevo.model.MonitorEvent;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BluetoothLeService;
import com.ixbevo.weatheron.WeatherOn;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MonitorService {
		
	private static final int NOTIFY_DELAY_MS = (500 / 2);
	
	private static final boolean DEBUG = true;
	
	private static final String TAG = "MonitorService";  
	public static final byte CONFIG_OFF = 0x00;
	public static final byte CONFIG_ON = 0x01;	
	public static final byte CONFIG_CALIBRATE = 0x02;

	// Broadcast actions
	public static final String ACTION_MONITOR_NOTIFICATION = "com.example.ti.ble.sensortag.ACTION_WEATHERON_MONITOR_NOTIFICATION";
	public static final String EXTRA_MONITOR_RECORD = "com.example.ti.ble.sensortag.EXTRA_MONITOR_RECORD";
	
	private WeatherOnConnection owner = null;
	private Context context = null;
	private boolean initialized = false;
	/**
	 * Both flags start true and are cleared only when the matching calibration read is parsed;
	 * while either is true, every setMonitorEnabled call repeats the calibration sequence.
	 */
	private boolean calibrationPending = true;
	private boolean calibrationXPending = true;
	private int recordCount = 0;
	
	private BluetoothLeService bleService = null;
	private BluetoothGatt gatt = null;
	private BluetoothGattService gattService = null;
	private BluetoothGattCharacteristic dataCharacteristic = null;
	private BluetoothGattCharacteristic configCharacteristic = null;
	private BluetoothGattCharacteristic calibrationCharacteristic = null;
	private BluetoothGattCharacteristic calibrationXCharacteristic = null;
	
	/**
	 * Created once in initialize and reused for every notification, so each MonitorEvent is built
	 * from this same object.
	 */
	private MonitorRecord dataParser = null;
	
	private final UUID serviceUuid					= GattUuids.monitorServiceUuid;
	private final UUID dataUuid						= GattUuids.monitorDataUuid;
	private final UUID configUuid					= GattUuids.monitorConfigUuid;
	private final UUID calibrationUuid				= GattUuids.calibrationUuid;
	private final UUID calibrationXUuid				= GattUuids.calibrationXUuid;
	
	/**
	 * Is 0 until a 17-byte calibration read sets it to 1; nothing here sets it back to 0.
	 */
	public int sensorType = 0;
	
	public MonitorService(WeatherOnConnection owner, Context context) {
		this.owner = owner;
		this.context = context;
	}
	
	/**
	 * Drops callbacks for UUIDs outside this service's four characteristics. It then routes
	 * notifications to data parsing and reads to calibration parsing; writes are acknowledged with
	 * no effect.
	 */
	public void handleBroadcast(String action, String uuid, byte [] value) {
		// Ensure rigth action according to MUUID
		if (!isKnownCharacteristic(uuid)) {
			return;
		}

		if (BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
			onMonitorData(uuid, value);
		} else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
			onWriteData(uuid, value);
		} else if (BluetoothLeService.ACTION_DATA_READ.equals(action)) {
			onReadData(uuid, value);
		}
		
	}
	
	private MonitorRecord getDataParser() {
		return dataParser;
	}

	private boolean isDataValid() {
		return this.dataParser.isValid();
	}
	
	/**
	 * Calls initialize until it succeeds. The result of the enable step inside initialize is
	 * ignored here, so this can return true even if enabling the monitor failed.
	 */
	public boolean isReady() {
		if (!this.initialized)
			this.initialize();
		return this.initialized;
	}

	/**
	 * Both directions go through setMonitorEnabled and discard its boolean, so callers cannot tell
	 * whether the write went out.
	 */
	public void turnOff() {
        setMonitorEnabled(false);
		
	}
	
	public void turnOn() {        
        setMonitorEnabled(true);
		
	}
	

	/**
	 * All four characteristics must exist. initialized is set before the parser is created and the
	 * monitor enabled, so a failed enable is not retried by isReady.
	 */
	private boolean initialize() {
		boolean flag = false;
		
		bleService = BluetoothLeService.getInstance();
		gatt = BluetoothLeService.getGatt();
		if (gatt == null) {
			if (DEBUG) Log.i(TAG, "Initialized failed, no Gatt!");
			return flag;
		}

		gattService = gatt.getService(serviceUuid);
		if (gattService == null) {
			if (DEBUG) Log.i(TAG, "Initialized failed, no GattService!");
			return flag;
		}

		dataCharacteristic = gattService.getCharacteristic(dataUuid);
		configCharacteristic = gattService.getCharacteristic(configUuid);
		calibrationCharacteristic = gattService.getCharacteristic(calibrationUuid);		
		calibrationXCharacteristic =  gattService.getCharacteristic(calibrationXUuid);
		
		if (dataCharacteristic == null || configCharacteristic == null 
				|| calibrationCharacteristic == null || calibrationXCharacteristic == null) {
			if (DEBUG) Log.e(TAG, "Initialized failed, some Characteristic is null!");
			return flag;
		}
		
		initialized = true;
		
		if (DEBUG) Log.i(TAG, "Initialized success!");
		
		dataParser = new MonitorRecord();
		return setMonitorEnabled(true);
	}
	
	/**
	 * Order matters: calibration (if still pending), then the notification subscription on the
	 * data characteristic, a 50 ms pause, then the config byte. Turning off also sends the
	 * calibration command first while either flag is pending.
	 */
	private boolean setMonitorEnabled(boolean enable) {
		boolean flag = false;
		byte cmdNumber = CONFIG_OFF;
		if (enable) {
			if (DEBUG) Log.i(TAG, "turning on the monitor service!");			
			cmdNumber = CONFIG_ON;
		}else {
			if (DEBUG) Log.i(TAG, "turning off the monitor service!");
		}
			
		if(calibrationPending||calibrationXPending){
			calibrateBarometer();
		}
		
		if (bleService.setNotification(dataCharacteristic, enable)) {		
			try {
				if (DEBUG) Log.i(TAG, "dataCt notification is opening/closing!");
				// On interrupt the catch returns false without writing the config byte, and the
				// thread's interrupt status stays cleared.
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				if (DEBUG) Log.e(TAG, "Monitor notification failed");
				return flag;
			}
			
			if (bleService.writeByteCharacteristic(configCharacteristic, cmdNumber)) {
				if (DEBUG) Log.i(TAG, "the monitor service is turning on/off!");
				flag = true;
			} else {
				if (DEBUG) Log.e(TAG, "Monitor turn on/off failed: " + configUuid);
			}
		} else {
			if (DEBUG) Log.e(TAG, "Monitor notification failed");
		}
		
		
		return flag;
	}
	
	/**
	 * Writes CONFIG_CALIBRATE and then requests both calibration reads, whatever the write result.
	 * The values are applied only when handleBroadcast later receives ACTION_DATA_READ for those
	 * UUIDs.
	 */
	private void calibrateBarometer() {
		if (DEBUG) Log.i(TAG, "calibrating the barometer sensor!");		
		
        if(!bleService.writeByteCharacteristic(configCharacteristic, CONFIG_CALIBRATE)){
            if (DEBUG) Log.e(TAG, "write 0x2 to config failed!");
        }else{
            if (DEBUG) Log.i(TAG, "write 0x2 to config success!");
        }
        
        try {
            bleService.readGattCharacteristic(calibrationCharacteristic);
            bleService.readGattCharacteristic(calibrationXCharacteristic);
        } catch (Exception e) {
            if (DEBUG) Log.e(TAG, "read the calibration parameter failed!" + e.toString());
        }
	}
	
	public UUID getServiceUuid() {
		return serviceUuid;
	}

	public UUID getDataUuid() {
		return dataUuid;
	}

	public UUID getConfigUuid() {
		return configUuid;
	}

	public UUID getCalibrationUuid() {
		return calibrationUuid;
	}

	public UUID getCalibrationXUuid() {
		return calibrationXUuid;
	}

	private boolean acceptData(byte[] value, int time) {		
		return dataParser.decodeRecordAt(value, time);
	}

	/**
	 * The timestamp is whole seconds since the epoch cast to int, e.g. 1,234,567 ms becomes 1234.
	 * A record counts only if it decodes and the parser then reports it valid.
	 */
	private boolean onMonitorData(String uuid, byte [] value) {
		
		if (DEBUG) Log.i(TAG, "converting the monitor data " + AppUtils.bytesToHex(value));
						
		boolean genuine = acceptData(value, (int) (System.currentTimeMillis() / 1000L)) && isDataValid();
		
		if (genuine) {
			MonitorEvent rh = new MonitorEvent(getDataParser());
			WeatherOn.getEventBus().post(rh);
			if (DEBUG) Log.i(TAG, "the monitor record: " + getDataParser().toString());
			recordCount++;
			// recordCount is never reset, so only the first valid record in this object's lifetime
			// starts the history sync.
			if (recordCount == 1) {
				this.owner.startHistorySync();
			}
		}

		
		
		return genuine;
	}
	
	private boolean onWriteData(String uuid, byte [] value) {
		return true;
	}

	/**
	 * Any read on a UUID other than the two calibration ones counts as success and changes
	 * nothing.
	 */
	private boolean onReadData(String uuid, byte [] value) {
		boolean flag = true;
		
		if (calibrationUuid.toString().equals(uuid)) {
			//need to write the calibration parameter to the runtime variable.
			if (DEBUG) Log.i(TAG, "Start calibrate the sensors!");
			flag = processCalibration(value);
			
		} else if (calibrationXUuid.toString().equals(uuid)) {
			if (DEBUG) Log.i(TAG, "Start calibrate_X the sensors!");
			flag = processCalibrationX(value);			
		}		
		
		return flag;
	}	
	
	/**
	 * Under 16 bytes leaves calibration pending and returns false. Exactly 17 bytes marks sensor
	 * type 1 and sets owner.otaBlocked to false; 16 bytes or more than 17 keep the current
	 * sensorType. Only the first 16 bytes are decoded, into eight 16-bit words stored in the
	 * shared BarometerCalibration singleton.
	 */
	private boolean processCalibration(byte [] value) {
		boolean flag = false;
		
		if (value.length < 16) {
			calibrationPending = true;
			return flag;
		}else if(value.length == 17){
		    sensorType = 1;
		    owner.otaBlocked = false;
		    if (DEBUG) Log.i(TAG, "it is the bmp280!");
		}
		
		//need to insert the calibration value to the datafield of the barometer.
		List<Integer> tmp = new ArrayList<Integer>();
		int i = 0;
	    if(sensorType == 1){        
	        for(i = 0;i < 16; i+=2){
	            // Type 1 is little-endian. Words 0 and 3 (byte offsets 0 and 6) are unsigned, e.g.
	            // 0x34,0x12 gives 4660; the rest keep the high byte signed, so 0x00,0xFF gives
	            // -256.
	            if((i == 0)||(i == 6)){
	                tmp.add((value[i + 0 ]&0x00FF) + (value[i + 1]&0x00FF)*0x100);
	            }else{
	            tmp.add((value[i + 0 ]&0x00FF) + value[i + 1]*0x100);
	            }
	        }
	       
	    }else{
		// Other types are big-endian. Words 0 to 2 and 6 to 7 have a signed high byte and words 3
		// to 5 are unsigned, e.g. 0xFF,0x38 gives -200 in the first loop but 65336 in the second.
		for (i = 0; i < 6; i+=2) {
			tmp.add((value[i + 1 ]&0x00FF) + value[i ]*0x100);
		}
		for (i = 6; i < 12; i+=2) {
			tmp.add((value[i + 1 ]&0x00FF) + (value[i ]&0x00FF)*0x100);
		}
		for (i=12; i < 16; i+=2) {
			tmp.add((value[i + 1 ]&0x00FF) + value[i ]*0x100);
		}
	    }
		if (DEBUG) Log.i("Monitor Service: ", "barometer calibrate data_0 has got " + tmp + "\n");
		BarometerCalibration.INSTANCE.firstCoefficients = tmp;
		// processCalibrationX reads sensorType to pick its byte order. That is why the calibration
		// read is requested before calibrationX.
		BarometerCalibration.INSTANCE.sensorType = this.sensorType;
		
		flag = true;
		
		calibrationPending = false;
		return flag;
	}
	
	/**
	 * Fewer than 6 bytes keeps it pending. The length must be even, because each step reads
	 * value[i + 1]. When sensorType is 1, pairs are little-endian; otherwise they are big-endian.
	 * In both cases the high byte is signed.
	 */
	private boolean processCalibrationX(byte [] value) {
		boolean flag = false;
		
		if (value.length < 6) {
			calibrationXPending = true;
			return flag;
		}
		
		//need to write the calibration parameter to the runtime variable.
		List<Integer> tmp = new ArrayList<Integer>();
		int i = 0;
		// Produces value.length / 2 words, e.g. 6 bytes give 3; the new list replaces
		// secondCoefficients as a whole.
		if(BarometerCalibration.INSTANCE.sensorType == 1){
		    for (i = 0; i < value.length; i+=2) {
                tmp.add((value[i + 0 ]&0x00FF) + value[i + 1]*0x100);
            }

		}else{
    		for (i = 0; i < value.length; i+=2) {
    			tmp.add((value[i + 1 ]&0x00FF) + value[i ]*0x100);
    		}
		}
		if (DEBUG) Log.i("Monitor Service: ", "barometer calibrate data_1 has got " + tmp + "\n");
		BarometerCalibration.INSTANCE.secondCoefficients = tmp;
		flag = true;
		
		calibrationXPending = false;
		return flag;
	}
	
	/**
	 * Compares against UUID.toString(), which is lowercase, so the incoming string must use that
	 * same lowercase form to match.
	 */
	private boolean isKnownCharacteristic(String uuid) {
		if (calibrationUuid.toString().equals(uuid) || calibrationXUuid.toString().equals(uuid)
				|| dataUuid.toString().equals(uuid) || configUuid.toString().equals(uuid)) {
			return true;
		}else {
			return false;
		}
	}	
	
	private void broadcastIntent(Intent intent) {
		bleService.sendBroadcast(intent);
	}
	
}
