/*
 * Describes a file to store in a bucket: its name, its content as a byte array or a File, an
 * access list, and an optional CRC where 0 means none.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.AC;
import com.bradalin.common.ACConfiguration;
import com.bradalin.utils.PreferencesUtils;

import java.io.File;

public class ACFileInfo {
	private String bucket;
	private String filename;
	private byte[] data;
	private File file;
	private ACACL acl;
	private int crc = 0x00000000;

	public ACFileInfo(String bucket, String filename) {
		this.bucket = bucket;
		this.filename = filename;
	}

	public ACFileInfo(String bucket, String filename, int crc) {
		this(bucket,filename);
		this.crc = crc;
	}

	public String getBucket() {
		return bucket;
	}

	public String getFilename() {
		return filename;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setFile(String filePath) {
		this.file = new File(filePath);
	}

	public void setFile(File file) {
		this.file = file;
	}

	public byte[] getData() {
		return data;
	}

	public File getFile() {
		return file;
	}

	public void setACL(ACACL acl) {
		this.acl = acl;
	}

	public ACACL getACL() {
		// Creates the default ACL lazily. On every call it grants write access to the user id
		// stored under KEY_USERID when that id is above 0, and this also applies to an ACL passed
		// to setACL. Repeated calls set the same flag again.
		if (acl == null) {
			acl = new ACACL();
		}
		if (PreferencesUtils.getLong(AC.context,
                ACConfiguration.KEY_USERID, 0L) > 0L) {
            acl.setUserAccess(ACACL.OpType.WRITE, PreferencesUtils.getLong(AC.context,
                    ACConfiguration.KEY_USERID, 0L));
        }
		return acl;
	}
	
	public int getCrc() {
		return crc;
	}

	public void setCrc(int crc) {
		this.crc = crc;
	}
	
	public boolean isCrc(){
		// Zero is reserved for no checksum, so a CRC whose value happens to be 0 is reported as
		// absent.
		return crc !=0; 
	}
}
