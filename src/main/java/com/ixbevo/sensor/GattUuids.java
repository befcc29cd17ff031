/*
 * Holds the GATT service and characteristic UUIDs the sensor code looks up, grouped by service:
 * device information, battery, history, monitor and OTA. Each is parsed once, when the class
 * loads, into a static final UUID.
 */
package com.ixbevo.sensor;

import java.util.UUID;

public class GattUuids {
	/**
	 * The first two groups use the Bluetooth base UUID with 16-bit assigned numbers: 0x180A for
	 * device information and 0x180F for battery.
	 */
	public static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * UUID.fromString ignores hex case and toString emits lowercase, so mixed-case literals such
	 * as 2A23 still match lowercase strings built from these constants.
	 */
	public static final UUID systemIdUuid          = UUID.fromString("00002A23-0000-1000-8000-00805f9b34fb");
	public static final UUID modelNumberUuid       = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
	public static final UUID serialNumberUuid      = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
	public static final UUID firmwareRevUuid       = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
	public static final UUID hardwareRevUuid       = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
	public static final UUID softwareRevUuid       = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
	public static final UUID manufacturerUuid      = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");
	public static final UUID regCertUuid           = UUID.fromString("00002A2A-0000-1000-8000-00805f9b34fb");

	public static final UUID batteryServiceUuid    = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	public static final UUID batteryLevelUuid      = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	
	/**
	 * The custom groups share one 128-bit pattern. Their characteristics take the values after
	 * their service, e.g. aa71 to aa77 after the history service aa70.
	 */
	public static final UUID historyServiceUuid    = UUID.fromString("f000aa70-0451-4000-b000-000000000000");
	public static final UUID connIntervalUuid      = UUID.fromString("f000aa71-0451-4000-b000-000000000000");
	public static final UUID historyOnUuid         = UUID.fromString("f000aa72-0451-4000-b000-000000000000");
	public static final UUID historyCountUuid      = UUID.fromString("f000aa73-0451-4000-b000-000000000000");
	public static final UUID readPointerUuid       = UUID.fromString("f000aa74-0451-4000-b000-000000000000");
	public static final UUID historyDataUuid       = UUID.fromString("f000aa75-0451-4000-b000-000000000000");
	public static final UUID machineTimeUuid       = UUID.fromString("f000aa76-0451-4000-b000-000000000000");
	public static final UUID controlUuid           = UUID.fromString("f000aa77-0451-4000-b000-000000000000");
	
	public static final UUID monitorServiceUuid    = UUID.fromString("f000aa40-0451-4000-b000-000000000000");
	public static final UUID monitorDataUuid       = UUID.fromString("f000aa41-0451-4000-b000-000000000000");
	public static final UUID monitorConfigUuid     = UUID.fromString("f000aa42-0451-4000-b000-000000000000");
	public static final UUID calibrationUuid       = UUID.fromString("f000aa43-0451-4000-b000-000000000000");
	public static final UUID calibrationXUuid      = UUID.fromString("f000aa44-0451-4000-b000-000000000000");

	/**
	 * OtaService uses only these three: the service and its identify and block characteristics.
	 */
	public static final UUID otaServiceUuid        = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID otaIdentifyUuid       = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	public static final UUID otaBlockUuid          = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
	
}
