/*
 * Entry activity: after base setup, it sets TcpUartView as Window2's main window class and keeps
 * settings in the "settings" preferences file.
 */
package com.callelin.tcpuart;

import android.content.Context;
import android.os.Bundle;

import app.activity.BaseActivity;
import app.view.Window2;

public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        Window2.setMainWinClass(TcpUartView.class);
        Window2.setSharedPreferences(getSharedPreferences("settings", Context.MODE_PRIVATE));
        
        
	}

}
