package com.vp.fido.communication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.vp.fido.TestDevice;
import com.vp.fido.VPCManager;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpClientTestRunner.class)
public class ReqMsgErrorTest {

	@Test
	public void noLineNumberThenNoKeyServer() throws Exception {
		// the transport was first asked for with the application, not an Activity; requests go
		// through the manager's Activity
		VPCommunication.getInstance(RuntimeEnvironment.getApplication());
		HostApp app = new HostApp();
		TestDevice device = new TestDevice(null);
		VPCManager manager = app.start(device);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(VPCommunicationMakeParam.tid, "T0000000000000000001");

		manager.reqMsg(VPCommunication.CODE_VP_FIDO_REQ_ARS_RESULT, params);
		// Without a line number reqMsg answers at once with code 0 and a message, and sends no
		// request.
		assertEquals(Collections.singletonList(0), app.codes);
		assertEquals("No Phone Number", app.replies.get(0).get("responseData"));
		assertEquals(0, app.requests);

		// with a line number the request starts, but no key server answers on this machine
		TelephonyManager tm = (TelephonyManager) device.activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Set on the shadow the manager already uses, so its next request sees the number without
		// a new TestDevice.
		shadowOf(tm).setLine1Number("01012345678");
		manager.reqMsg(VPCommunication.CODE_VP_FIDO_REQ_ARS_RESULT, params);
		// The sid request to the key server fails and comes back as ERROR_REQUEST_SID.
		assertEquals(RaonHttpClient.ERROR_REQUEST_SID,
				app.await(VPCommunication.CODE_VP_FIDO_REQ_ARS_RESULT).get("responseData"));
	}
}
