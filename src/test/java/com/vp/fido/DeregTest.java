/*
 * Registers through the host app, then deregisters twice and authenticates, checking after each
 * step both the ASM's key ID list for the AAID and facet and the authenticator's stored key info.
 * It also hands VPClient two UAF_OPERATION_RESULT intents to see which results get broadcast. The
 * steps must run in this order, since each relies on the registration state the previous one left.
 */
package com.vp.fido;

import static com.vp.fido.FidoApp.codes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.uaf.utility.Base64URLHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeregTest {

	private static final String AAID = "2216#3101";

	@Test
	public void deregistrationRemovesTheKeyAndRegistrationThenAuthFindsNone() throws Exception {
		FidoApp app = new FidoApp();
		assertEquals("1,1200,Reg 3,1200,Reg", codes(app.run("Reg", Constants.RESULT_TRUE)));
		ASMDBHelper asmDb = ASMDBHelper.getInstance(app.device.activity);
		AuthDBHelper authDb = AuthDBHelper.getInstance(app.device.activity);
		String[] keyIDs = asmDb.getKeyIds(AAID, app.facetID);
		// Exactly one key ID must exist after the Reg, so the later checks can compare against
		// this array.
		assertEquals(1, keyIDs.length);
		// The ASM table gives key IDs base64url-encoded, while the authenticator lookup takes raw
		// bytes, hence the decode.
		byte[] keyID = Base64URLHelper.decode(keyIDs[0]);
		assertNotNull(authDb.getKeyInfo(AAID.getBytes(), keyID));

		// a KeyID the authenticator doesn't hold is refused and leaves the registration in place
		app.server.setNextDeregKeyID(Base64URLHelper.encodeToString(new byte[32]));
		assertEquals("1,1200,Dereg 2,255,Dereg", codes(app.run("Dereg", Constants.RESULT_TRUE)));
		assertArrayEquals(keyIDs, asmDb.getKeyIds(AAID, app.facetID));
		assertNotNull(authDb.getKeyInfo(AAID.getBytes(), keyID));

		// This second Dereg removes the key from both stores, so both lookups below return null.
		assertEquals("1,1200,Dereg 2,1200,Dereg", codes(app.run("Dereg", Constants.RESULT_TRUE)));
		assertNull(asmDb.getKeyIds(AAID, app.facetID));
		assertNull(authDb.getKeyInfo(AAID.getBytes(), keyID));

		// a deregistration that the client reports failed is broadcast only as that failure, and a
		// result from a client that wasn't asked is reported and not processed
		VPClient client = app.manager.getVPClient();
		client.resResultIntent(VPClient.REQRESVALUE, Activity.RESULT_OK, clientResult(client.getSelectedClientName() + "/.UAFClient", 1));
		client.resResultIntent(VPClient.REQRESVALUE, Activity.RESULT_OK, clientResult("other.fido.client/.UAFClient", 0));
		// The condition never becomes true, so this simply idles the device for 1000 ms so both
		// hand-fed results can be broadcast.
		TestDevice.idleUntil(() -> false, 1000);
		assertEquals("2,1,null 2,7100,null", codes(app.device.results));
		app.device.results.clear();

		// With the key gone, Auth ends with code 5, the same result ErrorPathsTest gets before
		// anything is registered.
		assertEquals("1,1200,Auth 2,5,Auth", codes(app.run("Auth", Constants.RESULT_TRUE)));
	}

	/**
	 * Builds a client result intent; componentName decides whether VPClient treats it as coming
	 * from the selected client.
	 */
	private static Intent clientResult(String componentName, int errorCode) {
		Intent intent = new Intent();
		intent.putExtra("componentName", componentName);
		intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
		intent.putExtra("errorCode", (short) errorCode);
		return intent;
	}
}
