/*
 * Checks that Trance hands back only the latest send's reply. A first send goes to a local socket
 * that holds back its answer, and a second goes to the key server. When the held reply is finally
 * written, it never reaches the callback. The callback records each response and code, and the
 * last type, in the test's fields.
 */
package com.vp.fido.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PayAuthServer;

@RunWith(RobolectricTestRunner.class)
public class TranceHttpTest {

	private final List<String> mResponses = new ArrayList<String>();
	private final List<Integer> mCodes = new ArrayList<Integer>();
	private int mType;

	@Test
	public void sendHttpDataHandsBackTheBodyOfTheLatestSend() throws Exception {
		PayAuthServer server = new PayAuthServer();
		server.start("stubs/payauth.p12");
		// a server that answers only when the test lets it
		final ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final Socket[] held = new Socket[1];
		Thread accept = new Thread(new Runnable() {
			public void run() {
				try {
					held[0] = slow.accept();
				} catch (Exception e) {
				}
			}
		});
		accept.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			Trance trance = new Trance(activity);
			trance.setCallback(new Trance.TranceCallback() {
				public void getResponseData(String response, int code, int type) {
					mResponses.add(response);
					mCodes.add(code);
					mType = type;
				}

				public void getRequestData() {
				}
			});
			trance.sendHttpData("http://localhost:" + slow.getLocalPort() + "/", "=", 6, 0);
			// Waits until the first send has connected, so the second send starts while the first
			// is still in flight.
			accept.join(10000);
			// a second send while the first is still waiting for its reply
			trance.sendHttpData("https://mobile.service-host.example/raon/sid.jsp", "=", 7, 0);
			// Idles up to 30 s until one response, the second send's, has arrived.
			idle(30000, 1);
			OutputStream out = held[0].getOutputStream();
			// A complete reply for the first send: four body bytes, matching its Content-Length.
			out.write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\nold\n".getBytes("US-ASCII"));
			out.flush();
			// Gives the late reply two seconds to show up as a second response.
			idle(2000, 2);

			// only the second send's reply arrives: the key server's new sid
			assertEquals(1, mResponses.size());
			assertTrue(mResponses.get(0), mResponses.get(0).trim().matches("[0-9a-f]{32}"));
			assertEquals(7, (int) mCodes.get(0));
			assertEquals(Trance.TRANCE_TYPE_HTTP, mType);
		} finally {
			server.stop();
			slow.close();
			if (held[0] != null) {
				held[0].close();
			}
		}
	}

	/**
	 * Runs the main looper every 20 ms until the given number of responses is recorded or the time
	 * runs out; it doesn't report which.
	 */
	private void idle(long millis, int responses) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (mResponses.size() < responses && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
