/*
 * Drives the SMS flow through VPCManager against a local PayAuthServer: the SP-id lookup, the OTP
 * send, a resend and a confirm. Each reply reaches the test through HostApp's callback, and every
 * reply must carry the first tid.
 */
package com.vp.fido.communication;

import static com.vp.fido.communication.VPCommunicationMakeParam.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.vp.fido.TestDevice;
import com.vp.fido.VPCManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.PayAuthServer;

@RunWith(HttpClientTestRunner.class)
public class SmsRequestTest {

	@Test
	public void spIdLookupThenOtpRetryAndConfirm() throws Exception {
		PayAuthServer server = new PayAuthServer();
		// The server is stopped in finally, so it stops even when an assertion fails.
		server.start("stubs/payauth.p12");
		try {
			HostApp app = new HostApp();
			VPCManager manager = app.start(new TestDevice("01012345678"));

			HashMap<String, String> params = new HashMap<String, String>();
			params.put(authTpcd, "SMS");
			params.put(telCo, "SKT");
			params.put(userName, "홍길동");
			params.put(birthDate, "19900101");
			params.put(nationTpcd, "1");
			params.put(genderTpcd, "1");
			manager.reqMsg(VPCommunication.CODE_VP_FIDO_REQ_SMS_SP_ID, params);
			// Only the lookup was asked for, yet the SMS reply is awaited: the manager goes on
			// from the lookup to the SMS request by itself.
			HashMap<String, String> sms = app.await(VPCommunication.CODE_VP_FIDO_REQ_SMS);
			assertEquals(PayAuthServer.RESULT_OK, sms.get(resultCode));
			assertNotNull(sms.get(tid));

			// retry and confirm send the stored tid; the stand-in knows only the tid it gave
			manager.reqMsg(VPCommunication.CODE_VP_FIDO_REQ_SMS_RETRY, params);
			HashMap<String, String> retry = app.await(VPCommunication.CODE_VP_FIDO_REQ_SMS_RETRY);
			assertEquals(PayAuthServer.RESULT_OK, retry.get(resultCode));
			assertEquals(sms.get(tid), retry.get(tid));

			HashMap<String, String> confirm = new HashMap<String, String>();
			// The confirm map carries only the OTP the server last issued, yet the reply must
			// still hold the first tid.
			confirm.put(otp, server.getLastOtp());
			manager.reqMsg(VPCommunication.CODE_VP_FIDO_REQ_SMS_CONFIRM, confirm);
			HashMap<String, String> done = app.await(VPCommunication.CODE_VP_FIDO_REQ_SMS_CONFIRM);
			assertEquals(PayAuthServer.RESULT_OK, done.get(resultCode));
			assertEquals(sms.get(tid), done.get(tid));
		} finally {
			server.stop();
		}
	}
}
