/*
 * Carries the RMC server's address, login, port and protocol as strings, with no validation or
 * defaults. The tests and the example hand setRmcVMDetails an empty instance and pass these same
 * values straight to connectAndGetTokenID.
 */
package com.ca.arcflash.ha.HPRMCPlugin;

/**
 * Address and login data of the RMC server that HPRMCPlugin sends every request to.
 */
public class RMCVMDetails {

	private String rmcVMIpAddress;
	private String rmcVMUsername;
	private String rmcVMPassword;
	/**
	 * Kept as text, so callers pass String.valueOf of the port number.
	 */
	private String port;
	private String protocol;

	public String getRmcVMIpAddress() {
		return rmcVMIpAddress;
	}

	public void setRmcVMIpAddress(String rmcVMIpAddress) {
		this.rmcVMIpAddress = rmcVMIpAddress;
	}

	public String getRmcVMUsername() {
		return rmcVMUsername;
	}

	public void setRmcVMUsername(String rmcVMUsername) {
		this.rmcVMUsername = rmcVMUsername;
	}

	public String getRmcVMPassword() {
		return rmcVMPassword;
	}

	public void setRmcVMPassword(String rmcVMPassword) {
		this.rmcVMPassword = rmcVMPassword;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
}
