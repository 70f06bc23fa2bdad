/*
 * Reads and writes three app settings, a first-run flag, an init-finished flag and a user ID, in
 * the private "vpclient" SharedPreferences file. Each call fetches the preferences from the stored
 * Context, so the object caches no values and a set is visible to the next get. Setters write with
 * commit(), which stores synchronously and whose result is ignored; getters fall back to a fixed
 * value when the key is absent or holds another type.
 */
package com.vp.fido.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import etri.fido.rpclient.exception.RPLog;

public class PreferenceUtil {
	private Context mContext;
	
	private String SHARED_PREFERENCE_NAME = "vpclient";
	
	public PreferenceUtil(Context context) {
		mContext = context;
	}
	
	public void setFirstExe(boolean value) {
		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putBoolean("isFirstExe", value);
		editor.commit();
	}
	
	public boolean isFirstExe() {
		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);
		
		boolean tmp = true;
		try {
			tmp = sp.getBoolean("isFirstExe", true);//없을경우 true를 리턴한다.
		} catch(ClassCastException e) {
			RPLog.i(PreferenceUtil.class, "getSharedPreference exception : "+e.toString());
			tmp = true;
		}
		return tmp;
	}
	
	public void setFirstExeInitFinished(boolean value) {
		RPLog.i(PreferenceUtil.class, "setFirstExeInitFinished() value : "+value);
		
		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putBoolean("isFirstExeInitFinished", value);
		editor.commit();
	}
	
	public boolean isFirstExeInitFinished() {
		boolean tmp = false;
		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);

		try {
			RPLog.i(PreferenceUtil.class, "getSharedPreference isFirstExeInitFinished : "+sp.getBoolean("isFirstExeInitFinished", false));//없을경우 false를 리턴한다.
			tmp = sp.getBoolean("isFirstExeInitFinished", false);
		} catch(ClassCastException e) {
			RPLog.i(PreferenceUtil.class, "getSharedPreference exception : "+e.toString());
			tmp = true;
		}
		return tmp;
	}
	
	public void setUserID(String value) {
		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("userID", value);
		editor.commit();
	}
	
	public String getUserID() {
		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCE_NAME, Activity.MODE_PRIVATE);
		
		String tmp = null;
		try {
			// Null means either no user ID was saved or the key holds a non-string value.
			tmp = sp.getString("userID", null);
		} catch(ClassCastException e) {
			RPLog.i(PreferenceUtil.class, "getSharedPreference exception : "+e.toString());
			tmp = null;
		}
		return tmp;
	}
	
}
