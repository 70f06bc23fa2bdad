package com.vp.fido.verify;

/**
 * 앱의 BroadcastReceiver 가 받은 UI 브로드캐스트(Constants.BC_ACTION_FIDO_UI) 내용.
 * UtilitiesForAndroid.getVerifyResultVO(Intent) 가 만든다.
 */
public class VerifyResult {

	/**
	 * Set only in the constructor; no setters follow, so the fields never change afterwards.
	 */
	private int mReqType;
	private String mOpCode;
	private int mResult;
	private String mPostData;

	/**
	 * @param reqType  : SETTING(0)|HTTP_PREPARE(1)|ASM(2)|HTTP_RESULT(3)
	 * @param opCode   : Reg|Auth|Dereg (없으면 null)
	 * @param result   : 결과 코드 (ErrorMsg.getErrorMsg(opCode, result) 로 메시지를 얻는다)
	 * @param postData : 인증 성공 시 RP 가 전달한 데이터 (없으면 null)
	 */
	public VerifyResult(int reqType, String opCode, int result, String postData) {
		mReqType = reqType;
		mOpCode = opCode;
		mResult = result;
		mPostData = postData;
	}

	public int getReqType() {
		return mReqType;
	}

	public String getOpCode() {
		return mOpCode;
	}

	public int getResult() {
		return mResult;
	}

	public String getPostData() {
		return mPostData;
	}
}
