/*
 * Tests the TCP side of the screen against real loopback sockets: a client connecting and
 * disconnecting, a server taking one client after another, and errors shown as "ERR: " text. Every
 * check waits for the state text, since the link reports from its own threads.
 */
package com.callelin.tcpuart;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TcpTest extends ScreenTestBase {

	/**
	 * Binds to port 0 to learn a free port, then releases it. The port is likely still free when
	 * used, but it is not reserved.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@Test
	public void clientConnectsAndDisconnects() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			start();
			connectClientTo(peer.getLocalPort());
			Socket s = peer.accept();
			waitFor(R.id.tv_tcp_state, "(connected, 127.0.0.1:" + peer.getLocalPort() + ")");
			assertEquals("Disconnect", text(R.id.btn_tcp_con_disc));
			// While connected, the mode, address and port controls are disabled, so the settings
			// of an active link cannot change.
			for (int id : new int[] { R.id.rb_client, R.id.rb_server, R.id.et_address, R.id.et_port })
				assertFalse(view(id).isEnabled());

			click(R.id.btn_tcp_con_disc);
			waitFor(R.id.tv_tcp_state, "(disconnected)");
			assertEquals("Connect", text(R.id.btn_tcp_con_disc));
			assertTrue(view(R.id.et_port).isEnabled());
			s.setSoTimeout(5000);
			// A read of -1 within the 5 s timeout shows that the app closed its end of the
			// connection.
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	public void serverWaitsServesClientsAndStops() throws Exception {
		int port = freePort();
		start();
		click(R.id.rb_server);
		type(R.id.et_port, "" + port);
		click(R.id.btn_tcp_con_disc);
		waitFor(R.id.tv_tcp_state, "(waiting for client...)");
		assertEquals("Stop", text(R.id.btn_tcp_con_disc));
		// The info line is only checked for its prefix, since the IP it shows depends on the
		// machine.
		assertTrue(text(R.id.tv_tcp_info).startsWith("this server IP"));

		Socket client = new Socket(InetAddress.getLoopbackAddress(), port);
		waitFor(R.id.tv_tcp_state, "(client on port " + port + ")");
		// When the client closes, the server goes back to waiting and accepts the next client on
		// the same port.
		client.close();
		waitFor(R.id.tv_tcp_state, "(waiting for client...)");
		client = new Socket(InetAddress.getLoopbackAddress(), port);
		waitFor(R.id.tv_tcp_state, "(client on port " + port + ")");

		click(R.id.btn_tcp_con_disc);
		waitFor(R.id.tv_tcp_state, "(server stopped)");
		assertEquals("Start", text(R.id.btn_tcp_con_disc));
		client.setSoTimeout(5000);
		// Stopping the server also closes the served client's connection, so its read ends with
		// -1.
		assertEquals(-1, client.getInputStream().read());
		client.close();
	}

	@Test
	public void errorsShowOnScreen() throws Exception {
		start();
		// refused
		connectClientTo(freePort());
		waitFor(R.id.tv_tcp_state, "(disconnected)");
		assertTrue(text(R.id.tv_tcp_info).startsWith("ERR: Connection refused"));

		// the peer closes its end
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			connectClientTo(peer.getLocalPort());
			Socket s = peer.accept();
			waitFor(R.id.tv_tcp_state, "(connected, 127.0.0.1:" + peer.getLocalPort() + ")");
			s.close();
			waitFor(R.id.tv_tcp_state, "(disconnected)");
			assertEquals("Connect", text(R.id.btn_tcp_con_disc));

			// a port already bound
			click(R.id.rb_server);
			// peer still holds this port, so the test expects binding to fail. The link then falls
			// back to its idle server state and shows the error.
			type(R.id.et_port, "" + peer.getLocalPort());
			click(R.id.btn_tcp_con_disc);
			waitFor(R.id.tv_tcp_state, "(server stopped)");
			assertTrue(text(R.id.tv_tcp_info).startsWith("ERR: "));
		}
	}
}
