package com.vp.fido.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PayAuthServer;

@RunWith(RobolectricTestRunner.class)
public class TranceHttpTest {

	private String mResponse;
	private int mCode;
	private int mType;

	@Test
	public void sendHttpDataHandsBackTheBody() throws Exception {
		PayAuthServer server = new PayAuthServer();
		server.start("stubs/payauth.p12");
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			Trance trance = new Trance(activity);
			trance.setCallback(new Trance.TranceCallback() {
				public void getResponseData(String response, int code, int type) {
					mResponse = response;
					mCode = code;
					mType = type;
				}

				public void getRequestData() {
				}
			});
			trance.sendHttpData("http://mobile.service-host.example/raon/sid.jsp", "=", 7, 0);
			long end = System.currentTimeMillis() + 30000;
			while (mResponse == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			// the key server answers a new sid
			assertTrue(mResponse, mResponse.trim().matches("[0-9a-f]{32}"));
			assertEquals(7, mCode);
			assertEquals(Trance.TRANCE_TYPE_HTTP, mType);
		} finally {
			server.stop();
		}
	}
}
