/*
 * Reads the device-information characteristics and the battery level of the connected BLE device,
 * and collects them into a DeviceInfo object and battery-level broadcasts. ensureInitialized looks
 * up the GATT services and the nine characteristics once, creates the DeviceInfo and requests a
 * read of each. The values come back later through dispatchBroadcast, where they are parsed by
 * UUID string into DeviceInfo fields. A battery-level reply also produces an in-package broadcast
 * that carries the level. getDeviceInfo and getBatteryLevel expose the collected state, which
 * fills in only as the replies arrive.
 */
package com.ixbevo.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.util.Log;

import com.ixbevo.sensor2.DeviceInfo;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BluetoothLeService;

import java.util.UUID;

/**
 * this class is about device info service, it will read out and handle notify.
 */
public class DeviceInfoService {
    private static final String TAG = "DeviceInfoService";
    
    private final UUID deviceInfoServiceUuid  = GattUuids.deviceInfoServiceUuid;
    private final UUID batteryServiceUuid     = GattUuids.batteryServiceUuid;
    private final UUID systemIdCharUuid       = GattUuids.systemIdUuid;
    private final UUID modelNumberCharUuid    = GattUuids.modelNumberUuid;
    private final UUID serialNumberCharUuid   = GattUuids.serialNumberUuid;
    private final UUID firmwareRevisionCharUuid      = GattUuids.firmwareRevUuid;
    private final UUID hardwareRevisionCharUuid      = GattUuids.hardwareRevUuid;
    private final UUID softwareRevisionCharUuid      = GattUuids.softwareRevUuid;
    private final UUID manufacturerNameCharUuid      = GattUuids.manufacturerUuid;
    private final UUID ieeeCertCharUuid              = GattUuids.regCertUuid;
    private final UUID batteryLevelCharUuid          = GattUuids.batteryLevelUuid;

    /**
     * Set only after every service and characteristic has been found; it stays true even if the
     * reads issued afterwards fail.
     */
    private boolean initialized = false;

    private BluetoothLeService bluetoothService = null;
    private BluetoothGatt gatt = null;
        
    private BluetoothGattService deviceInfoGattService = null;
    private BluetoothGattService batteryGattService = null;
    
    private BluetoothGattCharacteristic systemIdCharacteristic = null;
    private BluetoothGattCharacteristic modelNumberCharacteristic = null;
    private BluetoothGattCharacteristic serialNumberCharacteristic = null;
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic = null;
    private BluetoothGattCharacteristic hardwareRevisionCharacteristic = null;
    private BluetoothGattCharacteristic softwareRevisionCharacteristic = null;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic = null;
    private BluetoothGattCharacteristic ieeeCertCharacteristic = null;
    private BluetoothGattCharacteristic batteryLevelCharacteristic = null;

    /**
     * Created only by a successful initialize; parsing and getBatteryLevel both dereference it, so
     * they depend on that having happened.
     */
    private DeviceInfo deviceInfo = null;
    
    private static final int DELAY_MS = 250;
    
    public static final byte NOTIFY_DISABLED = 0x00;
    public static final byte NOTIFY_ENABLED = 0x01;
    
    // intent of battery
        public static final String ACTION_BATTERY_LEVEL_NOTIFICATION =
            "com.example.ti.ble.sensortag.ACTION_BATTERYLEVEL_NOTIFICATION";  
        /**
         * Key under which handleNotify stores the value returned by getBatteryLevel.
         */
        public static final String EXTRA_BATTERY_LEVEL = 
    			"com.example.ti.ble.sensortag.EXTRA_BATTERYLEVEL_MODEL";
 
    /**
     * Dispatch a characteristic broadcast
     * @param actionType
     * @param charUuid
     * @param values
     */
    public void dispatchBroadcast(String actionType, String charUuid, byte[] values){
    	
    	Log.i(TAG, "onReceiveBroadcast");
        // Drops any characteristic other than the nine looked up in initialize, before any parsing
        // takes place.
        if (!isDeviceInfoCharacteristic(charUuid)) {
            return;
        }
        
        if(BluetoothLeService.ACTION_DATA_NOTIFY.equals(actionType)){
            // notifications are ignored here
        }
        else if(BluetoothLeService.ACTION_DATA_WRITE.equals(actionType)){
            onWriteData(charUuid, values);
        }
        else if(BluetoothLeService.ACTION_DATA_READ.equals(actionType)){
            onReadData(charUuid, values);
            
            // Runs for every read reply but acts only on the battery level UUID, parsing the level
            // again and broadcasting it. Notify events are ignored above, so the battery broadcast
            // comes only from read replies.
            handleNotify(charUuid, values);
        }    
    }

    /**
     * Returns the flag, not the result of initialize. A run whose reads or notification setup
     * failed still reports true once all characteristics were found, while failed lookups are
     * tried again on the next call.
     */
    public boolean ensureInitialized()
    {
        if(!initialized){
        	Log.v(TAG, "init");
            initialize();
        }
        return initialized;
    }
    
    public void disableBatteryNotification() {

		// Does nothing until initialize has found the battery characteristic. After
		// setNotification succeeds, the calling thread sleeps for 50 ms.
		if (bluetoothService != null && batteryLevelCharacteristic != null) {
			// disable the battery level notification
			boolean status = bluetoothService.setNotification(batteryLevelCharacteristic, false);
			if (status) {
				try {
					Log.v(TAG, "battery level notification is opening!");
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Log.e("DeviceInfo Service: ", "battery level notification failed");
					e.printStackTrace();
				}
			} else {
				Log.e("DeviceInfo Service: ", "battery level notification failed");				
			}
		}
    }

    //region initialize    
    private boolean initialize(){

        // The service and the GATT come from BluetoothLeService's shared state, so the GATT must
        // exist before this runs.
        bluetoothService = BluetoothLeService.getInstance();   
        gatt = BluetoothLeService.getGatt();
        if (gatt == null){
            Log.e(TAG, "Initialized failed, no Gatt!");
            // Each early return leaves initialized false, so ensureInitialized repeats the whole
            // lookup on its next call.
            return initialized;
        }

        deviceInfoGattService = gatt.getService(deviceInfoServiceUuid);
        if (deviceInfoGattService == null){
            Log.e(TAG, "Initialized failed, no deviceinfo service!");
            return initialized;
        }
        
        batteryGattService = gatt.getService(batteryServiceUuid);
        if(batteryGattService == null){
            Log.e(TAG, "Initialized failed, no battery service!");
            return initialized;
        }

        //look up the characteristics
        systemIdCharacteristic = deviceInfoGattService.getCharacteristic(systemIdCharUuid);
        modelNumberCharacteristic = deviceInfoGattService.getCharacteristic(modelNumberCharUuid);
        serialNumberCharacteristic = deviceInfoGattService.getCharacteristic(serialNumberCharUuid);
        firmwareRevisionCharacteristic = deviceInfoGattService.getCharacteristic(firmwareRevisionCharUuid);
        hardwareRevisionCharacteristic = deviceInfoGattService.getCharacteristic(hardwareRevisionCharUuid);
        softwareRevisionCharacteristic = deviceInfoGattService.getCharacteristic(softwareRevisionCharUuid);
        manufacturerNameCharacteristic = deviceInfoGattService.getCharacteristic(manufacturerNameCharUuid);
        ieeeCertCharacteristic = deviceInfoGattService.getCharacteristic(ieeeCertCharUuid);
        
        //the battery level lives in the battery service
        batteryLevelCharacteristic = batteryGattService.getCharacteristic(batteryLevelCharUuid);
        
        // All nine characteristics must be present. If any one is missing, the service never
        // initializes, and the fields already found stay assigned.
        if(systemIdCharacteristic == null
                || modelNumberCharacteristic == null
                || serialNumberCharacteristic == null
                || firmwareRevisionCharacteristic == null
                || hardwareRevisionCharacteristic == null
                || softwareRevisionCharacteristic == null
                || manufacturerNameCharacteristic == null
                || ieeeCertCharacteristic == null
                || batteryLevelCharacteristic == null){
            
            Log.e(TAG, "Initialized failed, some Characteristic is null!");
            return initialized;
        }
           
        // Set before the reads, so a failure in readDeviceInfo does not undo initialization.
        initialized = true;
        Log.i(TAG, "Initialized success!");

        //initialize device info
        deviceInfo = new DeviceInfo();
        
        // DeviceInfo exists before the reads go out, so replies parsed in dispatchBroadcast have
        // an object to fill. The result returned is that of readDeviceInfo.
        return readDeviceInfo();
    }
    //endregion
    
    public DeviceInfo getDeviceInfo(){
        return deviceInfo;
    }
    
    /**
     * Reads all device info characteristics and enables the battery level notification.
     * @return true on success
     */
    public boolean readDeviceInfo(){
    
        // These calls only request the values, which arrive later through dispatchBroadcast with
        // ACTION_DATA_READ. An exception stops the sequence, so the remaining characteristics are
        // not read and the battery notification is not enabled.
        try {
            bluetoothService.readGattCharacteristic(systemIdCharacteristic);
            bluetoothService.readGattCharacteristic(modelNumberCharacteristic);
            bluetoothService.readGattCharacteristic(serialNumberCharacteristic);
            bluetoothService.readGattCharacteristic(firmwareRevisionCharacteristic);
            bluetoothService.readGattCharacteristic(hardwareRevisionCharacteristic);
            bluetoothService.readGattCharacteristic(softwareRevisionCharacteristic);
            bluetoothService.readGattCharacteristic(manufacturerNameCharacteristic);
            bluetoothService.readGattCharacteristic(ieeeCertCharacteristic);
            bluetoothService.readGattCharacteristic(batteryLevelCharacteristic);
            
        } catch (Exception e) {
            //set characteristic failed
            Log.e(TAG, "read device info failed!" + e.toString());
            return false;
        }
        // Enabled only after all nine read requests were issued without an exception. Either false
        // from setNotification or an interrupted 50 ms pause makes the whole method return false.
        boolean status = bluetoothService.setNotification(batteryLevelCharacteristic, true);
        if (status) {
        	try {
				Log.v(TAG, "battery level notification is opening!");
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.e(TAG, "battery level notification failed");
				e.printStackTrace();
				return false;
			}
            Log.v(TAG, "reading the device info!");
        } else {
			Log.e("DeviceInfo Service: ", "battery level notification failed");				
			return false;
		}
        return true;
    }
    
    
    //region GetCurrentValue
    //read the battery level for handler to use
    public double getBatteryLevel(){
    	// Throws NullPointerException while deviceInfo is still null, that is, before initialize
    	// has succeeded.
    	return deviceInfo.getBatteryLevel();
    }
    //endregion
    
    private boolean handleNotify(String uuid, byte[] values) {
    	Log.i(TAG, "onCharacteristicChanged");
        
        // new String decodes the bytes with the platform default charset, so non-text payloads
        // such as the battery byte log as arbitrary characters.
        Log.v(TAG, "notify characteristic " + uuid + " of " + new String(values) + " success!");

        boolean result = false;
        // Only the battery level leads to a broadcast; every other UUID returns false.
        if (uuid.equals(batteryLevelCharUuid.toString())){
            if(parseBatteryLevel(values)){
            	
            	Intent connectIntent = new Intent(ACTION_BATTERY_LEVEL_NOTIFICATION);
            	// Reads the level back from deviceInfo, so the broadcast carries the value that
            	// parseBatteryLevel just stored.
            	connectIntent.putExtra(EXTRA_BATTERY_LEVEL, getBatteryLevel());		
            	// setPackage limits delivery to receivers inside the package that owns
            	// bluetoothService.
            	connectIntent.setPackage(bluetoothService.getPackageName());
                broadcastIntent(connectIntent);
                
                Log.v(TAG, "recieved the noti, batterylevel is: " + getBatteryLevel());
                result = true;
            }
        }

        return result;    	
    }
    
    //region CharacteristicNotify callbacks
    private boolean onWriteData(String uuid, byte[] values){  
        // Write confirmations carry nothing to store, so this always returns true.
        return true;
    }
    
    private boolean onReadData(String uuid, byte[] values){  
        return parseReadResult(uuid, values);
    }
    
    private boolean parseReadResult(String uuid, byte[] values){
        boolean result = false;
        // String fields use the printable-filtered text, while the system ID below is stored as
        // hex of the raw bytes instead.
        String str = AppUtils.filterPrintable(values);
        Log.v(TAG, "read characteristic context " + str + " success!");

        if(uuid.equals(systemIdCharUuid.toString())){
            deviceInfo.setSystemId(AppUtils.bytesToHex(values));
            Log.v(TAG, "the system ID: " + AppUtils.bytesToHex(values));
        }
        else if(uuid.equals(modelNumberCharUuid.toString())){
            deviceInfo.setModelNumber(str);
            Log.v(TAG, "the Model Number: " + str);
        }
        else if(uuid.equals(serialNumberCharUuid.toString())){
            deviceInfo.setSerialNumber(str);
            Log.v(TAG, "the Serial Number: " + str);
        }
        else if(uuid.equals(firmwareRevisionCharUuid.toString())){
            deviceInfo.setFirmwareRevision(str);
            Log.v(TAG, "the Firmware Revision: " + str);
        }
        else if(uuid.equals(hardwareRevisionCharUuid.toString())){
            deviceInfo.setHardwareRevision(str);
            Log.v(TAG, "the Hardware Revision: " + str);
        }        
        else if(uuid.equals(softwareRevisionCharUuid.toString())){
            deviceInfo.setSoftwareRevision(str);
            Log.v(TAG, "the Software Revision: " + str);
        }
        else if(uuid.equals(manufacturerNameCharUuid.toString())){
            deviceInfo.setManufacturerName(str);
            Log.v(TAG, "the Manufacture Name: " + str);
        }
        else if(uuid.equals(ieeeCertCharUuid.toString())){
            deviceInfo.setIeeeCertData(str);
            Log.v(TAG, "the Ieee 11073 Cert Data: " + str);
        }        
        else {
        	// Only the battery level can reach this branch: dispatchBroadcast admits just the nine
        	// UUIDs, and the other eight are matched above.
        	Log.v(TAG, "the battery level: " + AppUtils.bytesToHex(values));
        	result = parseBatteryLevel(values);

        	return result;
        }    

        // Every string-field assignment counts as success.
        result = true;

        return result;
    }
    
    //Battery level change occurred
    private boolean parseBatteryLevel(byte[] values){
        boolean result = false;
        // Masking with 0xff reads the byte as unsigned, so 0x64 gives 100 and 0xE4 (-28 as a Java
        // byte) gives 228. An empty array throws ArrayIndexOutOfBoundsException; otherwise the
        // method always returns true.
        final Integer level = values[0] & 0xff;
        deviceInfo.setBatteryLevel(level);
        Log.v(TAG, "onNotifyBatteryLevel|level|" + level);

        result = true;
        return result;
    }
    //endregion

    private boolean isDeviceInfoCharacteristic(String uuid){
        // Compares against UUID.toString, which is lowercase and hyphenated, so the incoming
        // string must use exactly that form to match.
        if(systemIdCharUuid.toString().equals(uuid)
                || batteryLevelCharUuid.toString().equals(uuid)
                || firmwareRevisionCharUuid.toString().equals(uuid)
                || hardwareRevisionCharUuid.toString().equals(uuid)
                || ieeeCertCharUuid.toString().equals(uuid)
                || manufacturerNameCharUuid.toString().equals(uuid)
                || modelNumberCharUuid.toString().equals(uuid)
                || serialNumberCharUuid.toString().equals(uuid)
                || softwareRevisionCharUuid.toString().equals(uuid)){
            return true;
        }

        return false;
    }
       
    private void broadcastIntent(final Intent intent) {
    	// Sends through the service obtained in initialize, so it needs initialize to have run
    	// first.
    	bluetoothService.sendBroadcast(intent);
    }
}
