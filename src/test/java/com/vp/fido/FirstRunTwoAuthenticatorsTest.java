/*
 * Installs a second authenticator before the app starts and waits for first-run init to finish. It
 * then checks that both AAIDs are usable and that choosing a list position selects the AAID at
 * that position.
 */
package com.vp.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import etri.fido.auth.common.asm.authinfo.ASMInstallAuth;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTwoAuthenticatorsTest {

	@Test
	public void bothAuthenticatorsAreListedAndSelectable() throws Exception {
		TestDevice device = new TestDevice("01012345678");
		assertTrue(ASMInstallAuth.installAuthenticatorInfo(device.activity, "2216#0102"));
		final FirstRunInitTest.InitCallback callback = FirstRunInitTest.startApp(device);
		// Waits up to 30 s for the init callback to have fired at least once.
		assertTrue(TestDevice.idleUntil(() -> callback.finished > 0, 30000));

		VPCManager manager = VPCManager.getInstance(device.activity);
		// Compared as sets, so the list's order is not checked here.
		assertEquals(new HashSet<String>(Arrays.asList("2216#3101", "2216#0102")),
				new HashSet<String>(manager.getUsableAuthList()));
		for (int position = 0; position < 2; position++) {
			manager.setSelectedAAID(position);
			assertEquals(manager.getUsableAuthList().get(position), manager.getSelectedAAID());
		}
	}
}
