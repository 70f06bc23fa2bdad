/*
 * Hands CHECK_POLICY intents directly to a UAFClient and reads the errorCode of its
 * CHECK_POLICY_RESULT reply: 0 when the policy accepts the installed authenticator's AAID, 5 when
 * it accepts only another AAID, and 6 when the protocol message contains no request object.
 */
package com.vp.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.vp.fido.interfaces.IntentInterfaceClass;

import etri.fido.client.process.UAFClient;
import etri.fido.uaf.application.UAFMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CHECK_POLICY, which nothing in VPClient starts: a requester hands it to a UAFClient as VPClient hands the others. */
@RunWith(RobolectricTestRunner.class)
public class CheckPolicyTest {

	@Test
	public void policyMetAnswersZeroUnmetFiveMalformedSix() throws Exception {
		FidoApp app = new FidoApp();
		// Both policy cases use the app's own facet ID as appID, so the accepted AAID is the only
		// thing that differs between them.
		assertEquals(0, checkPolicy(app.facetID, "2216#3101"));
		assertEquals(5, checkPolicy(app.facetID, "FFFF#FC01"));
		// a message that holds no UAF request is a protocol error
		assertEquals(6, checkPolicy("[\"Reg\"]"));
	}

	private static short checkPolicy(String appID, String acceptedAAID) throws Exception {
		// Builds a one-entry Reg request whose policy has a single accepted row holding one
		// criteria object with one AAID.
		return checkPolicy("[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"appID\":\"" + appID
				+ "\"},\"challenge\":\"Y2hhbGxlbmdl\",\"username\":\"user\",\"policy\":{\"accepted\":[[{\"aaid\":[\""
				+ acceptedAAID + "\"]}]]}}]");
	}

	private static short checkPolicy(String protocolMessage) throws Exception {
		UAFMessage message = new UAFMessage();
		message.setUafProtocolMessage(protocolMessage);
		final List<Intent> answers = new CopyOnWriteArrayList<Intent>();
		new UAFClient(new IntentInterfaceClass() {
			@Override
			public void resResultIntent(int requestCode, int resultCode, Intent intent) {
				answers.add(intent);
			}
		}, VPClient.REQRESVALUE, new Intent().putExtra("UAFIntentType", "CHECK_POLICY")
				.putExtra("message", message.toJSON()).putExtra("origin", "origin"));
		// The reply comes back asynchronously through resResultIntent, so the test polls for up to
		// 30000 ms; only the first answer is examined.
		assertTrue(TestDevice.idleUntil(() -> !answers.isEmpty(), 30000));
		assertEquals("CHECK_POLICY_RESULT", answers.get(0).getStringExtra("UAFIntentType"));
		// Returns -1 when the reply carries no errorCode extra, which matches none of the expected
		// codes.
		return answers.get(0).getShortExtra("errorCode", (short) -1);
	}
}
