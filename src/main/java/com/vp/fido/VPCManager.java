package com.vp.fido;

import android.app.Activity;
import android.content.Intent;

import com.vp.fido.communication.VPCommunication;
import com.vp.fido.interfaces.InitASMObserver;
import com.vp.fido.publisher.InitASMResultPublisher;
import com.vp.fido.publisher.VerifyResultPublisher;
import com.vp.fido.util.ASMUtility;
import com.vp.fido.util.Logger;
import com.vp.fido.util.PreferenceUtil;

import etri.fido.auth.asm.api.ASMProcessor;
import etri.fido.auth.common.auth.utility.FidoBulkTest;
import etri.fido.auth.common.uaf.utility.FIDODebug;
import etri.fido.client.com.FIDOLog;
import etri.fido.rpclient.PropertiesManager;
import etri.fido.rpclient.exception.RPLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide entry point: holds the selected operation and options, starts a VPClient per
 * operation, and relays server and ASM-init callbacks to one registered VPCManagerCallback.
 */
public class VPCManager implements VPCommunication.VPServerCommunicationCallback, InitASMObserver {
	
	/* isSupportNoPN = true이면 핸드폰 번호 정보 없이 서비스 가능(임시키 발급) */
	public static boolean isSupportNoPN = false;
	
	public static boolean isTestARSSMS = false;
	public static boolean isTestTrance = false;
	/* prd 빌드 시 isFIDOForNonBIO true이면안됨 */
	public static boolean isFIDOForNonBIO = false;
	public static boolean isShowToast = false;
	
	/**
	 * Case labels in onVerifyResult need these as compile-time constants; they must match the
	 * Constants values.
	 */
	public final int SUCCESS 			= 0x4B0;
	public final int RESULT_CANCEL 			= -1;
	public final int RESULT_FALSE 			= 0;
	public final int RESULT_TRUE 			= 1;
	
	/**
	 * Static, so getOperation can read it without an instance; clear resets it to null.
	 */
	private static String mOperation = null;
	private VPClient mVPClient = null;
	private static VPCManager mVPCManager = null;
	private VPCManagerCallback mVPCManagerCallback = null;
	private int mExeOption;
	
	/**
	 * Static and overwritten by every constructor call, including direct ones that bypass
	 * getInstance.
	 */
	private static Activity mActivity;
	
	private static final long serialVersionUID = -3752354997340644562L;
	
	/**
	 * Later calls return the existing instance, which then works with their Activity (null keeps
	 * the current one) and is registered again for the init result if clear had removed it.
	 */
	public static synchronized VPCManager getInstance(Activity activity) {
		if(mVPCManager == null) {
			RPLog.i(VPCManager.class, "getInstance mVPCManager == null");
			mVPCManager = new VPCManager(activity);
		} else {
			if(activity != null)
				mActivity = activity;
			InitASMResultPublisher.getInstance().delete(mVPCManager);
			InitASMResultPublisher.getInstance().add(mVPCManager);
		}
		return mVPCManager;
	}
	
	public VPCManager(Activity activity) {
		mActivity = activity;
		init();
	}
	
	/**
	 * server properties를 읽어 초기값을 설정한다.
	 * @param isTest : "test"이면 테스트 설정을 읽는다.
	 */
	public void getProperties(String isTest){
		//isTest값을 받아서 test인지 아닌지를 파악한다.
		if("test".equals(isTest.toLowerCase())){
			// isTest must be non-null or toLowerCase throws; the match ignores case, so "TEST"
			// also selects test settings.
			PropertiesManager.load(true);
		}else{
			PropertiesManager.load(false);
		}
		
		// These flags are only ever set to true here, never reset, so a later call with different
		// properties leaves earlier true values in place.
		if(PropertiesManager.isSupportNoPhoneNumber()){
			VPCManager.isSupportNoPN = true;
		}
		
		if(PropertiesManager.isTestARSSMSServer()){
			VPCManager.isTestARSSMS = true;
		}
		
		if(PropertiesManager.isTestTranceServer()){
			VPCManager.isTestTrance = true;
		}
		
		if(PropertiesManager.isFIDOForNonBIO()){
			VPCManager.isFIDOForNonBIO = true;
		}
		
		if(PropertiesManager.isShowToast()){
			VPCManager.isShowToast = true;
		}
		
		if(PropertiesManager.getLogalble()){
			FidoBulkTest.setLogable(true);
			FIDODebug.setLogable(true);
			FIDOLog.setLogable(true);
			RPLog.setLogable(true);
			Logger.setLogable(true);
		}
	}
	
	private void init() {
		// Registration is undone only in clear, and done again by getInstance; without it
		// onFinishedReqInitASM is never delivered.
		InitASMResultPublisher.getInstance().add(this);
		VPCommunication.getInstance(mActivity).setVPServerCommunicationCallback(this);

		/* 사용 가능한 AAID가 있으면 VPClient를 초기화 */
		if(VPCommunication.getInstance(mActivity).getUsableAAIDs(mActivity.getPackageName()).size() > 0) {
			RPLog.i(VPCManager.class,"initVPClient()");
			initVPClient();
		}
	}	
	
	private void initVPClient() {
		mVPClient = null;
		mVPClient = new VPClient();
	}

	/**
	 * activity의 버튼 클릭시 호출되어 FIDO 등록, 인증, 등록 해지를 수행한다.
	 * @param operation		: Operation(Reg|Auth|Dereg)
	 * @param position		: ASM AAIDS List 에서 사용자가 선택한 AAID의 위치
	 * @param option		: Login(0)|Auth(1)|etc(2)
	 */
	public void doOperation(String operation, int position, int option) {
		// The selected AAID and verify result are set before the VPClient is built, so the new
		// client sees the current selection.
		mOperation = operation;
		mExeOption = option;
		// Throws IndexOutOfBoundsException if position is outside the usable AAID list.
		setSelectedAAID(position);
		//verifyResult 값 설정
		VerifyResultPublisher.getInstance().setVerifyResult(404);
		
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// An operation other than Reg, Auth or Dereg leaves the intent without an operation code;
		// operation must be non-null.
		if(operation.equals("Reg")){

			intent.putExtra(Constants.INTENT_KEY_OPERATION_CODE, "Reg");
			
		}else if(operation.equals("Auth")){

			intent.putExtra(Constants.INTENT_KEY_OPERATION_CODE, "Auth");
			
		}else if(operation.equals("Dereg")){

			intent.putExtra(Constants.INTENT_KEY_OPERATION_CODE, "Dereg");
			
		}
		
		mVPClient = null;
		mVPClient = new VPClient(intent);
	}
	/**
	 * activity의 버튼 클릭시 호출되어 FIDO 등록, 인증, 등록 해지를 수행한다.
	 * @param operation		: Operation(Reg|Auth|Dereg)
	 * @param aaid			: ASM AAIDS List 에서 사용자가 선택한 AAID
	 * @param option		: Login(0)|Auth(1)|etc(2)
	 */
	public void doOperation(String operation, String aaid, int option) {
		mOperation = operation;
		mExeOption = option;
		// Stores aaid as given; it is not checked against the usable AAID list.
		setSelectedAAID(aaid);
		//verifyResult 값 설정
		VerifyResultPublisher.getInstance().setVerifyResult(404);
		
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if(operation.equals("Reg")){

			intent.putExtra(Constants.INTENT_KEY_OPERATION_CODE, "Reg");
			
		}else if(operation.equals("Auth")){

			intent.putExtra(Constants.INTENT_KEY_OPERATION_CODE, "Auth");
			
		}else if(operation.equals("Dereg")){

			intent.putExtra(Constants.INTENT_KEY_OPERATION_CODE, "Dereg");
			
		}
		
		mVPClient = null;
		mVPClient = new VPClient(intent);
	}
	
	
	/**
	 * 오퍼레이션을 설정한다.
	 * @param operation : Reg|Auth|Dereg
	 */
	public void setOperation(String operation){
		mOperation = operation;
	}
	
	
	/**
	 * ASM에서 제공하는 Authorization List(AAID)를 반환한다.
	 * @return AAID list
	 */
	public ArrayList<String> getUsableAuthList(){
		return ASMUtility.getInstance().getUsableAuthListStrData();
	}
	
	/**
	 * ASM에서 제공하는 Authorization List(AAID)에서 선택한 AAID를 설정한다.
	 * @param position : ListView에서 선택한 aaid의 위치
	 */
	public void setSelectedAAID(int position){
		String aaid = getUsableAuthList().get(position);
		ASMUtility.getInstance().setUserSelectedAAID(aaid);
	}
	/**
	 * ASM에서 제공하는 Authorization List(AAID)에서 선택한 AAID를 설정한다.
	 * @param aaid : ListView에서 선택한 aaid
	 */
	public void setSelectedAAID(String aaid){
		ASMUtility.getInstance().setUserSelectedAAID(aaid);
	}
	
	/**
	 * 선택한 AAID를 반환한다.
	 * @return aaid
	 */
	public String getSelectedAAID(){
		return ASMUtility.getInstance().getUserSelectedAAID();
	}
	
	/**
	 * 현재 수행되는 Operation 정보를 반환한다.
	 * @return operation
	 */
	public static String getOperation(){
		return mOperation;
	}
	
	/**
	 * Operation 전 실행 옵션
	 * @return Login(0)|Auth(1)|etc(2)
	 */
	public int getExeOption() {
		return mExeOption;
	}

	/**
	 * Operation 전 실행 옵션
	 * @param option : Login(0)|Auth(1)|etc(2)
	 */
	public void setExeOption(int option) {
		mExeOption = option;
	}
		
	/**
	 * Operation 결과 첵크
	 * @param result - RESULT_CANCEL(-1)|RESULT_FALSE(0)|RESULT_TRUE(1)
	 */
	public void onVerifyResult(int result){
		// RESULT_FALSE falls through into default and breaks, so it is still published once; any
		// other value is ignored.
		switch (result) {
		case RESULT_CANCEL:
			VerifyResultPublisher.getInstance().onVerifyResult(RESULT_CANCEL);
			break;
		case RESULT_TRUE:
			VerifyResultPublisher.getInstance().onVerifyResult(RESULT_TRUE);
			break;
		case RESULT_FALSE:
			VerifyResultPublisher.getInstance().onVerifyResult(RESULT_FALSE);
		default:
			break;
		}
	}
	
	
	/**
	 * 호출된 후 반드시 해당 변수들을 초기화시켜야 한다. ASMUtity 또한 초기화
	 */
	public void clear(){
		// Does not reset mExeOption or mVPClient, and keeps the singleton, so a later getInstance
		// still returns this object and registers it again.
		ASMUtility.getInstance().setUserSelectedAAID(null);
		mOperation = null;
		InitASMResultPublisher.getInstance().delete(this);
	}
	
	/**
	 * 앱 설치 후 사용 해야할 경우에 사용한다.
	 */
	public boolean isFirstExeInitFinished(){
		RPLog.i(VPCManager.class, "isFirstExeInitFinished()");
		PreferenceUtil prefUtil = new PreferenceUtil(mActivity);
		return prefUtil.isFirstExeInitFinished();
	}
	
	
	public boolean isFirstExe(){
		PreferenceUtil prefUtil = new PreferenceUtil(mActivity);
		return prefUtil.isFirstExe();
	}
	
	
	
	public void setVPCManagerCallback(VPCManagerCallback callback){
		RPLog.i(VPCManager.class, "setVPCManagerCallback()");
		mVPCManagerCallback = callback;
	}
	/**
	 * Serializable so it can be passed in Intent extras; implementations then must hold only
	 * serializable state.
	 */
	public interface VPCManagerCallback extends Serializable {
		void onFinishedReqInitASM();
		void getRequestData();
		void getResponseData(int reqCode, HashMap<String, String> resParams);
	}
	
	@Override
	public void getRequestData() {
		RPLog.i(VPCManager.class, "getRequestData()");
		// With no callback registered, server data is dropped silently.
		if(mVPCManagerCallback != null)
			mVPCManagerCallback.getRequestData();
	}
	
	@Override
	public void getResponseData(int reqCode, HashMap<String, String> resParams) {
		RPLog.i(VPCManager.class, "getResponseData()");
		if(mVPCManagerCallback != null)
			mVPCManagerCallback.getResponseData(reqCode, resParams);
	}
	
	@Override
	public void onFinishedReqInitASM() {
		RPLog.i(VPCManager.class, "onFinishedReqInitASM");
		if(mVPCManagerCallback != null) {
			RPLog.i(VPCManager.class, "onFinishedReqInitASM is not null");
			mVPCManagerCallback.onFinishedReqInitASM();
		} else {
			RPLog.i(VPCManager.class, "onFinishedReqInitASM is null");
		}
	}
	
	
	/**
	 * 서버에 요청 메시지를 전송한다.
	 * @param reqCode 요청 코드
	 * @param params 요청 파라미터
	 */
	public void reqMsg(int reqCode, HashMap<String, String> params) {
		// Uses the Activity of the latest getInstance.
		VPCommunication.getInstance(mActivity).reqMsg(mActivity, reqCode, params);
	}
	
	public static Activity getActivity() {
		return mActivity;
	}
	
	public VPClient getVPClient(){
		return mVPClient;
	}

	/**
	 * 로컬 사용자 확인 액티비티를 호출한다.
	 */
	public void startLocalVerificationActivity(){
		FIDOLog.i(ASMProcessor.class, "startLocalVerificationActivity");
		Intent intent = new Intent(Constants.VP_ACTION_USER_LOCAL_VERIFICATION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// SINGLE_TOP reuses the verification activity when it is already on top instead of
		// stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		getActivity().startActivity(intent);
	}
	 
	
}
