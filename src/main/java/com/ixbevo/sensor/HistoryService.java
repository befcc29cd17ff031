/*
 * Pulls the history stored on the BLE device in chunks, turns it into time-stamped records and
 * saves each one to BleDataStore. A sync is a chain of GATT callbacks. startHistorySync enables
 * count notifications and switches history on. The count notification then clears the device, ends
 * the sync, or asks for the device clock. The clock reply sets the offset to phone time, enables
 * data notifications and writes the first read pointer. Each data notification is queued, cut into
 * frames and answered with the next pointer until the count is reached. Every callback arrives
 * through dispatchBroadcast and shares the fields' counters, queue and offset, and every ending
 * path calls onSyncFinished.
 */
package com.ixbevo.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixbevo.data.BleData;
import com.ixbevo.database.BleDataStore;
import com.ixbevo.model.HistoryProgressEvent;
import com.ixbevo.model.HistoryDoneEvent;
import com.ixbevo.sensor2.ByteUtils;
import com.ixbevo.sensor2.MonitorRecord;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BluetoothLeService;
import com.ixbevo.weatheron.WeatherOn;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class HistoryService {
    private static final String TAG = "HistoryService";
    private static final boolean DEBUG = true;

    private final UUID historyServiceUuid    = GattUuids.historyServiceUuid;
    private final UUID connIntervalCharUuid   = GattUuids.connIntervalUuid;
    private final UUID historyOnCharUuid         = GattUuids.historyOnUuid;
    private final UUID countCharUuid   = GattUuids.historyCountUuid;
    private final UUID readPointerCharUuid   = GattUuids.readPointerUuid;
    private final UUID dataCharUuid   = GattUuids.historyDataUuid;
    private final UUID timeCharUuid   = GattUuids.machineTimeUuid;
    private final UUID controlCharUuid   = GattUuids.controlUuid;

    private boolean initialized = false;

    private BluetoothLeService bluetoothService = null;
    private BluetoothGatt gatt = null;

    private BluetoothGattService historyService = null;
    
    private BluetoothGattCharacteristic connIntervalCharacteristic = null;
    private BluetoothGattCharacteristic historyOnCharacteristic = null;
    private BluetoothGattCharacteristic countCharacteristic = null;
    private BluetoothGattCharacteristic readPointerCharacteristic = null;
    private BluetoothGattCharacteristic dataCharacteristic = null;
    private BluetoothGattCharacteristic timeCharacteristic = null;
    private BluetoothGattCharacteristic controlCharacteristic = null;

    private boolean aborted         = false;    //if the sync should be aborted
    private int totalBytes          = 0;        //how many bytes to be stored
    private int readPointer         = 0;        //current read pointer of buffer
    /**
     * Payload bytes received so far in the current sync; compared with totalBytes to detect the
     * end and to compute progress.
     */
    private int bytesRead = 0;

    
    /**
     * Phone seconds minus device seconds, set when the clock is read and added to each record's
     * device timestamp.
     */
    private int timeOffset = 0;
    /**
     * Device timestamp of the previously parsed record, used only to log the gap between records.
     */
    private int lastMachineTime = 0;
    /**
     * When true, the count notification sends the clear command instead of starting a data read.
     */
    private boolean clearOnSync = false;

    /**
     * These are the pairs written by setConnInterval; only the HURRY pair and the NORMAL pair
     * change BluetoothLeService.isConnIntervalHurry.
     */
    public static final short HURRY_INTERVAL_MIN = 12;
    public static final short NORMAL_INTERVAL_MIN = 368;
    public static final short HURRY_INTERVAL_MAX = 12;
    public static final short NORMAL_INTERVAL_MAX = 400;

    /**
     * Below this count the history is not read at all, and the sync ends with the hurry interval.
     */
    private final static int MIN_HISTORY_BYTES = 50;

    private static final int DELAY_MS = 250;

    // History notification message constants
    public static final String ACTION_HISTORY_NOTIFICATION = "com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_NOTIFICATION";
    public static final String ACTION_HISTORY_BEGIN = "com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_BEGIN";
    public static final String ACTION_HISTORY_END = "com.example.ti.ble.sensortag.ACTION_WEATHERON_HISTORY_END";
    
    /**
     * Holds payload bytes across notifications, so a frame split between two chunks is completed
     * by the next chunk.
     */
    private Queue<Byte> byteQueue = new LinkedList<Byte>();
    private ArrayList<BleData> records = new ArrayList<BleData>();
    private BleDataStore dataStore; 

    /**
     * Only the two-argument constructor sets this; onSyncFinished calls it at the end of every
     * sync.
     */
    private WeatherOnConnection callback = null;
    Context context = null;

    public HistoryService(Context ctx) {
    	// Keeps the application context instead of the context passed in.
    	this.context = ctx.getApplicationContext();
    }
    
    public HistoryService(WeatherOnConnection callback, Context ctx)    {
        this.callback = callback;
        // Stores ctx as given, unlike the one-argument constructor.
        this.context = ctx;
    }

    public void dispatchBroadcast(String actionType, String charUuid, byte[] values){
        
        // Characteristics outside the six listed, including the control characteristic, are
        // dropped here.
        if (!isHistoryCharacteristic(charUuid)) {
            return;
        }
          
        if(BluetoothLeService.ACTION_DATA_NOTIFY.equals(actionType)){
            onHistoryNotify(charUuid, values);
        }
        else if(BluetoothLeService.ACTION_DATA_WRITE.equals(actionType)){
            onWriteData(charUuid, values);
        }
        else if(BluetoothLeService.ACTION_DATA_READ.equals(actionType)){
            onReadData(charUuid, values);
        }
    
    }


    public boolean ensureInitialized(){
        if(!initialized){
            // Returns the result of initialize, so a failed lookup is tried again on every call
            // until it succeeds.
            return initialize();
        }

        return initialized;
    }
    
    public void requestAbort(){
        // Takes effect only the next time writeReadPointer runs, so the chunk already received is
        // still processed; startHistorySync clears the flag again.
        aborted = true;
    }

    private boolean initialize(){
        // The store is fetched before the GATT checks, so it is set even when initialization
        // fails.
        dataStore = BleDataStore.getInstance(context);
        bluetoothService = BluetoothLeService.getInstance();
        gatt = BluetoothLeService.getGatt();
        if (gatt == null){
            Log.i(TAG, "Initialized failed, no Gatt!");
            return false;
        }

        historyService = gatt.getService(historyServiceUuid);
        if (historyService == null) {
            Log.i(TAG, "Initialized failed, no GattService!");
            return false;
        }

        connIntervalCharacteristic = historyService.getCharacteristic(connIntervalCharUuid);
        historyOnCharacteristic = historyService.getCharacteristic(historyOnCharUuid);
        countCharacteristic     = historyService.getCharacteristic(countCharUuid);
        readPointerCharacteristic    = historyService.getCharacteristic(readPointerCharUuid);
        dataCharacteristic    = historyService.getCharacteristic(dataCharUuid);
        timeCharacteristic    = historyService.getCharacteristic(timeCharUuid);
        controlCharacteristic    = historyService.getCharacteristic(controlCharUuid);


        if(connIntervalCharacteristic == null
                || historyOnCharacteristic == null
                || timeCharacteristic == null
                || countCharacteristic == null
                || readPointerCharacteristic == null
                || dataCharacteristic == null){
            // A missing characteristic leaves initialized false, while the fields already found
            // stay assigned.
            Log.e(TAG, "Initialized failed, some Characteristic is null!");            
            return false;
        }

        initialized = true;
        Log.i(TAG, "Initialized success!");

        return true;
    }

    
    public boolean startHistorySync() {

        // Needs a successful initialize first, since it uses bluetoothService and the
        // characteristics.
        boolean statusCount = false, statusHistoryOn = false;
        aborted = false;
        // Count notifications are turned on before history is switched on, because the next step
        // of the sync is driven by the count notification in onHistoryNotify.
        statusCount = bluetoothService.setNotification(countCharacteristic, true);
        if(!statusCount){
            Log.e(TAG, "countCt notification failed");
            onSyncFinished();
            return false;
        } else {                       
            Log.i(TAG, "countCt notification is opening!");            	
        }

        statusHistoryOn = bluetoothService.writeByteCharacteristic(historyOnCharacteristic, (byte) 1);
        if(statusHistoryOn){
            Log.i(TAG, "the history service is turning on!");
            // True only means the write went out; the sync continues through later callbacks.
            return statusHistoryOn;
        }else {
            Log.e(TAG, "history turn on failed: " + historyOnCharUuid);
            onSyncFinished();
        }
        return false;
    }

    private void requestMachineTime() {

    	Log.i(TAG, "Begin to read the machine time!");
        // The reply is handled in onReadData, which computes timeOffset and starts the data
        // transfer.
        bluetoothService.readGattCharacteristic(timeCharacteristic);    	
    }

    
    public void setClearOnSync(boolean val) {
        clearOnSync = val;
    }

    /**
     * Writes the read pointer value to the device.
     */
    private void writeReadPointer() {
        if(aborted) {
            onSyncFinished();
            return;
        }

        // The pointer is incremented before it is written, so the first write after a reset sends
        // 1. Values run from 1 to 254 and then wrap to 0: 254 becomes 255, which is reset to 0.
        if (++readPointer == 255)
            readPointer = 0;
        boolean status = bluetoothService.writeByteCharacteristic(readPointerCharacteristic, (byte) (readPointer & 0x000000ff));
        if(!status){
            Log.e(TAG, "write the " + readPointer + "th rptr failed! ");
            // A failed write ends the sync, and nothing tries the chunk again.
            onSyncFinished();
            return;
        }
        Log.d(TAG, "has write the "+readPointer+ "th rptr!");
    }

    
    /*
     * Parses the data when notify happen
     */
    private boolean onHistoryNotify(String charUuid, byte[] values){
        String hexString = AppUtils.bytesToHex(values);
        if(charUuid.equals(countCharUuid.toString())){
            // The count takes four bytes; a shorter or null payload ends the sync.
            if(values == null || values.length < 4){
                Log.e(TAG, "wrong history count length!");
                onSyncFinished();
                return false;
            }
            // Little-endian 32-bit count, where the masks stop sign extension of the upper bytes.
            // For example, {0x10, 0x27, 0x00, 0x00} gives 0x2710, which is 10000.
            totalBytes = (values[0] & 0x000000FF) | ((values[1]<<8) & 0x0000FF00) | ((values[2] << 16) & 0x00FF0000) | ((values[3] << 24) & 0xFF000000);
            Log.i(TAG, "the history bytes count is:" + totalBytes);
            if(clearOnSync) {
            	Log.i(TAG, "It is the binded time, clear the history data in device!");
                // setValue only stores the bytes on the local characteristic; the next call sends
                // them to the device.
                boolean flag = controlCharacteristic.setValue(new byte[]{-62, 0x10, 0x00, 0x10, 0x00});
                boolean flag2 = bluetoothService.writeGattCharacteristic(controlCharacteristic);
				Log.i(TAG, "!flag" + flag + "!flag2|" + flag2);
                Log.i(TAG, "!bleIsConnected" + bluetoothService.isTargetConnected() + "|mBtLeService|" + bluetoothService.toString() + "!IsInitialized|" + bluetoothService.ensureInitialized());
                Log.i(TAG, "!flag" + flag + "|mBtGatt|" + gatt.toString());
                Log.i(TAG, "!flag" + flag + "|mBtGattService|" + historyService.toString());
                Log.i(TAG, "!flag" + flag + "|mBtCtRsvd|" + controlCharacteristic.toString());
					
                if(!flag2){
            		Log.e(TAG, "Failed to write rsvd!");
            		onSyncFinished();
            		return false; 
            	} else {
            		Log.i(TAG, "Success to write rsvd!");
            		// After a successful clear the sync ends here without reading any data, and
            		// execution falls through to return true.
            		onSyncFinished();
            	}
    			
            } else {
            	Log.i(TAG, "It is not the binded time, read the history data in device!");
                // Only sync when at least MIN_HISTORY_BYTES bytes are stored
                if(totalBytes >= MIN_HISTORY_BYTES)
                {
                    // The device time is read first so that records can be shifted to phone time;
                    // the chain continues in onReadData.
                    requestMachineTime();
                }
                else
                {
                    Log.i(TAG, "There is no enough bytes to async!");
                    // With too little data, the history stays on the device and the connection
                    // interval is set to the hurry pair.
                    setConnInterval(HistoryService.HURRY_INTERVAL_MIN, HistoryService.HURRY_INTERVAL_MAX);
                    onSyncFinished();
                    return true;
                }
            }

        }
        else if(charUuid.equals(dataCharUuid.toString()))   {
            Log.d(TAG, "The history data is: " + hexString);
            // values[0] holds the payload length and values[1] is skipped, so the payload starts
            // at index 2.
            if(values == null || values.length < 2){
                Log.e(TAG, "wrong history data length!");
                onSyncFinished();
                return false;
            }
            byte size = values[0]; 
            // size is a signed byte, so values of 0x80 and above read as negative and are
            // rejected. The upper bound keeps the copy inside the array; for example, a 20-byte
            // packet allows at most 18.
            if(size < 0 || size > values.length - 2){
                Log.e(TAG, "wrong history data size: " + size + ", length: " + values.length);
                onSyncFinished();
                return false;
            }
            for(int i=2 ; i<size+2 ; i++){
                if(!byteQueue.offer(values[i])){
                	Log.e(TAG, "add byte to queue failed!");
                	onSyncFinished();
        			return false; 
                }
            }
            bytesRead += size;
            Log.d(TAG, "Has read " + size + " bytes data, rest bytes in queue is " + byteQueue.size()+ ", has finished "+bytesRead+" bytes!");
            
            // Frames are parsed only while 15 bytes remain: one header byte plus a 14-byte record.
            // A miss in waitForFrameHeader still consumes bytes, so the queue shrinks every pass
            // and the loop ends; a shorter tail stays queued for the next chunk.
            while (byteQueue.size() >= 15) {
                if (waitForFrameHeader()) {
                    byte [] record = new byte[14];
                    for (int i=0; i<14; i++) {
                        // poll cannot return null here, because at least 14 bytes remain after the
                        // header is taken.
                        record[i] = byteQueue.poll();
                    }
                    parseRecord(record);
                }
            }
            
            if(totalBytes > 0) {
                // Integer percentage: 450 of 1000 bytes posts 45. The guard avoids division by
                // zero.
                WeatherOn.getEventBus().post(new HistoryProgressEvent(bytesRead*100/totalBytes)); 
            }

            // An empty chunk, or a byte count that exactly matches totalBytes, ends the sync;
            // otherwise the next chunk is requested below.
            if(size==0 || totalBytes == bytesRead) {
                WeatherOn.getEventBus().post(new HistoryDoneEvent()); 
                // set conn interval to hurry
                setConnInterval(HURRY_INTERVAL_MIN, HURRY_INTERVAL_MAX);
                Log.i(TAG, "The data async has been finished! The rest bytes: " + byteQueue.size());
                Log.i(TAG, "size:" + records.size());

                    onSyncFinished();
                    return true;
            }
            // Asks for the next chunk, so each handled data notification is followed by one
            // pointer write.
            writeReadPointer();
        }

        return true;
    }

    /**
     * Called on success and on every failure path alike, so it marks the end of any sync attempt.
     */
    private void onSyncFinished() {
        Log.i(TAG, "Finishing the history data sync and start the oad process!");
        callback.enableOta();
    }

    private void parseRecord(byte[] record) {

        // The frame loop always passes 14 bytes; this check guards other callers.
        if (record.length != 14) {
            Log.e(TAG, "wrong record byte length!");
            return;
        }
        

        String hexString = AppUtils.bytesToHex(record);

        // Bytes 0 to 3 hold the device timestamp, little-endian, and adding timeOffset converts
        // it: with an offset of 96000, device time 3500 becomes 99500.
        int t = (record[0] & 0x000000FF) | ((record[1]<<8) & 0x0000FF00) | ((record[2] << 16) & 0x00FF0000) | ((record[3] << 24) & 0xFF000000);
        int time = t + timeOffset;
        MonitorRecord monitorRecord = new MonitorRecord(time);
        Log.i(TAG, "The data with time is: " + hexString + ". And the machine time is:" + t + ". The diff is:" + (t-lastMachineTime));
        lastMachineTime = t;
        Log.d(TAG, "The real time is: " + time + ". And the machine time is:" + t);

        // The remaining 10 bytes (indexes 4 to 13) are the measurement, which is decoded together
        // with the converted time.
        byte[] recNoTime = new byte[record.length - 4];
        System.arraycopy(record, 4, recNoTime, 0, record.length - 4);
        Log.d(TAG, "The data without time is: " + AppUtils.bytesToHex(recNoTime));
        monitorRecord.decodeRecordAt(recNoTime,time);

        // Each record is stored as soon as it is parsed, so records from an aborted or failed sync
        // stay saved.
        dataStore.insertData(new BleData(monitorRecord));
        Log.i(TAG, "the history data: " + monitorRecord.toString());	
    	
    }
    
    // skips 0xaa padding bytes while a whole frame can still follow; a frame starts after a 0x55
    // header byte
    private boolean waitForFrameHeader() {
    	boolean result = false;
    	// Always consumes one byte. A 0xaa byte leads to a recursive call only while 15 bytes
    	// still remain, so the caller can still read a full record; any other byte is discarded
    	// and returns false. For example, aa aa 55 followed by 14 bytes returns true after three
    	// polls.
    	byte value = byteQueue.poll();
    	
    	if (value == (byte)0xaa) {
    		result = byteQueue.size() >= 15 && waitForFrameHeader();
    	} else if (value == (byte)0x55) { 
    		result = true;
    	}
    	
    	return result;
    }

    //region CharacteristicNotify callbacks
    private boolean onWriteData(String charUuid, byte[] values){
        return true;
    }

    private boolean onReadData(String charUuid, byte[] values){
        boolean status;

        if(charUuid.equals(timeCharUuid.toString()))
        {
        	// Replies of any length other than 4 are ignored, so no data notifications are enabled
        	// and the sync stops advancing.
        	Log.i(TAG, "The time value length is:" + values.length);
        	// Sanity check -  Read value should be 4 bytes
        	if(values.length == 4)
        	{
        	    int machineTime = (values[0] & 0x000000FF) | ((values[1]<<8) & 0x0000FF00) | ((values[2] << 16) & 0x00FF0000) | ((values[3] << 24) & 0xFF000000);
        	    int realTime = (int)(System.currentTimeMillis()/1000);
        	    // Phone seconds minus device seconds: a phone time of 100000 and a device time of
        	    // 4000 give 96000.
        	    timeOffset = realTime - machineTime;
        	    Log.d(TAG, "The real time is: " + realTime + ". The time diff is: " + timeOffset + ". The machine time is: " + machineTime);

        	    // Data notifications are turned on before the first pointer write, so the first
        	    // chunk can be received.
        	    status = bluetoothService.setNotification(dataCharacteristic, true);  
                if(!status){
                    Log.e(TAG, "recordCt notification failed!");
                    onSyncFinished();
                    return false;
                } else {                       
                    Log.i(TAG, "recordCt notification success!");
                    Log.i(TAG, "recordCt notification is opening!");            	
                }

                Log.i(TAG, "Read all the data!");
                // Per-sync state is reset here, after the clock read, and not in startHistorySync.
                readPointer = 0;
                bytesRead = 0;
                records.clear();
                byteQueue.clear();
                Intent connectIntent = new Intent(ACTION_HISTORY_BEGIN);
                broadcastIntent(connectIntent);

                // readPointer was just reset to 0, so this writes 1 and requests the first chunk.
                writeReadPointer();
        	}
        }

        return true;
    }
    //endregion
        
    private boolean isHistoryCharacteristic(String uuid){
        // Compares the UUID.toString forms; only these six UUIDs reach the handlers.
        if(historyOnCharUuid.toString().equals(uuid)
                || countCharUuid.toString().equals(uuid)
                || timeCharUuid.toString().equals(uuid)
                || dataCharUuid.toString().equals(uuid)
                || readPointerCharUuid.toString().equals(uuid)
                || connIntervalCharUuid.toString().equals(uuid)) {
            return true;
        }
        return false;
    }

        
    private void broadcastIntent(final Intent intent) {
    	bluetoothService.sendBroadcast(intent);
    }


    public void setConnInterval(short valueMin, short valueMax)
    {
    	
        // Four bytes, little-endian, with min before max: 368 is 0x0170 and is sent as 0x70, 0x01.
        byte[] values = {ByteUtils.lowByte(valueMin), ByteUtils.highByte(valueMin), ByteUtils.lowByte(valueMax), ByteUtils.highByte(valueMax)};
        // Uses the characteristic found in initialize; setValue changes only the local copy, and
        // writeGattCharacteristic sends it.
        connIntervalCharacteristic.setValue(values);
        boolean status = bluetoothService.writeGattCharacteristic(connIntervalCharacteristic);
        if (!status) {
            Log.e(TAG, "set the conn interval to "+valueMin+"  "+valueMax+" failed!");	
        } else {
            Log.i(TAG, "set the conn interval to "+valueMin+"  "+valueMax);	
        }
        
        // The flag follows the requested values even when the write failed, and a pair that
        // matches neither preset leaves it unchanged.
        if(valueMin == HURRY_INTERVAL_MIN && valueMax == HURRY_INTERVAL_MAX){
            BluetoothLeService.isConnIntervalHurry = true;
        }
        
        if(valueMin == NORMAL_INTERVAL_MIN && valueMax == NORMAL_INTERVAL_MAX){
            BluetoothLeService.isConnIntervalHurry = false;
        }
        Log.i(TAG, "setConnParamaters|BluetoothLeService.isConnIntervalHurry|" + BluetoothLeService.isConnIntervalHurry + "|valueMin|" + valueMin + "|valueMax|" + valueMax);
        
    }
}
