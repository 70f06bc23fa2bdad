package com.vp.fido.publisher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vp.fido.Constants;
import com.vp.fido.VPCManager;
import com.vp.fido.interfaces.VerifyObserver;

import etri.fido.auth.auth.api.UVConst;
import etri.fido.rpclient.exception.RPLog;

import java.util.ArrayList;

/**
 * 로컬 사용자 검증 결과를 보관하고 FIDO 측 옵저버(ASMProcessor)에게 전달하며,
 * 처리 결과를 앱 UI 로 브로드캐스트(Constants.BC_ACTION_FIDO_UI)한다.
 * 옵저버 추가/삭제는 ASM HandlerThread 에서, 전달은 메인 스레드에서 일어난다.
 */
public class VerifyResultPublisher {

	/* 404 : 아직 검증 결과 없음 */
	private static final int VERIFY_RESULT_NONE = 404;

	private static VerifyResultPublisher mInstance = null;

	private final ArrayList<VerifyObserver> mFIDOObservers = new ArrayList<VerifyObserver>();

	/**
	 * Volatile because it is written on the main thread and read on the ASM HandlerThread.
	 */
	private volatile int mVerifyResult = VERIFY_RESULT_NONE;

	public static synchronized VerifyResultPublisher getInstance() {
		if(mInstance == null) {
			mInstance = new VerifyResultPublisher();
		}
		return mInstance;
	}

	private VerifyResultPublisher() {
	}

	public synchronized void addFIDO(VerifyObserver observer) {
		mFIDOObservers.add(observer);
	}

	public synchronized void deleteFIDO(VerifyObserver observer) {
		mFIDOObservers.remove(observer);
	}

	public void setVerifyResult(int result) {
		mVerifyResult = result;
	}

	public int getVerifyResult() {
		return mVerifyResult;
	}

	/**
	 * 로컬 사용자 검증 결과(RESULT_CANCEL -1 | RESULT_FALSE 0 | RESULT_TRUE 1)를 보관하고
	 * FIDO 옵저버에게 전달한다. 결과는 Stage3 진입 전이나 후 어느 쪽에도 올 수 있어 둘 다 필요하다.
	 */
	public void onVerifyResult(int result) {
		RPLog.i(VerifyResultPublisher.class, "onVerifyResult() result : " + result);
		// Stored before notifying, so a handler that reads getVerifyResult during or after the
		// notification sees this value.
		mVerifyResult = result;

		Intent intent = new Intent(Constants.BC_ACTION_FIDO_PROCESS);
		intent.putExtra(Constants.BC_KEY_RESULT_CODE, result);
		notifyFIDOObservers(intent);
	}

	/**
	 * FIDO 측 검증 결과 Intent 를 옵저버에게 전달한다. 취소 시 호출측은 결과 코드 대신
	 * Bundle "bundle_uvresult"(usercancel, internalerror)만 담아 보내므로, 핸들러가 읽는
	 * BC_KEY_RESULT_CODE 로 RESULT_CANCEL 을 채워 전달한다.
	 */
	public void setNewFIDOVerifyResult(Intent intent) {
		Bundle uvResult = intent.getBundleExtra(UVConst.Bundle_UVResult);
		// A result code already in the Intent wins; only a cancel without one gets RESULT_CANCEL.
		// The caller's Intent is changed in place.
		if(!intent.hasExtra(Constants.BC_KEY_RESULT_CODE) && uvResult != null && uvResult.getBoolean(UVConst.Key_UserCancel)) {
			intent.putExtra(Constants.BC_KEY_RESULT_CODE, Constants.RESULT_CANCEL);
		}
		notifyFIDOObservers(intent);
	}

	private void notifyFIDOObservers(Intent intent) {
		ArrayList<VerifyObserver> observers;
		synchronized (this) {
			// Observers are called outside the lock so they can add or delete themselves on the
			// ASM thread.
			observers = new ArrayList<VerifyObserver>(mFIDOObservers);
		}
		RPLog.i(VerifyResultPublisher.class, "notifyFIDOObservers() observers : " + observers.size());
		for(VerifyObserver observer : observers) {
			observer.onVerifyResult(intent);
		}
	}

	/**
	 * Same as the three-argument sendBroadCastMsgUIUpdate.
	 */
	public void setNewUIVerifyResult(int reqType, int code, String opCode) {
		sendBroadCastMsgUIUpdate(reqType, code, opCode);
	}

	public void sendBroadCastMsgUIUpdate(int reqType, int code) {
		// Without an operation extra, the receiver finds no operation string.
		broadcastUI(newUIIntent(reqType, code));
	}

	public void sendBroadCastMsgUIUpdate(int reqType, int code, String opCode) {
		Intent intent = newUIIntent(reqType, code);
		intent.putExtra(Constants.BC_KEY_FIDO_OPERATION, opCode);
		broadcastUI(intent);
	}

	public void sendBroadCastMsgUIUpdate(int reqType, int code, String opCode, String postData) {
		Intent intent = newUIIntent(reqType, code);
		intent.putExtra(Constants.BC_KEY_FIDO_OPERATION, opCode);
		intent.putExtra(Constants.BC_KEY_FIDO_POSTDATA, postData);
		broadcastUI(intent);
	}

	private Intent newUIIntent(int reqType, int code) {
		Intent intent = new Intent(Constants.BC_ACTION_FIDO_UI);
		intent.putExtra(Constants.BC_KEY_REQUEST_TYPE, reqType);
		intent.putExtra(Constants.BC_KEY_FIDO_RESULT, code);
		return intent;
	}

	// 앱 내부로만 전달되도록 패키지를 지정한다.
	private void broadcastUI(Intent intent) {
		// Requires VPCManager to hold an Activity; the broadcast is sent from it and limited to
		// its package.
		Activity activity = VPCManager.getActivity();
		// Missing int extras show as -1 in the log only.
		RPLog.i(VerifyResultPublisher.class, "broadcastUI() request_type : " + intent.getIntExtra(Constants.BC_KEY_REQUEST_TYPE, -1)
				+ ", result : " + intent.getIntExtra(Constants.BC_KEY_FIDO_RESULT, -1)
				+ ", operation : " + intent.getStringExtra(Constants.BC_KEY_FIDO_OPERATION));
		intent.setPackage(activity.getPackageName());
		activity.sendBroadcast(intent);
	}
}
