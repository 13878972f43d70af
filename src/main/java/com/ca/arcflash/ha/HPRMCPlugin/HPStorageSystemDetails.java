/*
 * Holds one storage system's identity as plain strings set one by one; nothing is validated, so an
 * unset field stays null.
 */
package com.ca.arcflash.ha.HPRMCPlugin;

/**
 * A storage system that the RMC server manages, as getStorageSystemDetails finds it.
 */
public class HPStorageSystemDetails {

	private String id;
	private String deviceType;
	/**
	 * May be empty rather than null: the tests expect an empty name for array2.test.
	 */
	private String nameOfOS;
	private String firmwareVersion;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getNameOfOS() {
		return nameOfOS;
	}

	public void setNameOfOS(String nameOfOS) {
		this.nameOfOS = nameOfOS;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
}
