/*
 * Owns one device's GATT services and is the single entry point for its BLE broadcasts. initialize
 * builds the services in a fixed order. Each incoming notify, write or read broadcast with status
 * 0 is then handed to the device info, history, monitor and OTA services, in that order. The OTA
 * helpers pause monitoring and history and shorten the connection interval before OTA, then
 * restore the normal interval, monitoring and history afterwards. release makes the instance
 * ignore every later broadcast until initialize succeeds again.
 */
package com.ixbevo.sensor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BluetoothLeService;

/**
 * One per device. It creates the GATT services, fans every BLE broadcast out to them, and pauses
 * monitoring and history around OTA.
 */
public class WeatherOnConnection {

    public static final String logTag = "WeatherOn";
    private static final boolean verbose = true;

	//Service
	private MonitorService monitorService = null;
	private DeviceInfoService deviceInfoService = null;
	private HistoryService historyService = null;
	private OtaService otaService = null;
	private LightService lightService = null;
	
	//If the service has be intialized;
    private boolean initialized = false;
    
    /**
     * Shared singleton from BluetoothLeService.getInstance, fetched each time the services are
     * built.
     */
    private BluetoothLeService bleService = null;
    
    private String deviceAddress = null;
    private String deviceName = null;
    
    /**
     * Static and set to the application context, so the last constructed instance's context serves
     * all instances.
     */
    private static Context appContext = null;
    
    /**
     * Set by release and cleared only when initializeServices completes; while it is set,
     * dispatchBroadcast drops everything.
     */
    private boolean stopped = false;
    private boolean bindedConnect = false;
    /**
     * Starts true, so OtaService.startOta refuses until this is cleared.
     */
    public boolean otaBlocked = true ;
	

    public WeatherOnConnection(String deviceAddress, String deviceName, Context context) {
    	Log.i(logTag, "create the weatheron instance!");
    	this.deviceAddress = deviceAddress;
    	this.deviceName = deviceName;
        // The application context is stored instead of the one passed in, so an Activity given
        // here is not held by the static field.
        appContext = context.getApplicationContext();
    }
    
    //The dispatch function of the broadcast message
    public void dispatchBroadcast(Intent intent) {
    	
    	// After release(), every broadcast is ignored.
    	if (stopped) {
    		return;
    	}
    	
    	final String action = intent.getAction();
    	
    	// Any other action returns here, before the extras are read.
    	if(buildActionFilter().hasAction(action)) {
        	// Only notify, write and read actions with status 0 pass. A missing status extra
        	// counts as 0.
        	if(intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0) !=0) {
        		return;
        	}
    	} else {
    		return;
    	}
    	
		// getStringExtra and getByteArrayExtra give null for absent extras, and the services
		// receive uuid and values as they are.
		final String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);

		final byte[] values = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
		
		Log.d(logTag, "recieving the broadcast message "+action + ". UUID: "+ uuid + ". values: " +AppUtils.bytesToHex(values));
		
		//Dispatch to each service.
		if(deviceInfoService != null) {
			deviceInfoService.dispatchBroadcast(action, uuid, values);
		}
		if(historyService != null) {
			historyService.dispatchBroadcast(action, uuid, values);
		}
		if(monitorService != null) {
			monitorService.handleBroadcast(action, uuid, values);
		}
		if(otaService != null) {
			otaService.dispatchMessage(action, uuid, values);
		}
    }
    
    /**
     * Used only to test whether an action is one of the three data actions; it is never registered
     * as a receiver here.
     */
    private static IntentFilter buildActionFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_READ);
        
        return intentFilter;
    }

    /**
     * Returns true if the services were already built or this call built them all. On a failure
     * the result is false, and a later call tries again.
     */
    public boolean initialize() {
    	if (!initialized) {
    		initializeServices();
         } else {
        	 Log.i(logTag, "has initialized");
         }
    	return initialized;
    }
    
    /**
     * Services are built in this order and stop at the first failure. Earlier ones stay assigned,
     * later ones stay null, and initialized stays false, so the next initialize() builds new
     * instances.
     */
    private boolean initializeServices() {
        
    	Log.i(logTag, "Initialize");
    	
    	bleService = BluetoothLeService.getInstance();
    	if (!bleService.ensureInitialized()) {
    		Log.e(logTag, "The BluetoothLeService has not been initialized!");
    		return false;
    	}
    	
    	deviceInfoService = new DeviceInfoService();
    	if(!deviceInfoService.ensureInitialized()) {
    		Log.e(logTag, "failed to initialize the deviceinfo!");
    		return false;
    	}
    	
    	historyService = new HistoryService(this, appContext);
    	// bindedConnect is copied only here. Set it before initialize() for HistoryService to see
    	// it.
    	historyService.setClearOnSync(bindedConnect);
    	if(!historyService.ensureInitialized()) {
    		Log.e(logTag, "failed to initialize the HistoryService!");
    		return false;
    	}
    	Log.i(logTag, "Set the bIsTheBindedConnect to the historyservice "+this.bindedConnect+"!");
    	
    	
    	monitorService = new MonitorService(this, appContext);
    	if(!monitorService.isReady()) {
    		Log.e(logTag, "failed to initialize the monitorservice!");
    		return false;
    	}
    	
    	otaService = new OtaService(this, appContext);
    	if(!otaService.ensureInitialized()){
    		Log.e(logTag, "failed to initialize the OTAService!");
    		return false;
    	}
    	
    	lightService = new LightService(this, appContext);
    	if(!lightService.isReady()) {
    		Log.e(logTag, "failed to initialize the mLightService!");
    		return false;
    	}

    	// Set only after every service reports ready. stopped is cleared at the same time, so
    	// dispatch resumes after an earlier release.
    	initialized = true;
    	
    	stopped = false;
    	
        return true;
    }
    
    /**
     * Only logs when the services were never built or have been released.
     */
    public void startOta(){
        if(otaService!=null) {
        	otaService.loadAndStartOta();
        } else {
        	Log.i(logTag, "ota service is null");
        }
    }
    
    /**
     * A change takes effect only on the next service build.
     */
    public void setBindedConnect(boolean mode) {
    	this.bindedConnect = mode;
    }
 
    /**
     * Clears four service references; lightService stays set.
     */
    public void release() {
    	// Clearing initialized makes setConnectionParams return false and makes the next
    	// initialize rebuild every service. Because lightService is kept, turnOnLight and
    	// turnOffLight still reach it after release.
    	initialized = false;
    	stopped = true;
    	
		monitorService = null;
		deviceInfoService = null;
		historyService = null;
		otaService = null;
    }
    
    /**
     * Returns false and does nothing before initialization. Callers use 12/12 for OTA and 368/400
     * afterwards.
     */
    public boolean setConnectionParams(short min, short max) {
    	// Both checks are needed, because after a failed initialize historyService can be set
    	// while initialized is still false.
    	if(historyService!=null && initialized) {
    		historyService.setConnInterval(min, max);
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /*----Monitor Service---*/
    public void pauseMonitoring(){
    	// The same call prepareForOta makes, without touching history or the connection interval.
    	if(monitorService != null) {
    		monitorService.turnOff();
    	}
    }
    
    /*----History Service-----*/
    public void pauseHistory() {
    	// The reference stays, so startHistorySync can be called on the same instance afterwards.
    	if(historyService != null) {
    		historyService.requestAbort();
    	}
    }

    public void startHistorySync() {
    	if(historyService != null) {
    		historyService.startHistorySync();
    	}
    }
    
    /*------Ota Service------*/
    public void enableOta() {
    	// Unlike startOta above, which calls loadAndStartOta, this calls OtaService.startOta
    	// directly.
    	if(otaService != null){
    		otaService.startOta();
    	}
    }
    
    /*-----Light Service------*/
    public boolean turnOnLight() {
		Log.i(logTag, "turnOnLight");
    	if(lightService!=null) {
    		// isLightDuration is true only while lightService.turnOn() runs.
    		BluetoothLeService.isLightDuration = true;
    		Log.i(logTag, "-turnOn|BluetoothLeService.isLightDuration|" + BluetoothLeService.isLightDuration);
    		boolean result = lightService.turnOn();
    		BluetoothLeService.isLightDuration = false;
			Log.i(logTag, "turnOn-|BluetoothLeService.isLightDuration|" + BluetoothLeService.isLightDuration);
    		return result;
    	}
    	return false;
    }
    
	public boolean turnOffLight() {
		// Unlike turnOnLight, this leaves BluetoothLeService.isLightDuration untouched.
		Log.i(logTag, "turnOffLight");
    	if(lightService!=null) {
    		return lightService.turnOff();
    	}
    	return false;
	}
    
    /*-----Internal function-----*/
	/**
	 * Pauses monitoring and history and sets a short connection interval before OTA.
	 */
    public void prepareForOta(){
    	if(monitorService!=null) {
    		monitorService.turnOff();
    	}
    	if(historyService!=null) {
    		historyService.requestAbort();
    	}
    	// Runs even when both services are null, and then returns false unless history is built
    	// and initialized.
    	setConnectionParams(HistoryService.HURRY_INTERVAL_MIN, HistoryService.HURRY_INTERVAL_MAX);
    }
    
    public void restoreAfterOta(){
    	// Undoes prepareForOta in reverse order: the normal interval first, then monitoring back
    	// on, then a history sync.
    	setConnectionParams(HistoryService.NORMAL_INTERVAL_MIN, HistoryService.NORMAL_INTERVAL_MAX);
    	
    	if(monitorService!=null) {
    		monitorService.turnOn();
    	}
    	
    	if(historyService!=null) {
    		historyService.startHistorySync();
    	}
    	
    }
    
}
