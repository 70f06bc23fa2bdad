package com.vp.fido.communication;

import com.vp.fido.TestDevice;
import com.vp.fido.VPCManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The host app's part in the ARS/SMS tests: starts VPCManager and records what its callback gets. */
class HostApp implements VPCManager.VPCManagerCallback {

	int requests;
	final List<Integer> codes = new ArrayList<Integer>();
	final List<HashMap<String, String>> replies = new ArrayList<HashMap<String, String>>();

	VPCManager start(TestDevice device) {
		VPCManager manager = VPCManager.getInstance(device.activity);
		manager.getProperties("test");
		manager.setVPCManagerCallback(this);
		return manager;
	}

	/** Idles the main looper until the reply for code arrives (at most 30 s); returns it or null. */
	HashMap<String, String> await(final int code) throws Exception {
		TestDevice.idleUntil(() -> codes.contains(code), 30000);
		int i = codes.indexOf(code);
		return i < 0 ? null : replies.get(i);
	}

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
