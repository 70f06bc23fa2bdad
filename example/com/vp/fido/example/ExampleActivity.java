package com.vp.fido.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.vp.fido.Constants;
import com.vp.fido.VPCManager;
import com.vp.fido.util.ErrorMsg;
import com.vp.fido.util.UtilitiesForAndroid;
import com.vp.fido.verify.VerifyResult;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What a host app does: starts the SDK, listens for its results and prints them. */
public class ExampleActivity extends Activity {

	/** Everything the app was told, in order. */
	public final List<String> log = new CopyOnWriteArrayList<String>();
	/**
	 * Written on the callback thread and polled from the test thread, hence volatile.
	 */
	public volatile boolean initFinished;
	/** Broadcasts that end an operation: all but (1, 1200), the server's first answer. */
	public volatile int operationsEnded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered before the manager below is set up, so broadcasts sent once
		// it exists are not missed.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				VerifyResult r = UtilitiesForAndroid.getVerifyResultVO(intent);
				print("broadcast: type " + r.getReqType() + ", code " + r.getResult() + ", operation " + r.getOpCode()
						+ ", postData " + r.getPostData() + " (" + ErrorMsg.getInstance().getErrorMsg(r.getOpCode(), r.getResult()) + ")");
				// A successful HTTP_PREPARE means the server's challenge arrived; answering with
				// RESULT_TRUE lets the operation continue instead of ending it.
				if (r.getReqType() == Constants.BC_CODE_REQ_HTTP_PREPARE && r.getResult() == Constants.BC_CODE_RESULT_SUCCESS) {
					// the device's local user verification (a sensor or voice check) goes here; it passes
					VPCManager.getInstance(null).onVerifyResult(Constants.RESULT_TRUE);
				} else {
					// Every other broadcast, success or failure, ends an operation; the runs wait
					// on this counter rising.
					operationsEnded++;
				}
			}
		}, new IntentFilter(Constants.BC_ACTION_FIDO_UI));

		VPCManager manager = VPCManager.getInstance(this);
		manager.getProperties("test");
		manager.setVPCManagerCallback(new VPCManager.VPCManagerCallback() {
			@Override
			public void onFinishedReqInitASM() {
				initFinished = true;
				print("initialised; usable authenticators: " + VPCManager.getInstance(null).getUsableAuthList());
			}

			@Override
			public void getRequestData() {
				print("request sent");
			}

			@Override
			public void getResponseData(int reqCode, HashMap<String, String> resParams) {
				print("response " + reqCode + ": " + resParams);
			}
		});
	}

	/**
	 * Appends to a CopyOnWriteArrayList so the test thread can read the log while callbacks add to
	 * it.
	 */
	void print(String line) {
		log.add(line);
		System.out.println("[app] " + line);
	}
}
