/*
 * A lazily created singleton keeps a list of InitASMObserver. add and delete change the list under
 * the instance lock. setNewInitASMyResult then calls onFinishedReqInitASM on each observer, on the
 * caller's thread.
 */
package com.vp.fido.publisher;

import com.vp.fido.interfaces.InitASMObserver;

import etri.fido.rpclient.exception.RPLog;

import java.util.ArrayList;

/**
 * 최초 실행 초기화(ASM 초기화) 완료를 등록된 옵저버(VPCManager)에게 알린다.
 */
public class InitASMResultPublisher {

	private static InitASMResultPublisher mInstance = null;

	private final ArrayList<InitASMObserver> mObservers = new ArrayList<InitASMObserver>();

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized InitASMResultPublisher getInstance() {
		if(mInstance == null) {
			mInstance = new InitASMResultPublisher();
		}
		return mInstance;
	}

	private InitASMResultPublisher() {
	}

	/**
	 * There is no duplicate check: an observer added twice is called twice, and delete removes
	 * only one occurrence.
	 */
	public synchronized void add(InitASMObserver observer) {
		mObservers.add(observer);
	}

	public synchronized void delete(InitASMObserver observer) {
		mObservers.remove(observer);
	}

	/**
	 * 초기화 완료를 각 옵저버에게 전달한다. 옵저버가 콜백 안에서 delete 할 수 있으므로 복사본을 순회한다.
	 */
	public void setNewInitASMyResult() {
		ArrayList<InitASMObserver> observers;
		synchronized (this) {
			// Callbacks run outside the lock, so other threads' add or delete calls are not held
			// up; those changes apply from the next notification.
			observers = new ArrayList<InitASMObserver>(mObservers);
		}
		RPLog.i(InitASMResultPublisher.class, "setNewInitASMyResult() observers : " + observers.size());
		for(InitASMObserver observer : observers) {
			observer.onFinishedReqInitASM();
		}
	}
}
