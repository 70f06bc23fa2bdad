/*
 * Drives one ARS request end to end. It starts PayAuthServer from a PKCS#12 file, builds
 * ExampleActivity under Robolectric, sends CODE_VP_FIDO_REQ_ARS_SP_ID with HostApp.arsParams(),
 * and waits for the app's response log line. The server is stopped in finally even when the wait
 * fails.
 */
package com.vp.fido.example;

import com.vp.fido.TestDevice;
import com.vp.fido.VPCManager;
import com.vp.fido.communication.HostApp;
import com.vp.fido.communication.HttpClientTestRunner;
import com.vp.fido.communication.VPCommunication;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.PayAuthServer;

/** Runs the example app's ARS phone authentication against the pay-auth stand-in and prints the replies. */
@RunWith(HttpClientTestRunner.class)
public class ArsExampleRun {

	@Test
	public void run() throws Exception {
		PayAuthServer server = new PayAuthServer();
		server.start("stubs/payauth.p12");
		try {
			TestDevice.setUp("01012345678");
			final ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			HashMap<String, String> params = HostApp.arsParams();
			VPCManager.getInstance(app).reqMsg(VPCommunication.CODE_VP_FIDO_REQ_ARS_SP_ID, params);
			// Returns once a "response <code>:" line for CODE_VP_FIDO_REQ_ARS is logged, or after
			// 30000 ms.
			TestDevice.idleUntil(() -> app.log.toString().contains("response " + VPCommunication.CODE_VP_FIDO_REQ_ARS + ":"), 30000);
		} finally {
			server.stop();
		}
	}
}
