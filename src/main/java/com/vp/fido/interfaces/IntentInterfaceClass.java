package com.vp.fido.interfaces;

import android.content.Intent;

/**
 * In-process stand-in for an Activity started for a result: the requester hands itself, a request
 * code and an Intent to the class it starts, which answers with resResultIntent on the requester.
 */
public abstract class IntentInterfaceClass {

	/**
	 * Stays null unless the four-argument constructor is used.
	 */
	protected IntentInterfaceClass reqClass = null;
	protected int requestCode = 0;
	protected Intent reqIntent = null;

	public IntentInterfaceClass() {
	}

	public IntentInterfaceClass(Intent reqIntent) {
		this.reqIntent = reqIntent;
	}

	public IntentInterfaceClass(int requestCode, Intent reqIntent) {
		this.requestCode = requestCode;
		this.reqIntent = reqIntent;
	}

	public IntentInterfaceClass(IntentInterfaceClass reqClass, int requestCode, Intent reqIntent) {
		this.reqClass = reqClass;
		this.requestCode = requestCode;
		this.reqIntent = reqIntent;
	}

	public IntentInterfaceClass getRequestClass() {
		return reqClass;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public Intent getRequestIntent() {
		return reqIntent;
	}

	/**
	 * requestCode is expected to be the one this object was created with, so the requester can
	 * tell its requests apart.
	 */
	public abstract void resResultIntent(int requestCode, int resultCode, Intent intent);
}
