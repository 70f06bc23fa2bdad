package com.vp.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.vp.fido.interfaces.IntentInterfaceClass;
import com.vp.fido.publisher.VerifyResultPublisher;

import etri.fido.auth.asm.api.ASMProcessor;
import etri.fido.auth.common.asm.command.ASMResponse;
import etri.fido.client.asm.process.ASMRequester;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASMRequestsTest {

	/** A requester as the FIDO client is one: it gets the ASM's reply under its request code. */
	static class Requester extends IntentInterfaceClass {
		/**
		 * Written by reply callbacks while the test polls it.
		 */
		final Map<Integer, String> replies = new ConcurrentHashMap<Integer, String>();

		Requester() {
			super(new Intent());
		}

		@Override
		public void resResultIntent(int requestCode, int resultCode, Intent intent) {
			// A later reply under the same code overwrites the earlier one.
			replies.put(requestCode, intent.getStringExtra("message"));
		}
	}

	@Test
	public void eachRequestTypeIsAnswered() throws Exception {
		TestDevice device = new TestDevice("01012345678");
		final FirstRunInitTest.InitCallback callback = FirstRunInitTest.startApp(device);
		// Waits for first-run init, which installs the authenticator that GetInfo reports below.
		assertTrue(TestDevice.idleUntil(() -> callback.finished > 0, 30000));

		final Requester requester = new Requester();
		new ASMProcessor(requester, 1, asmIntent("{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":0}}"));
		new ASMProcessor(requester, 2, asmIntent("{\"requestType\":\"GetRegistrations\",\"asmVersion\":{\"major\":1,\"minor\":0},\"authenticatorIndex\":1}"));
		// Sent through ASMRequester, not ASMProcessor, so its reply arrives under 0x1010 rather
		// than a code chosen here.
		ASMRequester.sendOpenSettingsToASM(requester, (short) 1, "2216#3101");
		// Expects three replies: codes 1, 2 and 0x1010.
		assertTrue(TestDevice.idleUntil(() -> requester.replies.size() == 3, 20000));

		assertTrue(requester.replies.get(1).contains("\"aaid\":\"2216#3101\""));
		assertEquals(0, ASMResponse.fromJSON(requester.replies.get(1)).getStatusCode());
		// Nothing is registered yet, so GetRegistrations lists no appRegs.
		assertTrue(requester.replies.get(2).contains("\"appRegs\":[]"));
		// the authenticator answers 6 (not supported): an ASM error, as is a request of another version
		assertEquals(1, ASMResponse.fromJSON(requester.replies.get(0x1010)).getStatusCode());
		assertEquals(1, ask(requester, 3, "{\"requestType\":\"OpenSettings\",\"asmVersion\":{\"major\":2,\"minor\":0},\"authenticatorIndex\":1}"));

		// Register, then Authenticate, the user's verification passed
		VerifyResultPublisher.getInstance().setVerifyResult(Constants.RESULT_TRUE);
		// Authenticate below needs the registration made here for the same appID.
		String register = "{\"requestType\":\"Register\",\"asmVersion\":{\"major\":1,\"minor\":0},\"authenticatorIndex\":1,"
				+ "\"args\":{\"appID\":\"https://rp.example\",\"username\":\"user\",\"finalChallenge\":\"ZmM\",\"attestationType\":15879}}";
		assertEquals(0, ask(requester, 4, register));
		// an empty keyIDs list uses every key handle of the appID; an empty transaction list shows nothing
		assertEquals(0, ask(requester, 5, authenticate(",\"keyIDs\":[]")));
		assertEquals(0, ask(requester, 6, authenticate(",\"transaction\":[]")));
		// a verification result other than 1, 0 or -1 is no verification
		VerifyResultPublisher.getInstance().setVerifyResult(2);
		// Set after the successful runs, so it affects only requests 7 and 8. Both operations are
		// expected to give 2.
		assertEquals(2, ask(requester, 7, authenticate("")));
		assertEquals(2, ask(requester, 8, register));
	}

	/**
	 * args is spliced in raw after finalChallenge, so it must be empty or start with a comma.
	 */
	private static String authenticate(String args) {
		return "{\"requestType\":\"Authenticate\",\"asmVersion\":{\"major\":1,\"minor\":0},\"authenticatorIndex\":1,"
				+ "\"args\":{\"appID\":\"https://rp.example\",\"finalChallenge\":\"ZmM\"" + args + "}}";
	}

	/** Sends an ASM request and returns the status of its reply. */
	private static int ask(final Requester requester, final int code, String request) throws Exception {
		// Each call needs a fresh code. A reused code would already be in replies and return the
		// old reply at once.
		new ASMProcessor(requester, code, asmIntent(request));
		// The request text is the failure message, so a timeout shows which request was
		// unanswered.
		assertTrue(request, TestDevice.idleUntil(() -> requester.replies.containsKey(code), 20000));
		return ASMResponse.fromJSON(requester.replies.get(code)).getStatusCode();
	}

	private static Intent asmIntent(String message) {
		return new Intent().putExtra("message", message);
	}
}
