package com.vp.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.vp.fido.interfaces.IntentInterfaceClass;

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
		final Map<Integer, String> replies = new ConcurrentHashMap<Integer, String>();

		Requester() {
			super(new Intent());
		}

		@Override
		public void resResultIntent(int requestCode, int resultCode, Intent intent) {
			replies.put(requestCode, intent.getStringExtra("message"));
		}
	}

	@Test
	public void getInfoGetRegistrationsAndOpenSettingsAreAnswered() throws Exception {
		TestDevice device = new TestDevice("01012345678");
		final FirstRunInitTest.InitCallback callback = FirstRunInitTest.startApp(device);
		assertTrue(TestDevice.idleUntil(() -> callback.finished > 0, 30000));

		final Requester requester = new Requester();
		new ASMProcessor(requester, 1, asmIntent("{\"requestType\":\"GetInfo\",\"asmVersion\":{\"major\":1,\"minor\":0}}"));
		new ASMProcessor(requester, 2, asmIntent("{\"requestType\":\"GetRegistrations\",\"asmVersion\":{\"major\":1,\"minor\":0},\"authenticatorIndex\":1}"));
		ASMRequester.sendOpenSettingsToASM(requester, (short) 1, "2216#3101");
		assertTrue(TestDevice.idleUntil(() -> requester.replies.size() == 3, 20000));

		assertTrue(requester.replies.get(1).contains("\"aaid\":\"2216#3101\""));
		assertEquals(0, ASMResponse.fromJSON(requester.replies.get(1)).getStatusCode());
		assertTrue(requester.replies.get(2).contains("\"appRegs\":[]"));
		assertEquals(0, ASMResponse.fromJSON(requester.replies.get(0x1010)).getStatusCode());
	}

	private static Intent asmIntent(String message) {
		return new Intent().putExtra("message", message);
	}
}
