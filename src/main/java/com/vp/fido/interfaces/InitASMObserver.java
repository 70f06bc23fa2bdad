package com.vp.fido.interfaces;

/**
 * ASM 초기화(최초 실행 초기화) 완료를 전달받는 옵저버.
 * InitASMResultPublisher.setNewInitASMyResult() 에서 호출된다.
 */
public interface InitASMObserver {
	/**
	 * Called once for each setNewInitASMyResult while this observer is registered.
	 */
	void onFinishedReqInitASM();
}
