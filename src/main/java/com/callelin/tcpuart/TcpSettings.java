/*
 * Loads the TCP role, address and port from shared preferences, falling back to defaults when a
 * read fails, and keeps them in memory. Any setter writes all three values back at once.
 */
package com.callelin.tcpuart;

import android.content.SharedPreferences;

class TcpSettings {
	private SharedPreferences prefs;

	private boolean clientChecked;
	private String tcpAddress;
	private String tcpPort;

	TcpSettings(SharedPreferences prefs) {
		this.prefs = prefs;
		try {clientChecked = prefs.getBoolean("clientChecked", true);}
		catch(Exception e) {clientChecked = true;}
		try {tcpAddress = prefs.getString("tcpAddress", "192.168.0.2");}
		catch(Exception e) {tcpAddress = "192.168.0.2";}
		// Reading a port kept as an int through getString throws, which leaves tcpPort null and
		// sends it to the getInt path below; a missing key gives "8080" straight away.
		try {tcpPort = prefs.getString("tcpPort", "8080");}
		catch(Exception e) {tcpPort = null;}
		// older versions stored the port as an int
		if (tcpPort == null)
			try {tcpPort = "" + prefs.getInt("tcpPort", 8080);}
			catch(Exception e) {tcpPort = "8080";}
	}

	/**
	 * Writes every field together, so after any save the port is stored as a String.
	 */
	private void save() {
		prefs.edit()
		.putBoolean("clientChecked", clientChecked)
		.putString("tcpAddress", tcpAddress)
		.putString("tcpPort", tcpPort)
		.commit();
	}

	String getTcpAddress() {
		return tcpAddress;
	}
	
	void setTcpAddress(String addressStr) {
		tcpAddress = addressStr;
		save();
	}
	
	/**
	 * setTcpPort keeps raw input, so the stored text may be empty or non-numeric; both "" and
	 * "80a" give 8080 here.
	 */
	int getTcpPort() {
		try {
			return Integer.parseInt(tcpPort);
		}
		catch(NumberFormatException e) {
			return 8080;
		}
	}
	
	void setTcpPort(String portStr) {
		tcpPort = portStr;
		save();
	}
	
	boolean isClientChecked() {
		return clientChecked;
	}
	
	void selectClient() {
		clientChecked = true;
		save();
	}
	
	void selectServer() {
		clientChecked = false;
		save();
	}
	
}
