package com.callelin.tcpuart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.view.Window2;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsMainScreen() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Window2.getCurrentWin() instanceof TcpUartView);
		System.out.println("STATUS " + Integer.toHexString(a.getWindow().getStatusBarColor()));
		assertEquals("(disconnected)", ((TextView) a.findViewById(R.id.tv_uart_state)).getText().toString());
	}
}
