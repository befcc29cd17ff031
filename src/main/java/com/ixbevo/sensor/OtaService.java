/*
 * Runs an over-the-air firmware update through two GATT characteristics: identify, for image
 * headers, and block, for 18-byte block writes. After ensureInitialized has found them on the
 * shared GATT connection, startOta enables identify notifications and writes a request. The header
 * the device sends back is compared with the locally stored file version, and a mismatch
 * broadcasts an upgrade intent. loadAndStartOta then picks an image whose A/B type differs from
 * the device's, writes its header, and starts a writer thread plus a one-second timer. Both that
 * thread and block notifications drive the writes, sharing the programming flag and the progress
 * counters, and finishProgramming reports the outcome.
 */
package com.ixbevo.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixbevo.sensor2.ByteUtils;
import com.ixbevo.data2.OtaFilesController;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.utils.BluetoothLeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class OtaService {
	// Log
    private static final boolean debugEnabled = true;
    private static final String logTag = "OTAService";
    
    //Actions
    public static final String actionBeginOta = "com.example.ti.ble.sensortag.ACTION_BEGIN_OTA";
    public static final String actionFinishOta = "com.example.ti.ble.sensortag.ACTION_FINISH_OTA";  
    public static final String actionFailedOta = "com.example.ti.ble.sensortag.ACTION_FAILED_OTA";
    
	/**
	 * Static, so every instance shares one listener. It is called only with (100, 100), when a
	 * transfer completes.
	 */
	private static ProgressListener progressListener;
	
	// Interface for progress update listeners
	interface ProgressListener {
		void onProgress(int progress, int total);
	}
	public static void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}
	
	//Internal variable
	private boolean initialized = false;
	
	//OTA parameter
	private static final int notifyBatchSize = 18;
	/**
	 * 256 KiB fits any image this code can describe: a header length of at most 32767 words gives
	 * 8191 blocks, or 131,056 bytes.
	 */
	private static final int imageBufferSize = 256*1024;
	/**
	 * Each block carries 16 image bytes, which is four 4-byte words, so totalBlocks is the word
	 * length divided by wordSize.
	 */
	private static final int blockPayloadSize = 16;
	private static final int wordSize = 4;
	private static final int defaultEstimateSeconds = 300;
	private static final short fastConnMin = 12;
	private static final short fastConnMax = 50;
	private static final short slowConnMin = 80;
	private static final short slowConnMax = 50;
	private static final int waitTimeoutMs = 250;
	private static final int blocksPerBatch = 18;
	private static final long timerPeriodMs = 1000;
	private static final int pollDelay = 20;
	/**
	 * Counts non-zero block notifications since the last batch. It is reset to 0 each time it
	 * reaches notifyBatchSize.
	 */
	private int blockNotifyCount;
	
	//Reference
	private WeatherOnConnection weatherOn = null;
	private BluetoothLeService bleService = null;
	private BluetoothGatt gatt = null;
	private BluetoothGattService gattService = null;
	
	private Context context = null;
	//UUID
	private final UUID serviceUuid = GattUuids.otaServiceUuid;
	private final UUID identifyUuid = GattUuids.otaIdentifyUuid;
	private final UUID blockUuid = GattUuids.otaBlockUuid;
	
	//Characteristic
	private BluetoothGattCharacteristic identifyCharacteristic = null;
	private BluetoothGattCharacteristic blockCharacteristic = null;
	
	//Buffer
	private final byte[] imageBuffer = new byte[imageBufferSize];
	// Two bytes block number followed by the block payload
	private final byte[] blockBuffer = new byte[2 + blockPayloadSize];
	
	// Image data
	private ImageHeader fileHeader = new ImageHeader();
	private ImageHeader deviceHeader = new ImageHeader();
	
	//Timer
	private Timer timer = null;
	private TimerTask timerTask = null;
	
	//Progress
	private OtaProgress progress = new OtaProgress();
	/**
	 * Set by beginProgramming and cleared on completion, on a write exception or on cancel. The
	 * writer thread and the notification path stop at their next check of it.
	 */
	private boolean programming = false;
	
	/**
	 * byteOffset always advances by 16 together with blocksWritten, so during a transfer it equals
	 * blocksWritten × 16. Only the timer task advances elapsedMs.
	 */
	private class OtaProgress {
		int byteOffset = 0;
		short blocksWritten = 0;
		short totalBlocks = 0;
		int elapsedMs = 0;
		
		void reset() {
			byteOffset = 0;
			blocksWritten = 0;
			elapsedMs = 0;
			// Must run after loadImageFile, because the block count comes from the loaded header:
			// a length of 8192 words gives 2048 blocks.
			totalBlocks = (short)(fileHeader.length/wordSize);
		}
	}
	
	/**
     * Header of an OTA image.
     */
	private class ImageHeader {
		/**
		 * The low bit selects the image type: odd versions are 'B' and even ones are 'A'.
		 */
		short version;
		/**
		 * Image size counted in 4-byte words, not bytes.
		 */
		short length;
		Character imageType;
		byte[] imageId = new byte[4];
		
		@Override
		public String toString() {
			return "ImgHdr{" +
					"ver=" + version +
					", len='" + length + '\'' +
					", imgType='" + imageType + '\'' +
					'}';
		}
	}
	
	/**
	 * Sends up to 18 blocks every 20 ms until programming clears. An interrupt during the sleep is
	 * printed and the loop goes on. The progress log fires only when a batch ends on a multiple of
	 * 100: with only this thread writing and every write succeeding, that first happens at 900
	 * blocks, the first common multiple of 18 and 100.
	 */
	private class BlockWriter implements Runnable {
		@Override
		public void run() {
			while(programming) {
				try{
					Thread.sleep(pollDelay);
				} catch (InterruptedException e){
					e.printStackTrace();
				}
				for(int i=0;i<blocksPerBatch && programming;i++) {
					writeNextBlock();
				}
				
				if(progress.blocksWritten % 100 == 0) {
					Log.i(logTag, "The progress: "+progress.blocksWritten*100/progress.totalBlocks+". The rest time: "+progress.elapsedMs);
				}
			}
		}
	}
	
	/**
	 * Scheduled with no initial delay, so the first tick adds 1000 ms at once and each later
	 * second adds another 1000.
	 */
	private class ElapsedTimerTask extends TimerTask {
		@Override
		public void run() {
			progress.elapsedMs +=timerPeriodMs;
		}
	}
	
	//Constructor
	public OtaService(WeatherOnConnection weatherOn, Context context) {
		this.weatherOn = weatherOn;
		this.context = context;
	}
	
	//The functions of the OTA service
	public boolean ensureInitialized(){
		// Repeats the lookup on each call until it succeeds. initialized is never cleared
		// afterwards, so later calls skip the lookup.
		if (!initialized) {
			initGatt();
		}
		return initialized;
	}
	
	/**
	 * Clears the flag, so BlockWriter and writeBlockBatch stop at their next check, and ends a
	 * running transfer as cancelled.
	 */
	public synchronized void cancelProgramming() {
		if (programming) {
			programming = false;
			finishProgramming();
		}
	}
	
	//Handle incoming data from BluetoothLeService
	public void dispatchMessage(final String action, final String uuid, final byte[] values) {
		// The comparison is against toString(), which gives lowercase hex, so the incoming uuid
		// string must be lowercase to match.
		if (!isOtaUuid(uuid)) {
			return;
		}
		if(BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
			handleDeviceNotify(uuid, values);
		} else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
			handleDeviceWrite(uuid, values);
		}
	}
	
	public UUID getServiceUuid() {
		return serviceUuid;
	}
	
	public UUID getIdentifyUuid() {
		return identifyUuid;
	}
	
	public UUID getBlockUuid() {
		return blockUuid;
	}
	
	//Internal functions
	private boolean initGatt(){
		// bleService is set before any check, so broadcast works even if the lookup then fails.
		// ensureInitialized ignores the boolean result and reads the flag instead.
		bleService = BluetoothLeService.getInstance();
		gatt = BluetoothLeService.getGatt();
		if(gatt==null){
			Log.i(logTag, "Initialized failed, no Gatt!");
			return false;
		}
		
		gattService = gatt.getService(serviceUuid);
		if(gattService==null) {
			Log.i(logTag, "Initialized failed, no GattService!");
			return false;
		}
		
		identifyCharacteristic = gattService.getCharacteristic(identifyUuid);
		blockCharacteristic = gattService.getCharacteristic(blockUuid);
		
		// initialized becomes true only when both characteristics exist on the OTA service.
		if((identifyCharacteristic == null)||(blockCharacteristic == null)) {
			Log.e(logTag, "Initialized failed, some Characteristic is null!");
			return false;
		} else {
			initialized = true;
			Log.i(logTag, "Initialized success!");
			return true;
		}
		
	}
	
	public boolean startOta() {
		// While the connection's otaBlocked flag is set, nothing is sent to the device.
		if(weatherOn.otaBlocked){
			Log.i(logTag, "the ota is forbidden!");
			return false;
		} else {
			Log.i(logTag, "the ota is not forbidden!");
			if(initialized){
				// Only asks for the device header. The reply arrives later through dispatchMessage
				// as an identify notification.
				requestImageInfo();
				return true;
			} else {
				Log.e(logTag, "Can't turn on, has not initialized success!");
			}
		}
		return false;
	}
	
    /**
     * Tries image A and falls back to B if A's type matches the device's. If B fails to load or
     * matches the device's type too, nothing is programmed and the failure is broadcast. Nothing
     * happens unless the files match the stored version.
     */
    public void loadAndStartOta (){
    	Log.i(logTag, "startOTAProcess");
    	OtaFilesController otaFilesController = OtaFilesController.getInstance();
    	// Each load overwrites the shared imageBuffer and fileHeader, so when A is rejected and B
    	// accepted, B's bytes are programmed. Example: if the device reports an even version (type
    	// A), a file with an even version is rejected and one with an odd version is accepted.
    	if(otaFilesController.isFilesConsistentWithVersion()) {	
    	    String filePathA  = otaFilesController.getImageAPath();
    	    String filePathB  = otaFilesController.getImageBPath();
    	    if(!checkImageFile(filePathA)) {
    	    	Log.i(logTag, "It is the filePathB valid!");
    	    	if(!checkImageFile(filePathB)) {
    	    		broadcast(new Intent(BluetoothLeService.ACTION_OTA_FAILED));
    	    		return;
    	    	}
    	    } else {
    	    	Log.i(logTag, "It is the filePathA valid!");
    	    }
    	    beginProgramming();
    	}
    }
	
    /**
     * Reads up to 256 KiB from the start of the file, then takes the header from fixed offsets:
     * version at bytes 4–5, length at 6–7 and a 4-byte image id at 8–11. A missing file throws
     * FileNotFoundException, which is an IOException, so it returns false.
     */
    private boolean loadImageFile(String filePath){
    	
    	try {
    		Log.i(logTag, "Begin load the file " + filePath + " !");
    		File file = new File(filePath);
    		InputStream in = new FileInputStream(file);
    		in.read(imageBuffer, 0, imageBuffer.length);
    		in.close();
    	} catch (IOException e) {
    		Log.e(logTag, "File open failed: " + filePath + "!");
    		return false;
    	}
    	   	
    	fileHeader.version = ByteUtils.bytesToShort(imageBuffer[5], imageBuffer[4]);
    	fileHeader.length = ByteUtils.bytesToShort(imageBuffer[7], imageBuffer[6]);
    	
    	if((fileHeader.version & 0x01)==0x01){
    		fileHeader.imageType = 'B';
    	} else {
    		fileHeader.imageType = 'A';
    	}
    	System.arraycopy(imageBuffer, 8, fileHeader.imageId, 0, 4);
    	
    	Log.i(logTag, "The file image header is:" + fileHeader.toString());
    	
    	return true;
    }
    
    
    /**
     * Check the image header of the target image file.
     *
     * @param filePath path of the image file
     * @return true - the image type of the file differs from the device image type, false - the file failed to load or has the same image type.
     */
    private boolean checkImageFile(String filePath) {    	
        if (loadImageFile(filePath)) {
            // Both sides are boxed Characters assigned from 'A' or 'B', and boxing caches chars
            // below 128, so == matches equal types. If no device header has arrived, the device
            // type is null and any loaded file counts as different.
            if (fileHeader.imageType == deviceHeader.imageType) {
                Log.i(logTag, "The image type:" + fileHeader.imageType + " is wrong!");
                return false;
            } else {
                Log.i(logTag, "The image type:" + fileHeader.imageType + " is right!");
                return true;
            }
        } else {
            Log.e(logTag, "Load the file path " + filePath +" failed!");
            return false;
        }
    }
    
    private boolean handleDeviceNotify(String uuid, byte[] values) {
    	int step;
    	
        if (uuid.equals(identifyUuid.toString()))
        {
    		deviceHeader.version = ByteUtils.bytesToShort(values[1], values[0]);
    		
    		if((deviceHeader.version & 0x01)==0x01){
    			deviceHeader.imageType = 'B';
    		} else {
    			deviceHeader.imageType = 'A';
    		}
    		deviceHeader.length = ByteUtils.bytesToShort(values[3], values[2]);
    		
    		Log.i(logTag, "The device image header is:" + deviceHeader.toString());

    		int major = (values[0]) & 0xFF;
		    int minor = (values[1]) & 0xFF;
		    // build is the first byte shifted right once: 0x16 (22) gives 11 and passes, while
		    // 0x12 (18) gives 9 and is rejected.
		    int build = ((values[0]) & 0xFF) >> 1;
		    
		    if(build<=9) {
		        Log.i(logTag, "Unsupported OAD version below 9");
		    	return false;
		    }
		    
		    // For example, bytes 16 03 give "0-3-11", which must equal the stored preference
		    // exactly for the device to count as current.
		    String version = "0-"+minor+"-"+build;
		    
		    Log.i(logTag, "The device version is: "+version);
		    
		    String localFileVersion = AppUtils.getPreference(context, OtaFilesController.VERSION_PREF_KEY);

		    Log.i(logTag, "The fileversion is:" + localFileVersion);
		    
		    OtaFilesController otaFilesController = OtaFilesController.getInstance();
		    // Nothing is programmed here. A valid, differing version only broadcasts
		    // ACTION_OTA_UPGRADE to this app's package.
		    if (otaFilesController.isValidVersion(localFileVersion) 
		    		&& otaFilesController.isValidVersion(version)) {
		        	
		    	if(!localFileVersion.equals(version)) {
		    		Intent intent = new Intent(BluetoothLeService.ACTION_OTA_UPGRADE);
		    		intent.setPackage(context.getPackageName());
		    		context.sendBroadcast(intent);
		    		Log.i(logTag, "Start the OTA process!");
		    	} else {
		    		Log.i(logTag, "the device version is the latest!");
		    	}
		    }
        } else {
        	// Block notifications carry a little-endian block index, e.g. bytes 05 01 give 261.
        	// Index 0 is skipped and not counted.
        	step = (values[0] & 0xff) + ((values[1] << 8) & 0xff00);
            if(step == 0) {
            	Log.i(logTag, "The 0th noti of block, ignore!");
            	return true;
            }
        	blockNotifyCount++;
        	Log.i(logTag, "Recieve the block noti: "+blockNotifyCount+"! The value: "+ AppUtils.bytesToHex(values));
        	// Every 18th counted notification sleeps 20 ms on the calling thread, then writes one
        	// batch of up to 18 blocks alongside BlockWriter.
        	if(blockNotifyCount==notifyBatchSize) {
        		Log.i(logTag, "Wait 0.09 seconds");
        		blockNotifyCount = 0;
            	try{
            		Thread.sleep(20);
            	} catch (InterruptedException e){
            		 e.printStackTrace();
            	}
        		writeBlockBatch();
        	}
        }

    	return true;
    }
    
    /**
     * Write confirmations for OTA characteristics end here and are ignored. Pacing comes from
     * notifications and the writer thread.
     */
    private boolean handleDeviceWrite(String uuid, byte[] values) {
    	
    	return true;
    }
    
    private boolean isOtaUuid(String uuid){
    	return (identifyUuid.toString().equals(uuid) || blockUuid.toString().equals(uuid));
    }
    
    private void broadcast(Intent intent){
    	bleService.sendBroadcast(intent);
    }
    
    /**
     * Projects the total time in seconds from the share sent so far: 10 s elapsed with 8192 of
     * 32768 bytes sent gives 40 s. Before one whole second has passed it returns 300.
     */
    private double estimateTotalTime(){
    	int elapsedsec = progress.elapsedMs/1000;
    	
    	if(elapsedsec<=0) {
    		return defaultEstimateSeconds;
    	} else {
    		return elapsedsec * ((float)(fileHeader.length * wordSize) / progress.byteOffset);
    	}
    }
    
    /**
     * Bytes per whole second using integer division, e.g. 8192 bytes over 10 s gives 819. Returns
     * 0 until a full second has passed.
     */
    private double estimateSpeed(){
    	int elapsedsec = progress.elapsedMs / 1000;
    	
    	if(elapsedsec<=0) {
    		return 0;
    	} else {
    		return progress.byteOffset / elapsedsec;
    	}
    }
    
    /**
     * The header comes back as an identify notification, so notifications are enabled first. If
     * that fails, no request is written.
     */
    private void requestImageInfo() {
    	byte onEveryConnection = 0x00;
    	
    	Log.i(logTag, "To get the image info!");
    	
    	if (!bleService.setNotification(identifyCharacteristic, true)) {
    		Log.e(logTag, "set the ota image notify failed!");
    		return;
    	} else {
    		Log.i(logTag, "set the ota image notify success!");
    	}
    	
    	Log.i(logTag, "To write the begin bytes to Identify!");
    	identifyCharacteristic.setValue(new byte[]{onEveryConnection, 0x00, 0x00, 0x00});
    	
    	if (!bleService.writeGattCharacteristic(identifyCharacteristic)) {
    		Log.e(logTag, "to get the target image info failed!");
    	} else {
    		Log.i(logTag, "to get the target image info success!");
    	}
    }

    /**
     * When the write returns false, the counters are not advanced, so the same block is sent on
     * the next call. After an exception the counters still advance and finishProgramming runs.
     * Synchronized, as the writer thread and the notification path both call it.
     */
    private synchronized void writeNextBlock() {
    	
    	if(!programming) {
    		return;
    	}
    	
    	if(progress.blocksWritten<progress.totalBlocks) {
    		programming = true;

    		// The block is the index low byte, then the index high byte, then 16 image bytes:
    		// block 3 sends 03 00 followed by imageBuffer[48..63].
    		blockBuffer[0] = ByteUtils.lowByte(progress.blocksWritten);
    		blockBuffer[1] = ByteUtils.highByte(progress.blocksWritten);
    		
    		System.arraycopy(imageBuffer, progress.byteOffset, blockBuffer, 2, blockPayloadSize);

    		blockCharacteristic.setValue(blockBuffer);
    		
    		try{
    			if (!bleService.writeGattCharacteristic(blockCharacteristic)) {
    				Log.e(logTag, "Failed to write the block: "+progress.blocksWritten + "th." );
    				return;
    			}
    		} catch (Exception e){
    			broadcast(new Intent(BluetoothLeService.ACTION_OTA_FAILED));
    			Log.e(logTag, e.toString());
    			programming = false;
    		}
    		progress.blocksWritten++;
    		progress.byteOffset += blockPayloadSize;
    	} else {
    		// Reached by the call after the last block. With blocksWritten equal to totalBlocks,
    		// finishProgramming reports success.
    		programming = false;
    	}
    	
    	// Reports a whole percent at each multiple of 100 blocks, e.g. 500 of 2048 gives 24. The
    	// rest-time log scales elapsedMs by blocks left over blocks done.
    	if(progress.blocksWritten%100==0) {
    		Intent intent = new Intent(BluetoothLeService.ACTION_PROGRESS);
    		intent.putExtra("com.ixbevo.weatheron.progress", progress.blocksWritten*100/progress.totalBlocks);
    		broadcast(intent);
    		Log.i(logTag, "The progress: "+progress.blocksWritten*100/progress.totalBlocks+". The rest time: "+progress.elapsedMs*(progress.totalBlocks - progress.blocksWritten)/progress.blocksWritten);
    	}
    	
    	if(!programming) {
    		finishProgramming();
    	}
    }
    
    private void beginProgramming(){
    	Log.i(logTag, "Programming started\n");
    	// No-response writes let blocks go out without waiting for each acknowledgement.
    	blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    	
    	weatherOn.prepareForOta();
    	programming  = true;

        // The 12-byte header write puts version, length and image id in bytes 0–7, each 16-bit
        // value low byte first. Bytes 8–11 stay zero.
        byte[] identifyBytes = new byte[wordSize + 8];
        identifyBytes[0] = ByteUtils.lowByte(fileHeader.version);
        identifyBytes[1] = ByteUtils.highByte(fileHeader.version);
        identifyBytes[2] = ByteUtils.lowByte(fileHeader.length);
        identifyBytes[3] = ByteUtils.highByte(fileHeader.length);
        System.arraycopy(fileHeader.imageId, 0, identifyBytes, 4, 4);
            
        identifyCharacteristic.setValue(identifyBytes);
        if (!bleService.writeGattCharacteristic(identifyCharacteristic)) {
            Log.e(logTag, "Write the image header failed!");
        } else {
            Log.i(logTag, "Write the image header success!");
        }
        
        // Must come before the thread starts, so the writer sees the new totalBlocks and zeroed
        // counters.
        progress.reset();
        
        broadcast(new Intent(actionBeginOta));
        
        new Thread(new BlockWriter()).start();
        
        timer = new Timer();
        timerTask = new ElapsedTimerTask();
        timer.scheduleAtFixedRate(timerTask, 0, timerPeriodMs);
    }
    
    /**
     * Needs the timer and task created by beginProgramming, because it cancels both and sets the
     * task to null. Success means every block was counted, and anything less is broadcast as
     * ACTION_OTA_FAILED. The normal HistoryService connection parameters are restored in both
     * cases.
     */
    private void finishProgramming(){
    	timer.cancel();
    	timer.purge();
    	
    	timerTask.cancel();
    	timerTask = null;
    	
        programming = false;
        
        if(progress.blocksWritten == progress.totalBlocks) {
        	Log.i(logTag, "Programming complete!\n");
        	broadcast(new Intent(actionFinishOta));
        	
        	if(progressListener!=null) {
        		progressListener.onProgress(100, 100);
        	}
        	
        } else {
        	Log.i(logTag, "Programming cancelled\n");
        	broadcast(new Intent(BluetoothLeService.ACTION_OTA_FAILED));
        }
        
        weatherOn.setConnectionParams(HistoryService.NORMAL_INTERVAL_MIN, HistoryService.NORMAL_INTERVAL_MAX);
        
    }
    
    /**
     * Does one BlockWriter pass without the sleep. It is not synchronized itself, so its writes
     * can interleave block by block with the writer thread, each one under writeNextBlock's lock.
     */
    private void writeBlockBatch(){
    	
		if(programming) {
			for(int i=0;i<blocksPerBatch && programming;i++) {
				writeNextBlock();
			}
			
			if(progress.blocksWritten%100==0) {
				Log.i(logTag, "The progress: "+ progress.blocksWritten*100/progress.totalBlocks+". The rest time: " + progress.elapsedMs);
			}
		}
    	
    }
}
