/*
 * Receives GATT events for BluetoothLeService and turns them into broadcasts and changes to the
 * service's shared fields. A connection to the target stops scanning, stores the device,
 * broadcasts the connected action and starts the service's connection handling; disconnected and
 * disconnecting close and clear the service's GATT handle. Service discovery looks up the
 * connection-interval characteristic and sets the interval. Completed reads, writes and descriptor
 * operations count down pendingTaskCount, and descriptor completions also clear isBusy.
 */
package com.ixbevo.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.ixbevo.sensor.GattUuids;

class GattCallback extends BluetoothGattCallback 
{
    /**
     * Owning service whose package-visible fields this callback reads and writes directly.
     */
    final BluetoothLeService service;

    GattCallback(BluetoothLeService service) {
        this.service = service;
    }

	@Override  
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
    {  
        // Once the handle has been closed and cleared below, later connection events for it return
        // here without broadcasting.
        if (service.bluetoothGatt == null) {
            Log.e("BluetoothLeService", "mBluetoothGatt not created!");
            return;
        }
        BluetoothDevice device = gatt.getDevice();
        String address = device.getAddress();
        String name = device.getName();

        Log.i("BluetoothLeService", "onConnectionStateChange (" + address + ") "  
                        + newState + " status: " + status);
        
        try 
        {
            switch (newState) {  
                case BluetoothProfile.STATE_CONNECTED:   
                 	Log.i("BluetoothLeService","STATE_CONNECTED");
                    // A connection to a device the service does not treat as its target produces
                    // no broadcast and no further setup.
                    if(service.isTargetConnected()) {
                        service.scanLeDevice(false);
                        // The device is stored before the connected broadcast, and the broadcast
                        // goes out before service handling and the connection object are started.
                        service.storeDeviceAndLoadGattUuids();
                        
                        service.broadcastDeviceState("com.ixbevo.ble.common.ACTION_GATT_CONNECTED", address, status, name);
                        service.handleServicesDiscovered();
                        service.createWeatheronConnection();
                    }
                    break;  
                case BluetoothProfile.STATE_DISCONNECTED:   
                    Log.v("BluetoothLeService", "断开连接...");
                    Log.i("BluetoothLeService","STATE_DISCONNECTED");
                    service.broadcastDeviceState("com.ixbevo.ble.common.ACTION_GATT_DISCONNECTED", address ,status, name);
                    // Clearing the handle after closing it makes later callbacks stop at the null
                    // check at the top of this method.
                    if (service.bluetoothGatt != null) {  
                    	service.bluetoothGatt.close();  
                    	service.bluetoothGatt = null;
                    }             
                    break;  
                case BluetoothProfile.STATE_CONNECTING:  
                    Log.i("BluetoothLeService","STATE_CONNECTING");
                    service.broadcastDeviceState("com.ixbevo.ble.common.ACTION_GATT_CONNECTING", address, status, name);
                    break;  
                case BluetoothProfile.STATE_DISCONNECTING:  
                    Log.i("BluetoothLeService","STATE_DISCONNECTING");
                    service.broadcastDeviceState("com.ixbevo.ble.common.ACTION_GATT_DISCONNECTING", address, status, name);
                    if (service.bluetoothGatt != null) {  
                    	service.bluetoothGatt.close();  
                    	service.bluetoothGatt = null;  
                    }   
                    break;  
                default:  
                    Log.e("BluetoothLeService","New state not processed: " + newState);  
                    break;  
            }  
        } 
        catch (NullPointerException e) 
        {
            // Any NullPointerException raised while handling the state change is printed and not
            // rethrown, so the callback returns normally.
            e.printStackTrace();
        }
    }  
    
	@Override  
    public void onServicesDiscovered(BluetoothGatt gatt, int status) 
    {  
        Log.i("BluetoothLeService","onServicesDiscovered");
        BluetoothDevice device = gatt.getDevice();
        // The broadcast goes out whatever the status; GattReceiver checks the status before
        // initializing.
        service.broadcastDeviceState("com.ixbevo.ble.common.ACTION_GATT_SERVICES_DISCOVERED", device.getAddress(), status, device.getName());
        // Both fields are overwritten on each discovery and stay null when the service or
        // characteristic is absent.
        service.gattService = gatt.getService(GattUuids.historyServiceUuid);
        if(service.gattService != null) {
            service.gattCharacteristic = service.gattService.getCharacteristic(GattUuids.connIntervalUuid);
            if(service.gattCharacteristic != null) 
            {
                // Runs only when both the history service and its connection-interval
                // characteristic were found.
                service.setConnInterval(12,12);
            }
        }
    }
	
	@Override  
    public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) 
    {    	
        Log.i("BluetoothLeService","onCharacteristicChanged|Uuid|" + characteristic.getUuid());
        // Notifications carry no status, so GATT_SUCCESS is always attached to the broadcast.
        service.broadcastCharacteristic("com.ixbevo.ble.common.ACTION_DATA_NOTIFY", characteristic, BluetoothGatt.GATT_SUCCESS);
    }  
	
	@Override  
    public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) 
    {  
        service.broadcastCharacteristic("com.ixbevo.ble.common.ACTION_DATA_READ", characteristic, status);
        service.pendingTaskCount--; 
    }  
	
	@Override  
    public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) 
    {  
        service.broadcastCharacteristic("com.ixbevo.ble.common.ACTION_DATA_WRITE", characteristic, status);
        // image block writes are not counted as pending tasks
		if(characteristic.getUuid().toString().equals(GattUuids.otaBlockUuid)){
			Log.i("BluetoothLeService", "The image block, ignore taskcount!");
		}
		else{
			service.pendingTaskCount--; 
		}
    }  
	
	@Override  
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) 
    {        
        // Runs whatever the status, so a failed descriptor operation also frees the service and
        // counts down.
        service.isBusy = false;
        service.pendingTaskCount--;
    }  
	 
	@Override  
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,int status) 
    {        
        service.isBusy = false;
        service.pendingTaskCount--;
    }
}
