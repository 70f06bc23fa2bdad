/*
 * Checks that the host app's first-run initialisation finishes and leaves exactly one usable
 * authenticator, 2216#3101, even after the manager is cleared and fetched again. startApp is also
 * what the other tests use to start the app before polling the same callback. The end of init is
 * seen only through onFinishedReqInitASM.
 */
package com.vp.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunInitTest {

	static class InitCallback implements VPCManager.VPCManagerCallback {
		/**
		 * Volatile so the test thread polling idleUntil sees increments made when the manager
		 * calls back.
		 */
		volatile int finished;

		@Override
		public void onFinishedReqInitASM() {
			finished++;
		}

		@Override
		public void getRequestData() {
		}

		@Override
		public void getResponseData(int reqCode, HashMap<String, String> resParams) {
		}
	}

	@Test
	public void firstRunInstallsTheAuthenticatorAndDiscoversIt() throws Exception {
		TestDevice device = new TestDevice("01012345678");
		final InitCallback callback = startApp(device);
		VPCManager manager = VPCManager.getInstance(device.activity);
		// an app that clears the manager and takes it again is still told when init finishes
		manager.clear();
		VPCManager.getInstance(device.activity);

		assertTrue(TestDevice.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return callback.finished > 0;
			}
		}, 30000));
		assertTrue(manager.isFirstExeInitFinished());
		assertEquals(Arrays.asList("2216#3101"), manager.getUsableAuthList());
	}

	/**
	 * Sets the callback right after getProperties; callers must poll finished themselves, since
	 * nothing here waits for init.
	 */
	static InitCallback startApp(TestDevice device) {
		VPCManager manager = VPCManager.getInstance(device.activity);
		manager.getProperties("test");
		InitCallback callback = new InitCallback();
		manager.setVPCManagerCallback(callback);
		return callback;
	}
}
