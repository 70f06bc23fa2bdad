package com.vp.fido.communication;

import static com.vp.fido.communication.VPCommunicationMakeParam.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.vp.fido.TestDevice;
import com.vp.fido.VPCManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import standin.PayAuthServer;

@RunWith(HttpClientTestRunner.class)
public class ArsRequestTest {

	@Test
	public void spIdLookupThenArsThenResult() throws Exception {
		PayAuthServer server = new PayAuthServer();
		server.start("stubs/payauth.p12");
		try {
			HostApp app = new HostApp();
			VPCManager manager = app.start(new TestDevice("01012345678"));

			HashMap<String, String> params = HostApp.arsParams();
			// One reqMsg runs the SP-id lookup and then the ARS request; requests counts
			// getRequestData calls, one per request sent.
			manager.reqMsg(VPCommunication.CODE_VP_FIDO_REQ_ARS_SP_ID, params);
			assertEquals(1, app.requests);

			assertEquals(PayAuthServer.ORG_ARS, app.await(VPCommunication.CODE_VP_FIDO_REQ_ARS_SP_ID).get(nextOrgCd));
			// the stand-in accepts the ARS request only with the org code of the lookup
			HashMap<String, String> ars = app.await(VPCommunication.CODE_VP_FIDO_REQ_ARS);
			assertEquals(PayAuthServer.RESULT_OK, ars.get(resultCode));
			assertEquals(2, app.requests);

			// a later screen of the app takes the manager over for the inquiry
			Activity next = Robolectric.buildActivity(Activity.class).setup().get();
			// getInstance with another activity returns the same manager and makes that activity
			// the current one.
			assertSame(manager, VPCManager.getInstance(next));
			assertSame(next, VPCManager.getActivity());

			HashMap<String, String> inquiry = new HashMap<String, String>();
			// The inquiry carries only the tid from the ARS reply.
			inquiry.put(tid, ars.get(tid));
			manager.reqMsg(VPCommunication.CODE_VP_FIDO_REQ_ARS_RESULT, inquiry);
			HashMap<String, String> result = app.await(VPCommunication.CODE_VP_FIDO_REQ_ARS_RESULT);
			assertEquals(PayAuthServer.RESULT_OK, result.get(resultCode));
			assertEquals(ars.get(tid), result.get(tid));
			assertEquals("ARS 인증 완료", result.get(resultMsg));

			// the test settings turn logging on: the request and the decrypted replies stay out of it
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				// No log line may hold the card number or the decrypted reply message.
				assertFalse(item.msg, item.msg.contains(params.get(cardCode)) || item.msg.contains("ARS 인증 완료"));
			}
		} finally {
			server.stop();
		}
	}
}
