package com.vp.fido.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.vp.fido.Constants;
import com.vp.fido.TestDevice;
import com.vp.fido.VPCManager;
import com.vp.fido.publisher.VerifyResultPublisher;
import com.vp.fido.verify.VerifyResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesForAndroidTest {

	@Test
	public void publisherBroadcastDecodes() throws Exception {
		// the app's receiver decodes each broadcast with getVerifyResultVO (TestDevice); no line
		// number, so VPCManager's own start-up stops at its setting broadcast
		TestDevice device = new TestDevice(null);
		VPCManager.getInstance(device.activity);
		VerifyResultPublisher publisher = VerifyResultPublisher.getInstance();

		// The four-argument form carries the op code and post data; the two-argument form below
		// leaves both null.
		publisher.sendBroadCastMsgUIUpdate(Constants.BC_CODE_REQ_HTTP_RESULT, 1200, "Auth", "post=1");
		VerifyResult r = device.awaitResult(Constants.BC_CODE_REQ_HTTP_RESULT, 5000);
		assertEquals(1200, r.getResult());
		assertEquals("Auth", r.getOpCode());
		assertEquals("post=1", r.getPostData());

		publisher.sendBroadCastMsgUIUpdate(Constants.BC_CODE_REQ_HTTP_PREPARE, 1401);
		r = device.awaitResult(Constants.BC_CODE_REQ_HTTP_PREPARE, 5000);
		assertEquals(1401, r.getResult());
		assertNull(r.getOpCode());
		assertNull(r.getPostData());

		// A null intent decodes to null instead of throwing.
		assertNull(UtilitiesForAndroid.getVerifyResultVO(null));
	}

	@Test
	public void deviceWithoutIdAndExtraWithoutValue() throws Exception {
		TestDevice device = new TestDevice(null);
		// no device id: the tid is the timestamp and what there is of the id, at most 20 characters
		String tid = UtilitiesForAndroid.getARSTid(device.activity);
		// The tid starts with the 13 digits of a millisecond timestamp.
		assertTrue(tid, tid.length() <= 20 && tid.matches("[0-9]{13}.*"));

		Intent intent = new Intent();
		intent.putExtra("message", (String) null);
		// Passes as long as printing an extra whose value is null does not throw.
		UtilitiesForAndroid.printIntentContent(UtilitiesForAndroidTest.class, intent);
	}
}
