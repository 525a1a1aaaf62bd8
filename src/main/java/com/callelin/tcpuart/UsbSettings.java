/*
 * Holds the USB baud rate read from shared preferences, defaulting to 115200 when the value is
 * missing or unreadable, and saves it on every set.
 */
package com.callelin.tcpuart;

import android.content.SharedPreferences;

class UsbSettings {

	private SharedPreferences prefs;
	
	private int usbBaud;

	UsbSettings(SharedPreferences prefs) {
		this.prefs = prefs;
		try {usbBaud = prefs.getInt("usbBaud", 115200);}
		catch(Exception e) {usbBaud = 115200;}
	}
	
	private void save() {
		prefs.edit().putInt("usbBaud", usbBaud).commit();
	}
	
	int getUsbBaud() {
		return usbBaud;
	}
	
	void setUsbBaud(int baud) {
		usbBaud = baud;
		save();
	}

}
