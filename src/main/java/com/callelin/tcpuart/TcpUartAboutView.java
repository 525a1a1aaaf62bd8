/*
 * About screen: sets the app name, a version string with a long value, and four links.
 */
package com.callelin.tcpuart;

import app.view.AboutView;

public class TcpUartAboutView extends AboutView{

	public TcpUartAboutView() {

		setAppName(R.string.app_name);
		setVersion("1.3.1", 1586499231278L);
		
		// Each link gets a package-name string resource first and a display-name string resource
		// second.
		addLink(getResources().getString(R.string.uart_terminal_pkg_name), getResources().getString(R.string.uart_terminal));
		addLink(getResources().getString(R.string.roboremo_pkg_name), getResources().getString(R.string.roboremo));
		addLink(getResources().getString(R.string.tcp_terminal_pkg_name), getResources().getString(R.string.tcp_terminal));
		addLink(getResources().getString(R.string.udp_terminal_pkg_name), getResources().getString(R.string.udp_terminal));
		
	}

}
