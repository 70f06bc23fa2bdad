/*
 * Turns a numeric result code, plus an operation name for some server results, into a Korean
 * message for the user. getErrorMsg sends each code to one of three private lookup chains by
 * numeric range: client library codes, app-local codes from Constants, and server or network
 * codes. Each chain returns the first matching message or an empty string, never null.
 */
package com.vp.fido.util;

import com.vp.fido.Constants;

import etri.fido.rpclient.exception.RPException;

public class ErrorMsg {

	private static ErrorMsg errorMsg = null;

	/**
	 * synchronized so two first callers can't both see null and build separate instances; the
	 * object holds no state of its own.
	 */
	public static synchronized ErrorMsg getInstance() {
		if(errorMsg == null) {
			errorMsg = new ErrorMsg();
		}
		
		return errorMsg;
	}
	
	private ErrorMsg() {}
	
	/**
	 * The order of these tests matters: codes up to 255, negatives included, go to the library
	 * chain; of the rest, integer division sends 7000 and up to the local chain (7003 / 1000 = 7),
	 * and 256 to 6999 go to the server chain (6999 / 1000 = 6). Only the server chain reads
	 * opCode, and only as the argument of a literal's equals, so a null opCode is accepted.
	 */
	public String getErrorMsg(String opCode, int errorCode) {
		String errMsg = "";
		if(errorCode <= 255) {
			errMsg = getErrorMsgETRI(errorCode);
		} else if((errorCode / 1000) >= 7) {
			errMsg = getErrorMsgLocal(errorCode);
		} else {
			errMsg = getErrorMsgHTTP(opCode, errorCode);
		}
		return errMsg;
	}
	
	/**
	 * Reached only for codes of 255 or less. The literals -1 to -14 are tested before the
	 * RPException constants; the first equal branch wins, and an unlisted code gives an empty
	 * string.
	 */
	private String getErrorMsgETRI(int errorCode) {
		
		String errMsg = "";
		
		if(errorCode == -1) {
    		errMsg = "실행할 수 없는 동작입니다.";
    	} else if(errorCode == -2) {
    		errMsg = "해당 버전이 존재하지 않습니다.";
    	} else if(errorCode == -3) {
    		errMsg = "필수 정보가 잘못되었습니다.";
    	} else if(errorCode == -4) {
    		errMsg = "암호화 방식이 일치하지 않습니다.";
    	} else if(errorCode == -5) {
    		errMsg = "필수 정보가 존재하지 않습니다.";
    	} else if(errorCode == -6) {
    		errMsg = "기능이 구현되지 않았습니다.";
    	} else if(errorCode == -7) {
    		errMsg = "인증 실패";
    	} else if(errorCode == -8) {
    		errMsg = "빈 값입니다.";
    	} else if(errorCode == -9) {
    		errMsg = "값이 존재하지 않습니다.";
    	} else if(errorCode == -10) {
    		errMsg = "필요한 값이 누락되었습니다.";
    	} else if(errorCode == -11) {
    		errMsg = "버퍼 사이즈 오버";
    	} else if(errorCode == -12) {
    		errMsg = "유효하지 않은 값입니다.";
    	} else if(errorCode == -13) {
    		errMsg = "유효하지 않은 JSON 데이터입니다.";
    	} else if(errorCode == -14) {
    		errMsg = "유효하지 않은 FACET ID입니다.";
    	} else if(errorCode == RPException.NO_ERROR) {
    		errMsg = "정상 처리";
    	} else if(errorCode == RPException.WAIT_USER_ACTION) {
    		errMsg = "사용자 입력 대기";
    	} else if(errorCode == RPException.INSECURE_TRANSPORT) {
    		errMsg = "암호화되지 않은 전송입니다.";
    	} else if(errorCode == RPException.USER_CANCELLED) {
    		errMsg = "사용자 취소";
    	} else if(errorCode == RPException.UNSUPPORTED_VERSION) {
    		errMsg = "지원하지 않는 버전입니다.";
    	} else if(errorCode == RPException.NO_SUITABLE_AUTHENTICATOR) {
    		errMsg = "적합한 인증장치가 존재하지 않습니다.";
    	} else if(errorCode == RPException.PROTOCOL_ERROR) {
    		errMsg = "프로토콜 에러";
    	} else if(errorCode == RPException.UNTRUSTED_FACET_ID) {
    		errMsg = "인증되지 않은 FACET ID입니다.";
    	} else if(errorCode == RPException.UNKNOWN) {
    		errMsg = "알 수 없는 오류입니다.";	
    	}
		
		return errMsg;
	}
	
	/**
	 * Reached only for codes of 7000 or more; a code that equals none of the listed constants
	 * gives an empty string.
	 */
	private String getErrorMsgLocal(int errorCode) {
		
		String errMsg = "";
		
		if(errorCode == Constants.ERROR_CODE_NO_PHONE_NUMBER) {
			errMsg = "전화번호가 없는 폰에서는 바이오인증 기능을 사용할 수 없습니다.";
		} else if(errorCode == Constants.ERROR_CODE_NO_SELECTED_AAID) {
			errMsg = "인증장치 정보가 없습니다.";
		} else if(errorCode == Constants.ERROR_CODE_NO_INTENT_INFO) {
			errMsg = "요청 정보가 올바르지 않습니다.";
		} else if(errorCode == Constants.ERROR_CODE_NO_GETINFO) {
			errMsg = "초기화 오류입니다. 다시 실행해 주세요.";
		} else if(errorCode == Constants.ERROR_CODE_NO_OPERATION_CODE) {
			errMsg = "요청 동작 정보가 없습니다.";
		} else if(errorCode == Constants.ERROR_CODE_NO_SELECTED_CLIENT) {
			errMsg = "FIDO 클라이언트 정보가 없습니다.";
		} else if(errorCode == Constants.ERROR_CODE_NO_AVAILABLE_AUTHENTICATOR) {
			errMsg = "사용 가능한 인증장치가 없습니다.";
		} else if(errorCode == Constants.ERROR_CODE_CANT_PARSING) {
			errMsg = "서버 응답값 파싱 중 오류 발생";
		} else if(errorCode == Constants.ERROR_CODE_NO_RESULT) {
			errMsg = "서버 응답값이 없습니다.";
		} else if(errorCode == Constants.ERROR_CODE_NO_RETURN_REQUEST) {
			errMsg = "요청한 응답값이 없습니다.";
		} else if(errorCode == Constants.ERROR_CODE_DESERIALIZE) {
			errMsg = "데이터 처리 중 오류가 발생하였습니다.";
		}
		
		return errMsg;
	}
	
	/**
	 * Reached for codes 256 to 6999. The already-registered message needs opCode "Reg" and the
	 * no-user-authenticator message needs "Auth"; with any other operation that code continues
	 * down the chain to the later tests and may end as an empty string.
	 */
	private String getErrorMsgHTTP(String opCode, int errorCode) {
		
		String errMsg = "";
		
		if(errorCode == Constants.ERROR_CODE_NO_NETWORK_CONNECTION) {
			errMsg = "네트워크 연결이 필요합니다.";
		} else if(errorCode == Constants.ERROR_CODE_HTTP_INTERNAL_SERVER_ERROR) {
			errMsg = "서버 내부 오류가 발생하였습니다.";
		} else if(errorCode == Constants.ERROR_CODE_HTTP_INVALID_REGISTRATION) {
			errMsg = "등록 정보에 오류가 있습니다";
		} else if(errorCode == Constants.ERROR_CODE_HTTP_UNKNOWN_AAID) {
			errMsg = "해당 인증장치 정보가 없습니다.";
		} else if(errorCode == Constants.ERROR_CODE_HTTP_REQUEST_TIMEOUT) {
			errMsg = "요청 시간이 초과되었습니다.";
		} else if("Reg".equals(opCode) && errorCode == Constants.ERROR_CODE_HTTP_ALREADY_REGISTED_USER) {
			errMsg = "이미 등록된 정보입니다.";
		} else if("Auth".equals(opCode) && errorCode == Constants.ERROR_CODE_HTTP_NO_USER_AUTHENTICATOR) {
			errMsg = "등록 후 사용이 가능합니다.";
		} else if(errorCode == Constants.ERROR_CODE_HTTP_FORBIDDEN) {
			errMsg = "현재 사용자가 수행할 수 없는 동작입니다.";
		} else if(errorCode == Constants.ERROR_CODE_HTTP_UNAUTHORIZED) {
			errMsg = "인증되지 않은 사용자입니다.";
		} else if(errorCode == Constants.ERROR_CODE_HTTP_BAD_REQUEST) {
			errMsg = "잘못된 요청입니다.";
		} else if(errorCode == Constants.ERROR_CODE_HTTP_ACCEPTED) {
			errMsg = "제한 시간 내 처리되지 못했습니다.";
		} else if(errorCode == Constants.BC_CODE_RESULT_SUCCESS) {
			if("Reg".equals(opCode)) {
				errMsg = "정상적으로 등록되었습니다.";
			} else if("Auth".equals(opCode)) {
				errMsg = "정상적으로 인증되었습니다.";
			} else if("Dereg".equals(opCode)) {
				errMsg = "정상적으로 해제되었습니다.";
			}
		}
		
		return errMsg;
	}
}
