/*
 * Wraps android.util.Log behind one static switch, so messages at every level are dropped unless
 * setLogable(true) has been called.
 */
package com.vp.fido.util;

import android.util.Log;

public class Logger {

	/**
	 * Shared by all callers and false by default, so nothing is logged until it is set.
	 */
	private static boolean printable = false;
	
	public static void v(String tag, String message) {
		if(printable) {
			Log.v(tag, message);
		}
	}
	
	public static void d(String tag, String message) {
		if(printable) {
			Log.d(tag, message);
		}
	}
	
	public static void i(String tag, String message) {
		if(printable) {
			Log.i(tag, message);
		}
	}
	
	public static void w(String tag, String message) {
		if(printable) {
			Log.w(tag, message);
		}
	}
	
	public static void e(String tag, String message) {
		if(printable) {
			Log.e(tag, message);
		}
	}

	public static void setLogable(boolean option) {
		printable = option;
	}
}
