/*
 * Sends on and off commands to a control characteristic over Bluetooth LE. isReady lazily fetches
 * the shared BluetoothLeService and its GATT handle, finds the service and the control
 * characteristic, and caches them in fields. turnOn and turnOff then put a three-byte command on
 * that characteristic and ask the service to write it, returning whether the write request was
 * accepted. Incoming broadcasts are received but cause no state change.
 */
package com.ixbevo.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixbevo.utils.BluetoothLeService;

import java.util.UUID;

public class LightService {

	public static final String ACTION_SYNCHRONIZE = "synchronize";
	public static final String ACTION_HISTORY_END = "com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_END";
	
	private static final String TAG = "LightService";
	private static final boolean DEBUG = true;
		
	Context context = null;
	private WeatherOnConnection owner = null;
	private boolean initialized = false;
	
	private BluetoothLeService bleService = null;
	private BluetoothGatt gatt = null;
	private BluetoothGattService gattService = null;
	private BluetoothGattCharacteristic controlCharacteristic = null;
		
	private final UUID serviceUuid					= GattUuids.historyServiceUuid;
	private final UUID characteristicUuid					= GattUuids.controlUuid;
	
	/**
	 * Keeps the application context rather than the one passed in, and leaves owner null; the
	 * two-argument form keeps the given context as is.
	 */
	public LightService(Context context) {
		this.context = context.getApplicationContext();
	}
	
	public LightService(WeatherOnConnection owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	/**
	 * Has the same signature as MonitorService.handleBroadcast but changes no state for any input.
	 */
	public void handleBroadcast(String action, String uuid, byte [] value) {
		// Ensure rigth action according to MUUID
		if (!isValidAction(uuid)) {
			return;
		}

		// The light needs no handling for notifications, writes or reads
		if (BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
		} else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
		} else if (BluetoothLeService.ACTION_DATA_READ.equals(action)) {
		}
	}	

	/**
	 * Retries initialize on every call until it succeeds once; after that the cached GATT objects
	 * are reused, and nothing here sets initialized back to false.
	 */
	public boolean isReady() {
		if (!this.initialized)
			this.initialize();
		return this.initialized;
	}
	
	
	/**
	 * Looks up the GATT handle, then the service by serviceUuid, then the control characteristic.
	 * A missing handle or service returns false and leaves initialized false, so a later isReady
	 * call tries again.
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
		
		controlCharacteristic = gattService.getCharacteristic(characteristicUuid);
		
		this.initialized = true;
		flag = true;
		
		if (DEBUG) Log.i(TAG, "Initialized success!");
		return flag;
	}
	
	
	/**
	 * Precondition: isReady must have returned true, because this method dereferences
	 * controlCharacteristic, bleService, gatt and gattService without checks. It is synchronized
	 * on this object, so turnOn and turnOff never overlap their set-and-write of the shared
	 * characteristic value.
	 */
	public synchronized boolean turnOn() {
		if (DEBUG) Log.i(TAG, "turnOn!");
		
		boolean flag = false;
		
		byte[] b1 = {(byte) 0xC9, (byte)0x01, (byte)0x64};    // turn on

		// setValue only stores the bytes locally; the request is sent by writeGattCharacteristic
		// on the next line, and that result is what callers get.
		flag = controlCharacteristic.setValue(b1);
		boolean flag2 =  bleService.writeGattCharacteristic(controlCharacteristic);
		if (DEBUG) Log.i(TAG, "!flag" + flag  + "!flag2|"  + flag2 );
		// The remaining log lines run only when DEBUG is true and do not change the result, though
		// ensureInitialized is invoked while building the message.
		if (DEBUG) Log.i(TAG, "!" + "bleIsConnected" + 	bleService.isTargetConnected()
				+ "|mBtLeService|" + 	bleService.toString() + "!IsInitialized|" + 
				bleService.ensureInitialized());
		if (DEBUG) Log.i(TAG, "!flag" + flag  + "|mBtGatt|" + gatt.toString());
		if (DEBUG) Log.i(TAG, "!flag" + flag  + "|mBtGattService|" + gattService.toString());
		if (DEBUG) Log.i(TAG, "!flag" + flag  + "|mBtCtRsvd|" + controlCharacteristic.toString());
		
		return flag2;
	}
	
	
	public synchronized boolean turnOff() {
		if (DEBUG) Log.i(TAG, "turnOff!");

		boolean flag = false;		
		// Same three-byte command as turnOn except the last byte, which is 0x00 here instead of
		// 0x64.
		byte[] b1 = {(byte) 0xC9, (byte)0x01, (byte)0x00};    // turn off		
		flag = controlCharacteristic.setValue(b1);
		
		// Times only the write call, in milliseconds, for the log; the value is not used
		// otherwise.
		long  startTime = System.currentTimeMillis();
		boolean flag2 =  bleService.writeGattCharacteristic(controlCharacteristic);
		if (DEBUG) Log.i(TAG, "|time|" + (System.currentTimeMillis() - startTime)  );
		
		if (DEBUG) Log.i(TAG, "|flag" + flag  + "!flag2|"  + flag2 );
		if (DEBUG) Log.i(TAG, "|" + "bleIsConnected" + 	bleService.isTargetConnected()
				+ "|mBtLeService|" + 	bleService.toString() + "!IsInitialized|" + 
				bleService.ensureInitialized());		
		if (DEBUG) Log.i(TAG, "|flag" + flag  + "|mBtGatt|" + gatt.toString());
		if (DEBUG) Log.i(TAG, "|flag" + flag  + "|mBtGattService|" + gattService.toString());
		if (DEBUG) Log.i(TAG, "|flag" + flag  + "|mBtCtRsvd|" + controlCharacteristic.toString());
		
		return flag2;
	}	
	
	
	private boolean isValidAction(String mUuid) {		
		// Every characteristic is accepted
		
		return true;
	}
	
	private void broadcastIntent(Intent intent) {
		bleService.sendBroadcast(intent);
	}
	
}
