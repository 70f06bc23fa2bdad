package com.vp.fido.interfaces;

import android.content.Intent;

/**
 * 로컬 사용자 검증 결과를 전달받는 FIDO 측 옵저버.
 * 결과 코드는 int extra Constants.BC_KEY_RESULT_CODE 에 담겨 온다.
 */
public interface VerifyObserver {
	/**
	 * Every registered observer receives the same Intent object, one after another.
	 */
	void onVerifyResult(Intent intent);
}
