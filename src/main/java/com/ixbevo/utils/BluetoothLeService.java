/*
 * Runs a bound Android service that scans for BLE sensors with the legacy LE scan API, picks one
 * device, opens a GATT connection to it and serializes reads, writes and descriptor updates on
 * that connection. Scan results pass through onDeviceFound. When a bound address is stored in
 * preferences, only that address is reconnected. Otherwise devices that pass the name filter and
 * RSSI window collect in scannedDevices until connectStrongestDevice picks the best one. Every
 * GATT request first waits for pendingTaskCount to reach zero; request methods raise it and
 * broadcastDeviceState resets it. initialize() must run before scanning or connecting, because it
 * fills bluetoothManager, bluetoothAdapter and the static instance.
 */
package com.ixbevo.utils;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixbevo.sensor.HistoryService;
import com.ixbevo.sensor.WeatherOnConnection;
import com.ixbevo.sensor2.ByteUtils;
import com.ixbevo.weatheron.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The static fields targetDevice, lastRssi, isConnIntervalHurry, isAutoDisconnected and instance
 * are shared by every instance, so a new service instance sees the previous one's values except
 * those that onCreate resets.
 */
public class BluetoothLeService extends Service {
	/**
	 * 数据写出后的广播通知。 携带数据：EXTRA_UUID,EXTRA_STATUS
	 */
	public final static String ACTION_DATA_WRITE = "com.ixbevo.ble.common.ACTION_DATA_WRITE";
	/**
	 * 收到数据后的广播通知。 携带数据：EXTRA_UUID,EXTRA_DATA
	 */
	public final static String ACTION_DATA_NOTIFY = "com.ixbevo.ble.common.ACTION_DATA_NOTIFY";

	/**
	 * Characteristic对应的uuid
	 */
	public final static String EXTRA_UUID = "com.ixbevo.ble.common.EXTRA_UUID";

	/**
	 * Characteristic对应的value
	 */
	public final static String EXTRA_DATA = "com.ixbevo.ble.common.EXTRA_DATA";

	/**
	 * 读取、写入数据的状态
	 */
	public final static String EXTRA_STATUS = "com.ixbevo.ble.common.EXTRA_STATUS";

	/**
	 * 蓝牙设备地址
	 */
	public final static String EXTRA_ADDRESS = "com.ixbevo.ble.common.EXTRA_ADDRESS";

	/**
	 * 蓝牙设备名称
	 */
	public static final String EXTRA_NAME = "com.ixbevo.weatheron.EXTRA_NAME";

	public static final String ACTION_AUTO_DISCONNECTED = "com.ixbevo.autodisconnected";
	
	private static final boolean ENABLED = true;

	/**
	 * onDeviceFound drops scan results at or below this dBm value, and connectStrongestDevice
	 * refuses a best device below it; -55 is dropped by the first check but would pass the second,
	 * while -54 passes both.
	 */
	private static final int MIN_RSSI = -55;
	/**
	 * scanLeDevice posts the timeout task after this many seconds, that is 30 * 1000L = 30000 ms.
	 */
	private static final int SCAN_PERIOD_SECONDS = 30;
	/**
	 * Device chosen for connection; being static, it outlives a single service instance.
	 * reconnectBindedDevice, storeDeviceAndLoadGattUuids and createWeatheronConnection dereference
	 * it without checks, so it must be set before they run.
	 */
	private static BluetoothDevice targetDevice;

	/**
	 * RSSI of the last chosen device, written whenever a target is picked and set to -1 in
	 * onDestroy.
	 */
	public static int lastRssi;
	public static final String ACTION_BLUETOOTH_SLOWMODE = "com.ixbevo.ACTION_BLUETOOTH_SLOWMODE";
	public static final String ACTION_BLUETOOTH_FASTMODE = "com.ixbevo.ACTION_BLUETOOTH_FASTMODE";

	final static String LOG_TAG = "BluetoothLeService";
 
	public static final int DEFAULT_SCAN_SECONDS = SCAN_PERIOD_SECONDS;
	/**
	 * ble开始扫描
	 */
	public final static String ACTION_BLE_START_SCAN = "com.ixbevo.weatheron.blestartscan";
	/**
	 * ble停止扫描
	 */
	public final static String ACTION_BLE_STOP_SCAN = "com.ixbevo.weatheron.blestopscan";
	/**
	 * ble扫描超时
	 */
	public final static String ACTION_BLE_SCAN_TIMEOUT = "com.ixbevo.weatheron.blescantimeout";
	/**
	 * ble无法扫描
	 */
	public final static String ACTION_BLE_FAILED_TO_SCAN = "com.ixbevo.weatheron.blefailedtoscan";
	/**
	 * ble扫描到设备的通知
	 */
	public final static String ACTION_BLE_NOTICE_DEVICES = "com.ixbevo.weatheron.blenoticedevices";

	/**
	 * ble进度更新
	 */
	public final static String ACTION_PROGRESS = "com.ixbevo.weatheron.progress";

	/**
	 * ble开始连接设备的广播
	 */
	public final static String ACTION_BLE_BEGIN_CONNECT = "com.ixbevo.weatheron.blebegintoconnect";

	/**
	 * ble失败连接设备的广播
	 */
	public final static String ACTION_BLE_FAILED_TO_CONNECT = "com.ixbevo.weatheron.blefailedtoconnected";

	/**
	 * ble设备信号太弱
	 */
	public final static String ACTION_BLE_RSSI_TOO_LOW = "com.ixbevo.weatheron.blerssitoolow";

	/**
	 * OTA更新开始的广播
	 */
	public final static String ACTION_OTA_UPGRADE = "com.ixbevo.weatheron.ota.upgrade";

	/**
	 * OTA更新确认的广播
	 */
	public final static String ACTION_OTA_CONFIRM = "com.ixbevo.weatheron.ota.confirm";

	/**
	 * OTA更新失败的广播
	 */
	public final static String ACTION_OTA_FAILED = "com.ixbevo.weatheron.ota_failed";

	/**
	 * 连接成功建立的广播action
	 */
	public final static String ACTION_GATT_CONNECTED = "com.ixbevo.ble.common.ACTION_GATT_CONNECTED";

	/**
	 * 连接中断的广播action
	 */
	public final static String ACTION_GATT_DISCONNECTED = "com.ixbevo.ble.common.ACTION_GATT_DISCONNECTED";

	/**
	 * 连接即将中断的广播action
	 */
	public final static String ACTION_GATT_DISCONNECTING = "com.ixbevo.ble.common.ACTION_GATT_DISCONNECTING";

	/**
	 * 连接正在建立的广播action
	 */
	public final static String ACTION_GATT_CONNECTING = "com.ixbevo.ble.common.ACTION_GATT_CONNECTING";
	/**
	 * 连接断开的广播action
	 */
	public final static String ACTION_DISCONNECT = "com.ixbevo.ble.common.ACTION_BLUETOOTHLESERVICE_DISCONNECT";

	/**
	 * BLE连接参数的广播action
	 */
	public final static String ACTION_CONN_PARAMETERS = 
			"com.ixbevo.ble.common.ACTION_BLUETOOTHLESERVICE_CONNPARAMATERS";

	/**
	 * Tracks whether the last pair passed to setConnInterval was HistoryService's hurry pair;
	 * onCreate resets it to true, and any other pair leaves it unchanged.
	 */
	public static boolean isConnIntervalHurry = true;

	public final static String ACTION_GATT_SERVICES_DISCOVERED = 
			"com.ixbevo.ble.common.ACTION_GATT_SERVICES_DISCOVERED";

	public final static String ACTION_DATA_READ = "com.ixbevo.ble.common.ACTION_DATA_READ";

	/**
	 * Reset to 0 and false, together with isLightDuration, each time the service is created.
	 */
	public static long connStartTime = 0;
	public static boolean isLightDuration = false;

	/**
	 * When true while the app is not in the foreground, scanLeDevice(true) refuses to start a
	 * scan.
	 */
	public static boolean isAutoDisconnected = false;

	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothLeScanner bluetoothLeScanner = null;
	private List<ScanFilter> scanFilters;
	private ScanSettings scanSettings = null;
	/**
	 * Holds one entry per device address: onDeviceFound adds new addresses and only updates the
	 * RSSI of known ones. It is cleared when a scan starts, and on disconnect and closeGatt.
	 */
	private List<BleDevice> scannedDevices = new ArrayList<BleDevice>();
	BluetoothGatt bluetoothGatt = null;
	BluetoothGattService gattService = null;
	/**
	 * Target of setConnInterval; it must be non-null when that method runs.
	 */
	BluetoothGattCharacteristic gattCharacteristic = null;
	/**
	 * pendingTaskCount counts requests the Bluetooth stack accepted, and a refused request is
	 * taken back at once; waitForGattIdle and waitForTasks poll it for zero. Both fields are
	 * volatile, so the polling loops see changes made on other threads.
	 */
	volatile boolean isBusy = false;
	volatile int pendingTaskCount = 0;
	boolean scanning = false;
	private String connectedAddress;
	private Handler handler = new Handler();
	/**
	 * Latest timeout runnable; stopping a scan removes this reference from the handler.
	 */
	private Runnable scanTimeoutTask = null;

	/**
	 * Set in initialize(), not in onCreate. Until initialize() has run, getInstance returns null
	 * and the other static accessors throw.
	 */
	private static BluetoothLeService instance = null;

	private boolean bindedConnect = false;

	private boolean keepConnected;

	WeatherOnConnection weatheronConnection;

	private boolean initialized = false;

	/**
	 * Created once per service instance and passed to every connectGatt call, so all GATT events
	 * for this service arrive through this one callback object.
	 */
	private BluetoothGattCallback gattCallback = new GattCallback(this);

	public BluetoothLeService() {
		super();
	}

	public BluetoothLeService(ScanSettings scanSettings) {
		super();
		this.scanSettings = scanSettings;

	}

	public void setKeepConnected(boolean keepConnected) {
		this.keepConnected = keepConnected;
	}

	/**
	 * Fetches BluetoothManager once and the adapter on every call, and publishes this as the
	 * static instance even if it then fails. It returns false, with initialized still false, when
	 * the system has no Bluetooth service or no adapter.
	 */
	public boolean initialize() {
		instance = this;
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}

		scanFilters = new ArrayList<ScanFilter>();

		initialized = true;
		return true;
	}

	/**
	 * Keeps calling initialize() until one call succeeds; after that initialized stays true and no
	 * further calls are made.
	 */
	public boolean ensureInitialized() {
		if (initialized == false) {
			initialize();
		}
		return initialized;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY, the system does not recreate the service after its process is
		// killed until it is started or bound again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Resets the shared static flags, which would otherwise keep values from a previous
		// service instance.
		isConnIntervalHurry = true;
		connStartTime = 0;
		isLightDuration = false;
		// Must be loaded before any scan result reaches matchesDeviceFilter, which reads this
		// array without a null check.
		deviceFilterNames = getResources().getStringArray(R.array.device_filter);
		// The receiver gets only the actions listed in createIntentFilter and is unregistered in
		// onDestroy.
		registerReceiver(gattReceiver, createIntentFilter());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(LOG_TAG, "onDestroy|");
		// The GATT connection is disconnected and closed before the receiver is unregistered and
		// the connection is released. A single try block covers all steps, so a failure at any
		// step, such as a null weatheronConnection, skips the steps after it and is only logged.
		try {
			lastRssi = -1;
			if (bluetoothGatt != null) {
				bluetoothGatt.disconnect();
				bluetoothGatt.close();
				bluetoothGatt = null;
			}
			unregisterReceiver(gattReceiver);
			weatheronConnection.release();
			weatheronConnection = null;

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}

	}

	/**
	 * Only these actions reach gattReceiver. Connection-state actions such as
	 * ACTION_GATT_CONNECTED are not in the filter, so this service's own receiver does not see
	 * them.
	 */
	private static IntentFilter createIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_DATA_NOTIFY);
		intentFilter.addAction(ACTION_DATA_WRITE);
		intentFilter.addAction(ACTION_DATA_READ);
		intentFilter.addAction(ACTION_DISCONNECT);
		intentFilter.addAction(ACTION_CONN_PARAMETERS);
		intentFilter.addAction(ACTION_AUTO_DISCONNECTED);
		intentFilter.addAction(ACTION_OTA_CONFIRM);
		intentFilter.addAction(ACTION_BLUETOOTH_SLOWMODE);
		return intentFilter;
	}

	private final BroadcastReceiver gattReceiver = new GattReceiver(this);

	/**
	 * Stores the remote BT devices for persistent binding. Loads the GATT UUIDs
	 * for communication with the device.
	 */
	final void storeDeviceAndLoadGattUuids() {

		// Store the remote device
		BleBindHelper.saveBoundDevice(this, targetDevice.getName(), targetDevice.getAddress());

		// Load UUIDs for GATT services and characteristics
		XmlResourceParser gattXml = getResources().getXml(R.xml.gatt_uuid);
		// The loader instance is not kept, so whatever it does happens inside its constructor.
		// targetDevice must be non-null before this method runs.
		new GattUuidLoader(gattXml);
	}

	/**
	 * Needs targetDevice set, and bindedConnect must already hold the value for this connection
	 * because it is copied here.
	 */
	final void createWeatheronConnection() {
		// Releases the previous WeatherOnConnection first, so at most one is held by the service.
		if (weatheronConnection != null) {
			weatheronConnection.release();
			weatheronConnection = null;
		}
		weatheronConnection = new WeatherOnConnection(targetDevice.getAddress(), targetDevice.getName(), this);
		Log.i(LOG_TAG, "Set the bIsTheBindedConnect to the weatheron " + bindedConnect + "!");
		weatheronConnection.setBindedConnect(bindedConnect);
	}

	/**
	 * Null or empty messages show nothing.
	 */
	protected void showToast(String message) {
		if (TextUtils.isEmpty(message) == false) {
			Toast.makeText(BluetoothLeService.this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends a state broadcast with address, status and name, then clears the busy flag and sets
	 * the whole task count to zero. Any requests still counted are dropped, so the next
	 * waitForGattIdle passes at once.
	 */
	final void broadcastDeviceState(String action, String readAddress, int newState, String deviceName) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, readAddress);
		intent.putExtra(EXTRA_STATUS, newState);
		intent.putExtra(EXTRA_NAME, deviceName);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		isBusy = false;
		pendingTaskCount = 0;
	}

	/**
	 * Broadcasts the characteristic's UUID, current value and status; it clears isBusy but leaves
	 * pendingTaskCount unchanged.
	 */
	final void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic, int status) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		isBusy = false;
	}

	/**
	 * Polls up to 10 rounds of waitForTasks(250). Each round sleeps at most 11 steps of 20 ms, so
	 * the calling thread can block about 2.2 s before getting false. It also returns false at once
	 * when there is no adapter or GATT object.
	 */
	private boolean waitForGattIdle() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			Log.i(LOG_TAG, "BluetoothAdapter not initialized");
			return false;
		}
		for (int i = 0; i < 10; i++) {
			if (this.pendingTaskCount == 0) {
				return true;
			}
			this.waitForTasks(250);
		}
		Log.e(LOG_TAG, "Has tried 10 times but failed. The BLE is blocked!The task count is " + pendingTaskCount);
		return false;
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returns the service object itself, so this binder only serves clients in the same process.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * Stops scanning and closes GATT once all clients have unbound; super returns false, so
	 * onRebind is not called later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		closeConnection();
		return super.onUnbind(intent);
	}

	/**
	 * Delegates to the connection's post-OTA restore and does nothing when there is no connection.
	 */
	public void handleOtaFailed() {
		Log.i(LOG_TAG, "ota failed things.");
		if (this.weatheronConnection != null)
		{
			this.weatheronConnection.restoreAfterOta();
		}
	}

	/**
	 * Returns nothing, so callers cannot tell a skipped or refused read from an accepted one; the
	 * value arrives only through the GATT callback.
	 */
	public void readGattCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (this.waitForGattIdle()) {
			this.isBusy = true;
			this.pendingTaskCount++;
			if (!this.bluetoothGatt.readCharacteristic(characteristic)) {
				// a refused request gets no callback to lower the count
				this.pendingTaskCount--;
			}
		}
	}

	/**
	 * Writes a byte to the selected characteristic.
	 * 
	 * @param characteristic
	 *            The characteristic to write.
	 * @param value
	 *            The value to write.
	 * @return True if operation has started successfully.
	 */
	public boolean writeByteCharacteristic(BluetoothGattCharacteristic characteristic, byte value) {
		boolean result = false;
		if (this.waitForGattIdle()) {
			byte[] values = { value };

			characteristic.setValue(values);

			// Uses the same counting as the other requests: the count is raised before submitting,
			// so other waiters see the GATT as busy, and it is undone if the stack refuses.
			this.isBusy = true;
			this.pendingTaskCount++;
			result = bluetoothGatt.writeCharacteristic(characteristic);
			if (!result) {
				this.pendingTaskCount--;
			}
		}
		return result;
	}
	/**
	 * Writes a boolean to the selected characteristic.
	 * 
	 * @param characteristic
	 *            The characteristic to write.
	 * @param value
	 *            The value to write.
	 * @return True if operation has started successfully.
	 */
	public boolean writeBooleanCharacteristic(BluetoothGattCharacteristic characteristic, boolean value) {
		boolean result = false;
		if (this.waitForGattIdle()) {
			// Sends true as the single byte 1 and false as 0.
			byte[] values = { value ? (byte) 1 : (byte) 0 };

			characteristic.setValue(values);

			this.isBusy = true;
			this.pendingTaskCount++;
			result = bluetoothGatt.writeCharacteristic(characteristic);
			if (!result) {
				this.pendingTaskCount--;
			}
		}
		return result;
	}

	/**
	 * Writes the current value of the selected characteristic.
	 * 
	 * @param characteristic
	 *            The characteristic to write.
	 * @return True if operation has started successfully.
	 */
	public boolean writeGattCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Sends whatever value the caller last stored on the characteristic; setConnInterval sets
		// that value just before calling here.
		boolean result = false;
		if (this.waitForGattIdle()) {
			this.isBusy = true;
			this.pendingTaskCount++;
			// With no GATT object the write is skipped, result stays false, and the count is
			// undone below.
			if (bluetoothGatt != null) {
				result = bluetoothGatt.writeCharacteristic(characteristic);
			}
			if (!result) {
				this.pendingTaskCount--;
			}
		}
		return result;
	}

	public boolean writeCharacteristicUntilSuccess(BluetoothGattCharacteristic characteristic) {
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		// Retries while the target stays connected; a dropped link ends it with false. These
		// writes are not counted in pendingTaskCount, and waitForTasks only sleeps while that count
		// is nonzero, so retries follow each other without delay when no other task is pending.
		// Requires a non-null bluetoothGatt.
		while (bluetoothGatt.writeCharacteristic(characteristic) == false) {
			if (!isTargetConnected()) {
				return false;
			}
			this.waitForTasks(250);
			Log.i(LOG_TAG, "Wait for next wirte!");
		}
		return true;
	}

	/**
	 * Services known to the GATT client; this is 0 before discovery and without a connection.
	 */
	public int getServiceCount() {
		return bluetoothGatt == null ? 0 : bluetoothGatt.getServices().size();
	}

	/**
	 * Returns the GATT services, or null when there is no GATT connection.
	 */
	public List<BluetoothGattService> getGattServices() {
		return bluetoothGatt == null ? null : bluetoothGatt.getServices();
	}

	/**
	 * Turns on/off notifications for a given characteristic.
	 * 
	 * @param characteristic
	 *            The characteristic for which we want to set notifications.
	 * @param enabled
	 *            True for enabled, false for disabled.
	 */
	public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// Three steps can each end with false: enabling local notification, setting the
		// client-config descriptor value, and writing that descriptor to the device. A
		// characteristic without the client-config descriptor returns false even though local
		// notification was already switched.
		boolean result = false;
		if (this.waitForGattIdle()) {
			// Tell local Bluetooth adapter to track this characteristic.
			if (bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
				// Enable remote notification.
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuidLoader.CLIENT_CONFIG_UUID);
				if (descriptor != null) {
					if (enabled) {
						result = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					} else {
						result = descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					}
					if (result) {
						this.isBusy = true;
						// Only the descriptor write is counted, because it is the only step that
						// goes to the device.
						this.pendingTaskCount++;
						result = bluetoothGatt.writeDescriptor(descriptor);
						if (!result) {
							this.pendingTaskCount--;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Check if notifications are enabled on a given characteristic.
	 * 
	 * @param characteristic
	 *            The characteristic to check for notifications.
	 * @return True if notifications are enabled.
	 */
	public boolean isNotificationEnabled(BluetoothGattCharacteristic characteristic) {
		// Compares the descriptor's locally held value, which setNotification sets before writing.
		// No read is sent to the device, yet the method still waits for an idle GATT first.
		boolean result = false;
		if (this.waitForGattIdle()) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuidLoader.CLIENT_CONFIG_UUID);
			if (descriptor != null) {
				result = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
		}
		return result;
	}

	/**
	 * Refuses when the adapter is missing, the address is null, or the device is in any state
	 * other than disconnected, such as connecting or connected. True means only that connectGatt
	 * was called; the outcome arrives through gattCallback.
	 */
	public boolean connect(final String address) {
		Log.i(LOG_TAG, "connect " + address);
		if (bluetoothAdapter == null || address == null) {
			Log.w(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// getRemoteDevice throws IllegalArgumentException for a malformed address instead of
		// returning null.
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(LOG_TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		final int state = bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
		if (state != BluetoothProfile.STATE_DISCONNECTED) {
			Log.w(LOG_TAG, "Attempt to connect in state: " + state);
			return false;
		}
		Log.i(LOG_TAG, "Stop scan and Connect!");
		scanLeDevice(false);
		Log.i(LOG_TAG, "Create a new GATT connection.");
		bluetoothGatt = device.connectGatt(this, false, gattCallback);

		connectedAddress = address;
		return true;
	}

	/**
	 * To check whether the target has already been connected
	 */
	public boolean isTargetConnected() {
		return targetDevice != null ? isDeviceConnected(targetDevice.getAddress()) : false;
	}

	/**
	 * Checks the system-wide list of GATT-connected devices by address; a null bluetoothGatt gives
	 * false without querying.
	 */
	public boolean isDeviceConnected(String address) {
		if (bluetoothGatt != null) {

			List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
			for (BluetoothDevice device : devices) {
				if (device.getAddress().equals(address)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * To check whether the target can be disconnected
	 */
	public boolean canDisconnectTarget() {
		return targetDevice != null ? canDisconnect(targetDevice.getAddress()) : false;
	}

	/**
	 * targetDevice must be set, even though the state checked is that of the given address.
	 * Returns true only when that address reports STATE_CONNECTED.
	 */
	public boolean canDisconnect(String address) {
		if (bluetoothAdapter == null) {
			Log.w(LOG_TAG, "disconnect: BluetoothAdapter not initialized!");
			return false;
		}
		if (targetDevice == null) {
			Log.w(LOG_TAG, "disconnect: mBluetoothDevice not initialized!");
			return false;
		}
		if (bluetoothGatt == null) {
			Log.w(LOG_TAG, "disconnect: mBluetoothGatt not initialized!");
			return false;
		}
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(LOG_TAG, "disconnect: mBluetoothDevice has not been connected!");
			return false;
		}
		final int state = bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
		if (state != BluetoothProfile.STATE_CONNECTED) {
			Log.w(LOG_TAG, "disconnect: the device is not connected!");
			return false;
		}
		return true;
	}

	/**
	 * Both checks concern the given address, but disconnect() then acts on targetDevice.
	 */
	public void disconnectDevice(String address) {

		if (canDisconnect(address) == false) {
			Log.i(LOG_TAG, "no need to disconnect!");
			return;
		}

		if (isDeviceConnected(address) == false) {
			Log.i(LOG_TAG, "no need to disconnect!");
			return;
		}

		disconnect();
	}

	/**
	 * Disconnects the connected target device: stops scanning, disconnects the
	 * GATT connection, releases the weatheron connection and clears the
	 * scanned devices.
	 */
	public void disconnect() {
		Log.i(LOG_TAG, "disconnect|");
		try

		{
			if (canDisconnectTarget() == false) {
				Log.i(LOG_TAG, "no need to disconnect!");
				return;
			}
			if (isTargetConnected() == false) {
				Log.i(LOG_TAG, "no need to disconnect!");
				return;
			}

			scanLeDevice(false);
			// Only disconnects: unlike closeGatt and closeConnection, bluetoothGatt is neither
			// closed nor cleared, so the same object remains for later calls.
			bluetoothGatt.disconnect();
			// Any exception here, including one from a null weatheronConnection, is logged and
			// skips clearing scannedDevices.
			weatheronConnection.release();
			scannedDevices.clear();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}

	}

	/**
	 * Requires non-null bluetoothGatt and weatheronConnection. Unlike disconnect, it also closes
	 * and clears the GATT object. Unlike closeConnection, it releases the connection but does not
	 * stop scanning.
	 */
	public void closeGatt() {
		bluetoothGatt.disconnect();
		bluetoothGatt.close();
		weatheronConnection.release();
		bluetoothGatt = null;
		scannedDevices.clear();
	}

	/**
	 * Returns false when there is no connection, otherwise the result of the WeatherOnConnection
	 * light call.
	 */
	public boolean switchLight(boolean isDisplay) {

		return weatheronConnection != null ? (isDisplay ? weatheronConnection.turnOnLight()
				: weatheronConnection.turnOffLight()) : false;
	}

	/**
	 * true selects HistoryService's hurry interval pair and false the normal pair; the request
	 * goes through WeatherOnConnection, not setConnInterval.
	 */
	public void applyConnParams(boolean flag) {
		Log.i(LOG_TAG, "setConnParamaters|flag|" + flag);
		if (this.weatheronConnection != null) {
			if (flag) {
				weatheronConnection.setConnectionParams(HistoryService.HURRY_INTERVAL_MIN, HistoryService.HURRY_INTERVAL_MAX);
			} else {
				weatheronConnection.setConnectionParams(HistoryService.NORMAL_INTERVAL_MIN, HistoryService.NORMAL_INTERVAL_MAX);
			}
		} else {
			Log.d(LOG_TAG, "setConnParamaters WEANTERON NULL");
		}

	}

	public BluetoothDevice getTargetDevice() {
		return targetDevice;
	}

	/**
	 * Sends an extra-less broadcast, only when no address is bound and at least one device has
	 * been collected.
	 */
	private void notifyDevicesFound() {
		if (TextUtils.isEmpty(AppUtils.getPreference(this.getApplicationContext(), BleBindHelper.stateAddrKey))
				&& scannedDevices.size() > 0) {
			final Intent intent = new Intent(ACTION_BLE_NOTICE_DEVICES);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	}

	/**
	 * Does nothing and returns false when a bound address is stored or no devices were collected.
	 */
	public boolean connectStrongestDevice() {
		boolean result = false;

		// Not bind
		if (TextUtils.isEmpty(AppUtils.getPreference(this.getApplicationContext(), BleBindHelper.stateAddrKey))) {

			if (this.scannedDevices.size() > 0) {
				// Picks the highest RSSI, and because of the strict comparison the first of equal
				// values wins; for example, [-60, -48, -48] picks index 1.
				int index = 0;
				int signalStrength = Integer.MIN_VALUE;
				// choose the best device in the power
				for (int i = 0; i < this.scannedDevices.size(); i++) {
					if (this.scannedDevices.get(i).getRssi() > signalStrength) {
						signalStrength = this.scannedDevices.get(i).getRssi();
						index = i;
					}
				}

				// targetDevice and lastRssi are updated even when the RSSI check below then
				// refuses the connection.
				this.targetDevice = this.scannedDevices.get(index).getDevice();
				lastRssi = this.scannedDevices.get(index).getRssi();
				if (lastRssi < MIN_RSSI) {
					Log.i(LOG_TAG, "rssi is too low");
					final Intent intent = new Intent(ACTION_BLE_RSSI_TOO_LOW);
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					return result;
				}

				sendBroadcast(new Intent(ACTION_BLE_BEGIN_CONNECT));
				// true marks a first-time bind. reconnectBindedDevice sets it false.
				// createWeatheronConnection hands the flag to WeatherOnConnection.
				this.bindedConnect = true;
				if (this.connect(this.targetDevice.getAddress()) == false) {
					Log.i(LOG_TAG, "Connect() failed");
					final Intent failIntent = new Intent(ACTION_BLE_FAILED_TO_CONNECT);
					failIntent.setPackage(getPackageName());
					sendBroadcast(failIntent);
				} else {
					Log.i(LOG_TAG, "Connect() success");
					result = true;
				}
			} else {
				Log.i(LOG_TAG, "scan 0 devices");
			}
		}
		return result;
	}

	/**
	 * Requires targetDevice to be set, as onDeviceFound does just before calling here. Unlike
	 * connectStrongestDevice, it applies no RSSI check.
	 */
	public boolean reconnectBindedDevice() {
		boolean result = false;
		Log.i(LOG_TAG, "Set the bIsTheBindedConnect false!");
		this.bindedConnect = false;

		sendBroadcast(new Intent(ACTION_BLE_BEGIN_CONNECT));
		if (this.connect(this.targetDevice.getAddress()) == false) {
			Log.i(LOG_TAG, "Connect() failed");

			sendBroadcast(new Intent(ACTION_BLE_FAILED_TO_CONNECT));
		} else {
			Log.i(LOG_TAG, "Connect() success");
			result = true;
		}
		return result;

	}

	/**
	 * When starting, it refuses in the background after an auto-disconnect, re-reads the adapter,
	 * and clears scannedDevices only if startLeScan accepted. When stopping, it cancels the
	 * pending timeout, stops the scan and broadcasts ACTION_BLE_STOP_SCAN. If initialize() has not
	 * run, bluetoothManager is null and the catch block leaves scanning false.
	 */
	public boolean scanLeDevice(final boolean enable) {
		Log.i(LOG_TAG, "scanLeDevice: " + enable);
		try {

			if (enable) {
				// 判断应用状态，如果不在前台且已自动断开连接，需要退出
				if(AppLifecycle.isForeground() == false && isAutoDisconnected){
					Log.e(LOG_TAG, "不在前台，收到自动断开连接又，不再去连接");
					return false;
				}

				bluetoothAdapter = bluetoothManager.getAdapter();
				scanning = bluetoothAdapter.startLeScan(leScanCallback);
				if (scanning) {
					scannedDevices.clear();
					Intent scanIntent = new Intent(BluetoothLeService.ACTION_BLE_START_SCAN);
					scanIntent.setPackage(getPackageName());
					sendBroadcast(scanIntent);
				} else {
					Intent ifailed = new Intent(BluetoothLeService.ACTION_BLE_FAILED_TO_SCAN);
					ifailed.setPackage(getPackageName());
					sendBroadcast(ifailed);
				}
			} else {
				handler.removeCallbacks(scanTimeoutTask);

				bluetoothAdapter = bluetoothManager.getAdapter();
				bluetoothAdapter.stopLeScan(leScanCallback);
				scanning = false;
				Intent scanIntent = new Intent(BluetoothLeService.ACTION_BLE_STOP_SCAN);
				scanIntent.setPackage(getPackageName());
				sendBroadcast(scanIntent);
			}
		} catch (NullPointerException e) {
			// In case BLE Adapter is used before it is ready.
			scanning = false;

			Log.e(LOG_TAG, e.toString());
		}

		Log.i(LOG_TAG, "mScanning: " + scanning);

		// Restart scan timeout in case the new scan request has been made
		if (scanning) {
			// A new ScanTimeoutTask is posted 30 s ahead for every scan that actually started.
			scanTimeoutTask = new ScanTimeoutTask(this);

			handler.postDelayed(scanTimeoutTask, SCAN_PERIOD_SECONDS * 1000L);
		}

		return scanning;
	}

	public boolean isScanning() {
		return scanning;
	}

	/**
	 * The same callback instance is passed to startLeScan and stopLeScan, which stopLeScan needs
	 * to match the running scan.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new ScanResultCallback(this);

	/**
	 * When a bound address is stored, only that address matters: a match becomes targetDevice and
	 * reconnects at once, and other devices are ignored. Without a bound address, a device is kept
	 * only if its name is in the filter and -55 < rssi < -10; for example, -54 and -11 pass, while
	 * -55 and -10 do not.
	 */
	void onDeviceFound(BluetoothDevice device, int rssi) {
		try {
			String bindedAddress = AppUtils.getPreference(this.getApplicationContext(),
					BleBindHelper.stateAddrKey);
			if (TextUtils.isEmpty(bindedAddress) == false) {
				if (bindedAddress.equals(device.getAddress())) {
					Log.i(LOG_TAG, "The binded address is equal to the scan result!");
					this.targetDevice = device;
					this.lastRssi = rssi;
					this.reconnectBindedDevice();
				}
			} else {
				if (matchesDeviceFilter(device.getName()) == false || rssi <= MIN_RSSI || rssi >= -10) {
					return;
				}
				Log.i(LOG_TAG, "scan name: " + device.getName() + " address: " + device.getAddress() + " rssi: " + rssi);
				if (containsScannedDevice(device.getAddress()) == false) {
					addScannedDevice(createScannedDevice(device, rssi));

				} else {
					// findScannedDevice returns null only for unknown addresses, which the branch
					// above has already excluded.
					findScannedDevice(device).setRssi(rssi);
				}
				// Runs on every accepted result, whether the device is new or only had its RSSI
				// updated.
				this.notifyDevicesFound();

			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "updateRssi error" + e.toString());
		}

	}

	/**
	 * Search for the previously scanned device
	 * 
	 * @param device
	 *            The device whose address is looked up
	 * @return The matching scan result
	 */
	private BleDevice findScannedDevice(BluetoothDevice device) {
		for (int i = 0; i < this.scannedDevices.size(); i++) {
			if (this.scannedDevices.get(i).getDevice().getAddress().equals(device.getAddress())) {
				return this.scannedDevices.get(i);
			}
		}
		return null;
	}

	private BleDevice createScannedDevice(BluetoothDevice device, int rssi) {
		return new BleDevice(device, rssi);
	}

	private void addScannedDevice(BleDevice result) {
		this.scannedDevices.add(result);
	}

	private boolean containsScannedDevice(String address) {
		boolean result = false;
		for (int i = 0; i < this.scannedDevices.size(); i++) {
			if (this.scannedDevices.get(i).getDevice().getAddress().equals(address)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Names from the device_filter resource, loaded in onCreate; an empty array lets every named
	 * device through.
	 */
	private String[] deviceFilterNames;

	/**
	 * Checks device name against the filter if one has been set.
	 * 
	 * @param name
	 *            The Bluetooth device name to check.
	 * @return True if the device name matches the filter or if no such filter
	 *         was set.
	 */
	boolean matchesDeviceFilter(String name) {
		// Devices that advertise no name never match, even with an empty filter.
		if (name == null) {
			return false;
		}
		int filterCount = deviceFilterNames.length;
		if (filterCount > 0) {
			for (int i = 0; i < filterCount; i++) {
				if (name.equals(deviceFilterNames[i])) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Unlike closeGatt, it tolerates a null bluetoothGatt and leaves weatheronConnection and
	 * scannedDevices untouched.
	 */
	public void closeConnection() {
		Log.i(LOG_TAG, "close");
		scanLeDevice(false);
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}

	/**
	 * Counts every GATT-connected device the system reports, not only this service's; the result
	 * is 0 when bluetoothGatt is null.
	 */
	public int getConnectedDeviceCount() {
		return bluetoothGatt != null ? bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() : 0;
	}

	/**
	 * Both the address and the name must equal the given values exactly.
	 */
	public boolean isDeviceConnectedWithName(String targetAddress, String targetName) {
		boolean connected = false;
		if (bluetoothGatt != null) {
			List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
			for (BluetoothDevice device : devices) {
				if (device.getAddress().equals(targetAddress) && device.getName().equals(targetName)) {
					connected = true;
					break;
				}
			}
		}
		return connected;
	}

	/**
	 * These static accessors dereference instance, so they throw NullPointerException until some
	 * instance has run initialize().
	 */
	public static BluetoothGatt getGatt() {
		return instance.bluetoothGatt;
	}

	public static BluetoothManager getBluetoothManager() {
		return instance.bluetoothManager;
	}

	public static BluetoothLeService getInstance() {
		Log.i(LOG_TAG, "getInstance|mThis|" + instance);
		return instance;
	}

	/**
	 * Waits for all pending BLE operations to finish. Sleeps in 20ms steps,
	 * upper limit is indicated by the timeout value.
	 * 
	 * @param timeout
	 *            Timeout in ms.
	 * @return True if the tasks finished in the given time window.
	 */
	public boolean waitForTasks(int timeout) {
		// Blocks the calling thread in 20 ms steps while tasks are pending. For 250, steps starts
		// at 12 and the pre-decrement allows at most 11 sleeps, about 220 ms; the result is true
		// if the count reached zero with steps left. Timeouts under 40 allow no sleep and return
		// false.
		int steps = timeout / 20;
		while (--steps > 0 && pendingTaskCount != 0) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (steps > 0);
	}

	/**
	 * Starts service discovery if no GATT services are known yet, otherwise
	 * takes over the known services.
	 */
	final void handleServicesDiscovered() {
		// Requires a non-null bluetoothGatt, because this log line reads its services directly.
		Log.i(LOG_TAG, "mBluetoothGatt.getServices().size():" + bluetoothGatt.getServices().size());
		if (getServiceCount() == 0) {
			discoverServices();
		} else {
			displayServices();
		}
	}

	private List<BluetoothGattService> gattServices = new ArrayList<BluetoothGattService>();

	/**
	 * Calls the service discovery procedure on the remote device.
	 */
	private void discoverServices() {
		// gattServices is cleared only when discovery actually started; the discovered services
		// are reported later through the GATT callback.
		boolean result = this.bluetoothGatt.discoverServices();
		if (result) {
			this.gattServices.clear();
			Log.i(LOG_TAG, "Service discovery started");
		} else {
			Log.i(LOG_TAG, "Service discovery start failed");
		}
	}

	/**
	 * Populates the GATT list with the supported services.
	 */
	private void displayServices() {
		Log.i(LOG_TAG, "displayServices");
		try {

			// Takes the list held by the GATT object (null without a connection), replacing the
			// list this class created.
			this.gattServices = this.getGattServices();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setConnInterval(int minValue, int maxValue) {

		// Masks each value to 16 bits and stores it as a low/high byte pair, giving the 4 bytes
		// [minLo, minHi, maxLo, maxHi].
		byte[] values = new byte[4];
		values[0] = ByteUtils.lowByte((short) (minValue & 0xffff));
		values[1] = ByteUtils.highByte((short) (minValue & 0xffff));
		values[2] = ByteUtils.lowByte((short) (maxValue & 0xffff));
		values[3] = ByteUtils.highByte((short) (maxValue & 0xffff));
		// gattCharacteristic must have been set before this call.
		gattCharacteristic.setValue(values);

		if (writeGattCharacteristic(gattCharacteristic) == false) {
			Log.e(LOG_TAG, "set the conn interval to " + minValue + "  " + maxValue + " failed!");
		} else {
			Log.i(LOG_TAG, "set the conn interval to " + minValue + "  " + maxValue + " success!");
		}

		Log.e(LOG_TAG, "setConnParamaters|values|" + values.toString() + "  " + maxValue + " failed!");

		// The flag follows the requested pair whether or not the write was accepted; a pair
		// matching neither HistoryService pair leaves it unchanged.
		if (minValue == HistoryService.HURRY_INTERVAL_MIN && maxValue == HistoryService.HURRY_INTERVAL_MAX) {
			isConnIntervalHurry = true;
		}
		if (minValue == HistoryService.NORMAL_INTERVAL_MIN && maxValue == HistoryService.NORMAL_INTERVAL_MAX) {
			isConnIntervalHurry = false;
		}
		Log.i(LOG_TAG, "setConnParamaters|"
				+ "BluetoothLeService.isConnIntervalHurry|" + BluetoothLeService.isConnIntervalHurry + "|valueMin|"
				+ minValue + "|valueMax|" + maxValue);
		// Waits up to about 220 ms while pendingTaskCount is nonzero before returning.
		waitForTasks(250);
	}
}
