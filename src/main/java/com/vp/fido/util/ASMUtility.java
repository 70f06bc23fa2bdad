package com.vp.fido.util;

import com.vp.fido.VPClient;

import etri.fido.uaf.application.Authenticator;

import java.util.ArrayList;

/**
 * 사용자가 선택한 AAID 와 사용 가능한 AAID 목록(FIDO 클라이언트 DISCOVER 결과)을 제공한다.
 */
public class ASMUtility {

	private static ASMUtility mInstance = null;

	private String mUserSelectedAAID = null;

	public static synchronized ASMUtility getInstance() {
		if(mInstance == null) {
			mInstance = new ASMUtility();
		}
		return mInstance;
	}

	private ASMUtility() {
	}

	/**
	 * DISCOVER 결과(VPClient.getUsableAuthList())의 AAID 목록. 탐색 전에는 빈 목록이다.
	 */
	public ArrayList<String> getUsableAuthListStrData() {
		// A new list on every call, so callers may change it; it is empty while VPClient has no
		// list.
		ArrayList<String> aaids = new ArrayList<String>();
		ArrayList<Authenticator> authList = VPClient.getUsableAuthList();
		if(authList != null) {
			for(Authenticator auth : authList) {
				aaids.add(auth.getAaid());
			}
		}
		return aaids;
	}

	public void setUserSelectedAAID(String aaid) {
		mUserSelectedAAID = aaid;
	}

	/**
	 * Null until setUserSelectedAAID is called.
	 */
	public String getUserSelectedAAID() {
		return mUserSelectedAAID;
	}
}
