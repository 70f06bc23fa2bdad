package com.vp.fido.communication;

import static com.vp.fido.communication.VPCommunicationMakeParam.*;

import com.vp.fido.TestDevice;
import com.vp.fido.VPCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The host app's part in the ARS/SMS tests: starts VPCManager and records what its callback gets. */
public class HostApp implements VPCManager.VPCManagerCallback {

	/**
	 * Count of getRequestData calls. codes and replies grow together, so an index in codes is also
	 * the index of its reply.
	 */
	int requests;
	final List<Integer> codes = new ArrayList<Integer>();
	final List<HashMap<String, String>> replies = new ArrayList<HashMap<String, String>>();

	/** What the app puts for an ARS request (sent first as the SP-id lookup). */
	public static HashMap<String, String> arsParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(authTpcd, "ARS");
		params.put(svcCd, "SVC001");
		params.put(tid, "T0000000000000000001");
		params.put(userIdKey, "user01");
		params.put(userName, "홍길동");
		params.put(payAmt, "10000");
		params.put(cardCode, "1234567812345678");
		params.put(issuerCode, "01");
		return params;
	}

	VPCManager start(TestDevice device) {
		VPCManager manager = VPCManager.getInstance(device.activity);
		manager.getProperties("test");
		manager.setVPCManagerCallback(this);
		return manager;
	}

	/** Idles the main looper until the reply for code arrives (at most 30 s); returns it or null. */
	HashMap<String, String> await(final int code) throws Exception {
		TestDevice.idleUntil(() -> codes.contains(code), 30000);
		// indexOf finds the first reply with that code; later replies with the same code are not
		// looked at.
		int i = codes.indexOf(code);
		return i < 0 ? null : replies.get(i);
	}

	/**
	 * Left empty: these tests make no use of ASM init.
	 */
	public void onFinishedReqInitASM() {
	}

	public void getRequestData() {
		requests++;
	}

	public void getResponseData(int reqCode, HashMap<String, String> resParams) {
		codes.add(reqCode);
		replies.add(resParams);
	}
}
