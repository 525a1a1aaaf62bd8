/*
 * Builds the TCP and USB settings objects from one shared preferences store and hands back those
 * same two instances on every call.
 */
package com.callelin.tcpuart;

import android.content.SharedPreferences;

class Settings {

	private TcpSettings tcpSettings;
	private UsbSettings usbSettings;
	
	Settings(SharedPreferences prefs) {
		tcpSettings = new TcpSettings(prefs);
		usbSettings = new UsbSettings(prefs);
	}
	
	TcpSettings getTcpSettings() {
		return tcpSettings;
	}
	
	UsbSettings getUsbSettings() {
		return usbSettings;
	}
}
