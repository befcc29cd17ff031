/*
 * Maps a numeric type code to a label: 1 gives "android", 2 gives "PC", any other code an empty
 * string.
 */
package com.cymenex;

public class DeviceType {
	
	private int type = 0;
	
	private DeviceType(int type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		String s = "";
		if (type == 0x01) {
			s = "android";
		} else if (type == 0x02) {
			s = "PC";
		} 
		return s;
	}
	
}
