/*
 * Tests the USB side with devices attached through Robolectric's USB manager: opening at a typed
 * baud, error codes and late permission, each driver's set-up requests and data framing, the
 * bridge between USB and TCP, and a stream pump restarted while its old reader is blocked. Rec is
 * the shadow for every device connection. It logs each control transfer, so set-up sequences can
 * be compared as strings, and it can make all control transfers fail.
 */
package com.callelin.tcpuart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import app.usb.UsbCallback;
import app.usb.UsbDriver;
import app.usb.UsbFinder;

/** The USB side (jobs 3 and 6) with devices attached through ShadowUsbManager. */
@Config(shadows = UsbTest.Rec.class)
public class UsbTest extends ScreenTestBase {

	/** Keeps the last opened connection and logs control requests as "type request value index [data]". */
	@Implements(UsbDeviceConnection.class)
	public static class Rec extends ShadowUsbDeviceConnection {
		/**
		 * Static, so the log holds transfers from every connection; each test clears it before the
		 * step it checks.
		 */
		static final List<String> log = new ArrayList<>();
		/**
		 * Volatile because feed and sent read it from the test thread while the connection is set
		 * up on others.
		 */
		static volatile Rec last;
		static boolean failing;

		@Implementation
		protected boolean claimInterface(UsbInterface i, boolean force) {
			boolean ok = super.claimInterface(i, force);
			// A connection is remembered once the driver claims an interface, so last is always
			// the one just opened.
			last = this;
			return ok;
		}

		@Implementation
		protected int controlTransfer(int type, int req, int value, int index, byte[] buf, int len, int timeout) {
			log.add(String.format("%x %x %x %x", type, req, value, index)
					+ (buf == null ? "" : " " + HexFormat.of().formatHex(buf, 0, len)));
			// With failing set, every control transfer returns -1 after being logged, which makes
			// setUp fail.
			return failing ? -1 : super.controlTransfer(type, req, value, index, buf, len, timeout);
		}
	}

	// interfaces: {id, class, endpoint address, type, ...}; bulk (2) endpoints take 64-byte packets,
	// interrupt (3) ones 10, so a driver reading the interrupt endpoint fails the read check
	static final int[] FTDI = {0, 255, 0x81, 2, 0x02, 2};
	/**
	 * Fixture for Cp210xDriver: an OUT endpoint at 0x01 and an IN endpoint at 0x81.
	 */
	static final int[] CP210X = {0, 255, 0x81, 2, 0x01, 2};
	/**
	 * Fixture for Ch340Driver: the interrupt IN endpoint 0x81 comes after the bulk pair, so the
	 * driver must skip it by type, not pick it by address.
	 */
	static final int[] CH340 = {0, 255, 0x82, 2, 0x02, 2, 0x81, 3};
	/**
	 * Fixture for Pl2303Driver: the interrupt IN endpoint comes first, so a search that took the
	 * first IN endpoint would get a 10-byte packet buffer.
	 */
	static final int[] PL2303 = {0, 255, 0x81, 3, 0x02, 2, 0x83, 2};
	/**
	 * The communication interface has id 2, and CdcAcmDriver sends its class requests to that id,
	 * as in "21 20 0 2". The data interface of class 10 carries the bulk pair.
	 */
	static final int[] CDC_COMM = {2, 2, 0x83, 3}, CDC_DATA = {3, 10, 0x84, 2, 0x05, 2};
	/**
	 * A device whose single interface has class 8 and a bulk pair; the app is expected to reject
	 * it as not supported.
	 */
	static final int[] DISK = {0, 8, 0x81, 2, 0x02, 2};
	/**
	 * Incremented for each device, so every device gets its own path and serial.
	 */
	static int serial;

	static UsbDevice dev(int vid, int pid, String maker, String product, int[]... ifs) {
		UsbInterface[] is = new UsbInterface[ifs.length];
		for (int i = 0; i < ifs.length; i++) {
			int[] f = ifs[i];
			// Each endpoint takes two entries after the id and class: FTDI's 6 entries give 2
			// endpoints.
			UsbEndpoint[] es = new UsbEndpoint[f.length / 2 - 1];
			for (int e = 0; e < es.length; e++)
				es[e] = f[3 + 2 * e] == 3 ? new UsbEndpoint(f[2 + 2 * e], 3, 10, 1) : new UsbEndpoint(f[2 + 2 * e], 2, 64, 0);
			// The interface class comes from the second entry; alternate setting, subclass and
			// protocol stay 0.
			is[i] = new UsbInterface(f[0], 0, null, f[1], 0, 0);
			is[i].setEndpoints(es);
		}
		UsbConfiguration c = new UsbConfiguration(1, null, 0x80, 50);
		c.setInterfaces(is);
		serial++;
		return new UsbDevice.Builder("/dev/bus/usb/001/00" + serial, vid, pid, 0, 0, 0, maker, product, "1.00",
				new UsbConfiguration[] {c}, "S" + serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String pkg) { return "S"; }
				});
	}

	static Context app() { return RuntimeEnvironment.getApplication(); }

	static UsbManager usb() { return (UsbManager) app().getSystemService(Context.USB_SERVICE); }

	static UsbDevice attach(UsbDevice d, boolean permission) {
		shadowOf(usb()).addOrUpdateUsbDevice(d, permission);
		return d;
	}

	/** Feeds one IN packet to the read request the app queues on the open connection. */
	static void feed(byte[] packet) throws Exception {
		assertTrue("no read request queued", until(() -> {
			try { Rec.last.writeIncomingData(packet); return true; }
			catch (IllegalStateException e) { return false; }
		}));
	}

	/** The next n bytes the app sent to the device's bulk OUT endpoint. */
	static byte[] sent(int n) throws Exception {
		InputStream in = Rec.last.getOutgoingDataStream();
		assertTrue("nothing sent", until(() -> in.available() >= n));
		byte[] b = new byte[n];
		assertEquals(n, in.read(b));
		return b;
	}

	static byte[] packet() {
		byte[] p = new byte[64];
		// Each byte is i*7+1, so the bytes are distinct and a skipped header shows as a shifted
		// array.
		for (int i = 0; i < p.length; i++) p[i] = (byte) (i * 7 + 1);
		return p;
	}

	void expectUart(String state, String info, String button) throws Exception {
		waitFor(R.id.tv_uart_state, state);
		assertEquals(info, text(R.id.tv_uart_info));
		assertEquals(button, text(R.id.btn_uart_con_disc));
		// The baud field is enabled only while the button offers Connect, that is, when no USB
		// link is active.
		assertEquals(button.equals("Connect"), activity.findViewById(R.id.et_baud).isEnabled());
	}

	void permission(boolean granted) {
		// Sends the permission reply broadcast with the grant flag, then idles so the app's
		// handling runs before the next check.
		app().sendBroadcast(new Intent("USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		idle();
	}

	@Test
	public void connectAtTypedBaudThenDisconnect() throws Exception {
		attach(dev(1027, 0x6001, "FTDI", "FT232R USB UART", FTDI), true);
		start();
		type(R.id.et_baud, "9600");
		Rec.log.clear();
		click(R.id.btn_uart_con_disc);
		expectUart("(connected, 9600 baud)", "device: FTDI FT232R USB UART", "Disconnect");
		// 9600 baud gives divisor3 = (48000000+9600)/19200 = 2500. 2500>>3 = 0x138, and 2500&7 = 4
		// maps to fraction 1, which adds 0x4000, giving value 0x4138.
		assertTrue(Rec.log.toString(), Rec.log.contains("40 3 4138 0"));
		click(R.id.btn_uart_con_disc);
		expectUart("(disconnected)", "", "Connect");
	}

	@Test
	public void errorsShowCodeAndPermissionCanBeGrantedLater() throws Exception {
		start();
		click(R.id.btn_uart_con_disc);
		// With no device attached, the search fails and the state falls back to disconnected with
		// the finder's error code.
		expectUart("(disconnected)", "ERR: USB_NO_DEVICE_CONNECTED", "Connect");

		UsbDevice disk = attach(dev(0x0781, 0x5567, "SanDisk", "Cruzer", DISK), true);
		click(R.id.btn_uart_con_disc);
		expectUart("(disconnected)", "ERR: USB_CONNECTED_DEVICE_NOT_SUPPORTED", "Connect");

		shadowOf(usb()).removeUsbDevice(disk);
		attach(dev(6790, 29987, "QinHeng", "CH340", CH340), false);
		click(R.id.btn_uart_con_disc);
		// Without permission the link stays connecting until the permission broadcast arrives.
		expectUart("(connecting...)", "", "Disconnect");
		permission(false);
		expectUart("(disconnected)", "ERR: USB_PERMISSION_DENIED", "Connect");

		click(R.id.btn_uart_con_disc);
		expectUart("(connecting...)", "", "Disconnect");
		permission(true);
		expectUart("(connected, 115200 baud)", "device: QinHeng CH340", "Disconnect");

		// The first click disconnects and the second starts connecting again; the grant then opens
		// the device while every control transfer fails.
		click(R.id.btn_uart_con_disc);
		click(R.id.btn_uart_con_disc);
		Rec.failing = true;
		permission(true);
		// Can be reset right away, because permission() idles, so set-up has already run.
		Rec.failing = false;
		expectUart("(disconnected)", "ERR: USB_CONTROL_TRANSFER_FAILED", "Connect");
	}

	@Test
	public void eachDriverSetsUpItsChipAndFramesBytes() throws Exception {
		// Each case lists the device, the driver class expected, the header bytes stripped from
		// each IN packet, and the control log at 115200. For example, Ch340Driver gives
		// 1532620800/115200 = 13304, which needs no shift, so the divisor stays 3. Then
		// 0x10000-13304 = 0xCC08, so the registers get 0xCC03 and 0x08.
		Object[][] cases = {
			{dev(1027, 0x6001, "FTDI", "FT232R", FTDI), "FtdiDriver", 2,
				"40 0 0 0,40 1 303 0,40 3 1a 0,40 4 8 0"},
			{dev(9025, 0x0043, "Arduino", "Uno", CDC_COMM, CDC_DATA), "CdcAcmDriver", 0,
				"21 20 0 2 00c20100000008,21 22 3 2"},
			{dev(4292, 60000, "Silicon Labs", "CP2102", CP210X), "Cp210xDriver", 0,
				"41 0 1 0,41 3 800 0,41 7 303 0,41 1e 0 0 00c20100"},
			{dev(6790, 29987, "QinHeng", "CH340", CH340), "Ch340Driver", 0,
				"c0 5f 0 0 0000,40 a1 0 0,40 9a 1312 cc03,40 9a f2c 8,40 9a 2518 c3,40 a4 ff9f 0"},
			{dev(1659, 0x2303, "Prolific", "PL2303", PL2303), "Pl2303Driver", 0,
				"c0 1 8484 0 00,40 1 404 0,c0 1 8484 0 00,c0 1 8383 0 00,c0 1 8484 0 00,40 1 404 1,"
				+ "c0 1 8484 0 00,c0 1 8383 0 00,40 1 0 1,40 1 1 0,40 1 2 44,21 20 0 0 00c20100000008,21 22 3 0"},
		};
		for (Object[] c : cases) {
			UsbDevice d = attach((UsbDevice) c[0], true);
			Rec.log.clear();
			UsbDriver driver = UsbFinder.findDriver(app());
			assertEquals(c[1], driver.getClass().getSimpleName());
			String[] result = {null};
			driver.open(115200, new UsbCallback() {
				@Override
				public void onSuccess() { result[0] = "ok"; }

				@Override
				public void onError(String error) { result[0] = error; }
			});
			// Permission is already granted, so the callback runs before open returns.
			assertEquals("ok", result[0]);
			assertEquals(c[1] + " set-up", c[3], String.join(",", Rec.log));

			// Offset 1 makes write copy the three bytes after it into a new array.
			assertTrue(driver.write("xhi!".getBytes(), 1, 3));
			assertArrayEquals(c[1] + " write", "hi!".getBytes(), sent(3));

			// read blocks until feed supplies a packet, so it runs on its own thread with a 5 s
			// limit on the result.
			FutureTask<byte[]> read = new FutureTask<>(() -> {
				byte[] b = new byte[100];
				return Arrays.copyOf(b, driver.read(b, 0, b.length));
			});
			new Thread(read).start();
			byte[] p = packet();
			feed(p);
			// FTDI drops 2 header bytes, leaving 62 of the 64; the other drivers pass all 64
			// through.
			assertArrayEquals(c[1] + " read", Arrays.copyOfRange(p, (int) c[2], p.length), read.get(5, TimeUnit.SECONDS));
			driver.close();
			shadowOf(usb()).removeUsbDevice(d);
		}
	}

	@Test
	public void bridgeMovesBytesBothWaysAndCountsThem() throws Exception {
		attach(dev(1027, 0x6001, "FTDI", "FT232R USB UART", FTDI), true);
		start();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(5000);
			int port = server.getLocalPort();
			connectClientTo(port);
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(5000);
				waitFor(R.id.tv_tcp_state, "(connected, 127.0.0.1:" + port + ")");
				click(R.id.btn_uart_con_disc);
				waitFor(R.id.tv_uart_state, "(connected, 115200 baud)");

				peer.getOutputStream().write("to uart".getBytes());
				// Bytes the TCP peer sends must reach the USB OUT endpoint unchanged.
				assertArrayEquals("to uart".getBytes(), sent(7));

				byte[] p = packet(), got = new byte[62];
				feed(p);
				new DataInputStream(peer.getInputStream()).readFully(got);
				// Only the 62 data bytes after the 2-byte FTDI header reach the TCP peer, which
				// gives the counter value checked next.
				assertArrayEquals(Arrays.copyOfRange(p, 2, 64), got);

				waitFor(R.id.tv_cnt_uart_tcp, "62 Bytes");
				waitFor(R.id.tv_cnt_tcp_uart, "7 Bytes");
			}
			// the peer left: the TCP side falls back, the USB side stays up
			waitFor(R.id.tv_tcp_state, "(disconnected)");
			assertEquals("(connected, 115200 baud)", text(R.id.tv_uart_state));
		}
	}

	@Test
	public void pumpReaderStoppedWhileBlockedEndsWithoutEndingItsSuccessor() throws Exception {
		int[] ended = {0};
		StreamPump pump = new StreamPump() {
			public void onLeftEnded() { ended[0]++; }
			public void onRightEnded() {}
		};
		InetAddress lo = InetAddress.getLoopbackAddress();
		// A backlog of 2 lets both client connections wait until they are accepted.
		try (ServerSocket server = new ServerSocket(0, 2, lo);
				Socket old = new Socket(lo, server.getLocalPort()); Socket oldEnd = server.accept();
				Socket next = new Socket(lo, server.getLocalPort()); Socket nextEnd = server.accept()) {
			pump.startLeft(oldEnd.getInputStream(), new java.io.ByteArrayOutputStream());
			pump.stopLeft(); // a socket read ignores the interrupt, so the old reader stays blocked
			pump.startLeft(nextEnd.getInputStream(), new java.io.ByteArrayOutputStream());
			// Closing the client side ends the blocked old reader's read.
			old.close();
			Thread.sleep(300);
			// After 300 ms, onLeftEnded must have been called exactly once.
			assertEquals(1, ended[0]);
		}
	}
}
