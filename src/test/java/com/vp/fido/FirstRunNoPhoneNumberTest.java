/*
 * Starts the app on a device with no line number and checks that first-run init stops at a setting
 * broadcast with result 7000, never calling the init callback.
 */
package com.vp.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vp.fido.verify.VerifyResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunNoPhoneNumberTest {

	@Test
	public void noLineNumberIsReportedAndInitStops() throws Exception {
		TestDevice device = new TestDevice(null);
		FirstRunInitTest.InitCallback callback = FirstRunInitTest.startApp(device);

		VerifyResult result = device.awaitResult(Constants.BC_CODE_REQ_SETTING, 10000);
		assertEquals(7000, result.getResult());
		// Idles the looper a full second so any later init steps would have had time to run.
		TestDevice.idleUntil(() -> false, 1000);
		assertEquals(0, callback.finished);
		assertFalse(VPCManager.getInstance(device.activity).isFirstExeInitFinished());
	}
}
