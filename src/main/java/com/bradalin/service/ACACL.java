/*
 * Keeps access rules for a stored object: two public flags plus two nested ACObject maps, one
 * granting and one denying read or write per user. Each map is keyed by "USER:" plus the user id,
 * and each entry holds a Boolean per operation tag. isAllowed consults the deny map first, then
 * the public flag, then the per-user grant. toObject exposes the same four parts together.
 */
package com.bradalin.service;

public class ACACL {
	private boolean isPublicReadAllow;
	private boolean isPublicWriteAllow;
	public static String readTag = "read";
	public static String writeTag = "write";
	private ACObject userAccessObj;
	private ACObject userDenyObj;

	public enum OpType {
		READ, WRITE
	}

	/**
	 * New ACLs allow public read and forbid public write.
	 */
	public ACACL() {
		isPublicReadAllow = true;
		isPublicWriteAllow = false;
		userAccessObj = new ACObject();
		userDenyObj = new ACObject();
	}

	public void setPublicReadAccess(boolean isAllow) {
		isPublicReadAllow = isAllow;
	}

	public void setPublicWriteAccess(boolean isAllow) {
		isPublicWriteAllow = isAllow;
	}

	public void setUserAccess(OpType opType, long userId) {
		setUserAccessMap(userAccessObj, opType, true, getUserKey(userId));
	}

	public void unsetUserAccess(OpType opType, long userId) {
		setUserAccessMap(userAccessObj, opType, false, getUserKey(userId));
	}

	public void setUserDeny(OpType opType, long userId) {
		setUserAccessMap(userDenyObj, opType, true, getUserKey(userId));
	}

	public void unsetUserDeny(OpType opType, long userId) {
		setUserAccessMap(userDenyObj, opType, false, getUserKey(userId));
	}

	public boolean isReadAllowed(Long userId) {
		return isAllowed(userId, readTag);
	}

	public boolean isWriteAllowed(Long userId) {
		return isAllowed(userId, writeTag);
	}

	/**
	 * userId is unboxed for getUserKey, so it must not be null. Example: with user 7 denied read,
	 * reading is refused even while public read is on. With public write off and no deny, user 7
	 * may write only if its grant entry holds write=true.
	 */
	public boolean isAllowed(Long userId, String opTag) {
		String user_key = getUserKey(userId);
		// check user deny first
		ACObject userDenyAuthObject = getAuthObjectByKey(userDenyObj, user_key, false);
		if (userDenyAuthObject != null && userDenyAuthObject.get(opTag) != null && (Boolean) userDenyAuthObject.get(opTag))
			return false;
		// check public read
		if (opTag.equals(readTag) && isPublicReadAllow) {
			return true;
		}
		// check public write
		if (opTag.equals(writeTag) && isPublicWriteAllow) {
			return true;
		}
		
		// check user access
		ACObject userAuthObject = getAuthObjectByKey(userAccessObj, user_key, false);
		if (userAuthObject != null && userAuthObject.get(opTag) != null && (Boolean) userAuthObject.get(opTag))
			return true;
		// no matched user access
		return false;
	}

	private void setUserAccessMap(ACObject userAccessMap, OpType opType, boolean enable, String user_key) {
		String opTag = null;
		if (opType == OpType.READ) {
			opTag = "read";
		} else if (opType == OpType.WRITE) {
			opTag = "write";
		}
		// auto_create is true here, so even an unset call leaves an entry for the user key in the
		// map.
		ACObject acObject = getAuthObjectByKey(userAccessMap, user_key, true);
		if (enable) {
			acObject.put(opTag, true);
		} else if (acObject != null) {
			acObject.delete(opTag);
		}
	}

	/**
	 * Keys look like "USER:42" for user 42; every set and check path builds them through this
	 * method, so they always match.
	 */
	private String getUserKey(long userId) {
		return "USER:" + String.valueOf(userId);
	}

	private ACObject getAuthObjectByKey(ACObject obj, String key, boolean auto_create) {
		ACObject authObject = (ACObject) obj.get(key);
		if (authObject == null && auto_create) {
			authObject = new ACObject();
			obj.put(key, authObject);
		}
		return authObject;
	}

	public ACObject toObject() {
		ACObject obj = new ACObject();
		obj.put("isPublicReadAllow", isPublicReadAllow);
		obj.put("isPublicWriteAllow", isPublicWriteAllow);
		obj.put("userAccessMap", userAccessObj);
		obj.put("userDenyMap", userDenyObj);
		return obj;
	}

}
