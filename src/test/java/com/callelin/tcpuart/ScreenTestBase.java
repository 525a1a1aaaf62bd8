/*
 * Provides the shared helpers for the screen tests. start() launches the main activity through its
 * full Robolectric lifecycle, and idle() runs the tasks queued on the main looper, so posted
 * screen updates take effect. until() and waitFor() poll for text that link threads change
 * asynchronously, and leave() presses Back after each test.
 */
package com.callelin.tcpuart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does and drives its screen; every test leaves it with Back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

	MainActivity activity;

	MainActivity start() {
		// setup() takes the activity through create, start and resume before the queued
		// main-looper tasks are run.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	@After
	public void leave() {
		// Back is skipped when a test already finished the activity, so it is never pressed twice.
		if (activity != null && !activity.isFinishing())
			activity.onBackPressed();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends android.view.View> T view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void type(int id, String s) {
		((EditText) view(id)).setText(s);
	}

	void click(int id) {
		view(id).performClick();
		idle();
	}

	void connectClientTo(int port) {
		type(R.id.et_address, "127.0.0.1");
		type(R.id.et_port, "" + port);
		click(R.id.btn_tcp_con_disc);
	}

	interface Cond { boolean ok() throws Exception; }

	/** Idles the main looper until c holds, at most 5 s; false on timeout. */
	static boolean until(Cond c) throws Exception {
		// Polls every 10 ms, running the main looper before each check. It gives up after 5 s and
		// returns false.
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
			idle();
			if (c.ok()) return true;
			if (System.currentTimeMillis() > end) return false;
		}
	}

	void waitFor(int id, String expected) throws Exception {
		// The timeout result is ignored; the assert that follows then fails and shows the expected
		// and the actual text.
		until(() -> expected.equals(text(id)));
		assertEquals(expected, text(id));
	}
}
