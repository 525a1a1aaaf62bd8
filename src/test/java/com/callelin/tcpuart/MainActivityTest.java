/*
 * Drives the main screen under Robolectric. The tests check its default values, that the settings
 * are saved under "settings" and shown again at the next start, and the about window with its
 * share intent. They also cover Back on each screen, how activity and permission results reach
 * registered pending requests, and popups shown over the main window.
 */
package com.callelin.tcpuart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.Test;

import app.activity.ActivityResultDispatcher;
import app.activity.PendingRequest;
import app.view.ViewIds;
import app.view.Window2;
import app.window.popup.ActionPopup;
import app.window.popup.PleaseWaitPopup;

public class MainActivityTest extends ScreenTestBase {

	@Test
	public void startShowsMainScreen() {
		// A fresh start has no saved settings, so every field shows its default: client mode,
		// 115200 baud, port 8080 and both byte counters at zero.
		start();
		assertTrue(Window2.getCurrentWin() instanceof TcpUartView);
		assertEquals("(disconnected)", text(R.id.tv_uart_state));
		assertEquals("(disconnected)", text(R.id.tv_tcp_state));
		assertEquals("Connect", text(R.id.btn_uart_con_disc));
		assertEquals("Connect", text(R.id.btn_tcp_con_disc));
		assertEquals("115200", text(R.id.et_baud));
		assertTrue(((RadioButton) view(R.id.rb_client)).isChecked());
		assertEquals(View.VISIBLE, view(R.id.ll_address).getVisibility());
		assertEquals("8080", text(R.id.et_port));
		assertEquals(View.GONE, view(R.id.tv_uart_info).getVisibility());
		assertEquals("0 Bytes", text(R.id.tv_cnt_uart_tcp));
		assertEquals("0 Bytes", text(R.id.tv_cnt_tcp_uart));
		assertNotNull(view(R.id.btn_about));
		// halfway between the default black status bar and colorStatusBarBlend #1565C0
		assertEquals(0xFF0A3260, activity.getWindow().getStatusBarColor());
	}

	@Test
	public void settingsAreSavedAndShownAtNextStart() {
		start();
		// "96x" comes after "9600", yet the saved value checked below is still 9600, so text that
		// is not a number leaves the last valid baud in place.
		type(R.id.et_baud, "9600");
		type(R.id.et_baud, "96x");
		EditText address = view(R.id.et_address);
		address.setText("");
		// Appending one character at a time, spaces included, goes through per-keystroke editing.
		// The saved address has the spaces removed.
		for (char c : "127.0. 0.1 ".toCharArray())
			address.append("" + c);
		type(R.id.et_port, "5000");
		// Server mode shows the server-stopped state at once and hides the address row, which only
		// client mode needs.
		click(R.id.rb_server);
		SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		assertEquals(9600, prefs.getInt("usbBaud", 0));
		assertEquals("127.0.0.1", prefs.getString("tcpAddress", null));
		assertEquals("5000", prefs.getString("tcpPort", null));
		assertFalse(prefs.getBoolean("clientChecked", true));
		assertEquals("(server stopped)", text(R.id.tv_tcp_state));
		assertEquals(View.GONE, view(R.id.ll_address).getVisibility());

		// Back finishes this activity; start() then builds a new one, which must show what was
		// saved.
		activity.onBackPressed();
		start();
		assertEquals("9600", text(R.id.et_baud));
		assertEquals("127.0.0.1", text(R.id.et_address));
		assertEquals("5000", text(R.id.et_port));
		assertTrue(((RadioButton) view(R.id.rb_server)).isChecked());
		assertEquals("Start", text(R.id.btn_tcp_con_disc));

		// An empty port is left behind, and the next start shows the default 8080 again.
		type(R.id.et_port, "");
		click(R.id.rb_client);
		activity.onBackPressed();
		start();
		assertEquals("8080", text(R.id.et_port));
		assertTrue(((RadioButton) view(R.id.rb_client)).isChecked());
	}

	@Test
	public void aboutShowsAppAndLinksAndBackKeepsMainScreen() {
		start();
		// A value typed before opening the about window must still be there after returning from
		// it.
		type(R.id.et_baud, "19200");
		Window2 main = Window2.getCurrentWin();
		click(R.id.btn_about);
		assertTrue(Window2.getCurrentWin() instanceof TcpUartAboutView);
		assertEquals("TCP UART", text(ViewIds.tv_app_name));
		// Checks for the version followed by an eight-digit and a six-digit group in parentheses.
		assertTrue(text(ViewIds.tv_app_version).matches("v1\\.3\\.1 \\(\\d{8}_\\d{6}\\)"));
		assertEquals("callelin.com", text(ViewIds.tv_dev_website));
		String store = "https://play.google.com/store/apps/details?id=com.callelin.tcpuart";
		Spanned rate = (Spanned) ((android.widget.TextView) view(ViewIds.tv_rate_app)).getText();
		assertEquals(store, rate.getSpans(0, rate.length(), URLSpan.class)[0].getURL());
		assertEquals(View.VISIBLE, view(ViewIds.tv_you_might_also_like).getVisibility());
		assertEquals(4, ((ViewGroup) view(ViewIds.ll_links_to_other_apps)).getChildCount());

		// Sharing starts a chooser that wraps the real share intent. Its text is the store link
		// plus a referrer parameter.
		click(ViewIds.tv_share_app);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(store + "&referrer=utm_source%3Dshare", share.getStringExtra(Intent.EXTRA_TEXT));

		// Back on the about window returns to the very same main Window2 instance and does not
		// finish the activity.
		activity.onBackPressed();
		idle();
		assertSame(main, Window2.getCurrentWin());
		assertFalse(activity.isFinishing());
		assertEquals("19200", text(R.id.et_baud));
	}

	@Test
	public void backOnMainScreenStopsLinksAndFinishes() throws Exception {
		// Port 0 lets the system pick a free loopback port; a backlog of 1 is enough for the
		// single client.
		java.net.ServerSocket peer = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		start();
		connectClientTo(peer.getLocalPort());
		java.net.Socket s = peer.accept();
		waitFor(R.id.tv_tcp_state, "(connected, 127.0.0.1:" + peer.getLocalPort() + ")");
		// Back on the main screen must stop the TCP link: the peer's read returns -1 (end of
		// stream) within the 5 s timeout.
		activity.onBackPressed();
		idle();
		assertTrue(activity.isFinishing());
		s.setSoTimeout(5000);
		assertEquals(-1, s.getInputStream().read());
		peer.close();

		// The second start shows disconnected and keeps the port typed for the first peer, so that
		// port was saved.
		start();
		assertEquals("(disconnected)", text(R.id.tv_tcp_state));
		assertEquals("" + peer.getLocalPort(), text(R.id.et_port));

		// Back while link state changes are still queued for the screen
		try (java.net.ServerSocket peer2 = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// The peer accepts and closes at once, then the 300 ms sleep lets the link threads
			// report connected and disconnected. Those reports may still be waiting on the main
			// looper when Back comes, and the activity must finish anyway.
			connectClientTo(peer2.getLocalPort());
			peer2.accept().close();
			Thread.sleep(300);
			activity.onBackPressed();
			idle();
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void resultsReachTheirPendingRequests() {
		start();
		int[] got = {0, 0};
		// Both requests use code 7: one takes an activity result, the other a permission result.
		ActivityResultDispatcher.addPendingRequest(new PendingRequest(7, (int code, Intent data) -> got[0] = code));
		ActivityResultDispatcher.addPendingRequest(new PendingRequest(7, (String[] names, int[] results) -> got[1] = results.length));
		activity.startActivityForResult(new Intent(Intent.ACTION_VIEW), 7);
		// Result code 5 reaches got[0]. The permission result for code 7 carries 2 entries, which
		// reach got[1], while code 8 matches no request and changes nothing, giving {5, 2}.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 5, null);
		activity.onRequestPermissionsResult(7, new String[] {"a", "b"}, new int[] {0, -1});
		activity.onRequestPermissionsResult(8, new String[] {"c"}, new int[] {0});
		assertArrayEquals(new int[] {5, 2}, got);
	}

	@Test
	public void popupsOverMainWindow() {
		start();
		Window2 main = Window2.getCurrentWin();
		// adjustLayoutForKeyboard is overridden to do nothing for this test.
		PleaseWaitPopup wait = new PleaseWaitPopup("Working") {
			public void adjustLayoutForKeyboard() {}
		};
		wait.show();
		idle();
		assertSame(main, wait.getParent());
		assertEquals("Working", text(ViewIds.tv_message));
		assertTrue(((AnimationDrawable) ((ImageView) view(ViewIds.iv_loading_spinner)).getDrawable()).isRunning());
		// Back leaves the please-wait popup open; only its cancel button removes it from the main
		// window.
		activity.onBackPressed();
		idle();
		assertSame(main, wait.getParent());
		click(ViewIds.btn_cancel);
		assertNull(wait.getParent());

		ActionPopup action = new ActionPopup() {
			{ setOnClickListener(clickListener); }
			public void adjustLayoutForKeyboard() {}
		};
		action.show();
		idle();
		assertSame(main, action.getParent());
		// Unlike the please-wait popup, the action popup closes on Back without finishing the
		// activity, and closes again after a click.
		activity.onBackPressed();
		idle();
		assertNull(action.getParent());
		assertFalse(activity.isFinishing());
		action.show();
		idle();
		action.performClick();
		idle();
		assertNull(action.getParent());
	}
}
