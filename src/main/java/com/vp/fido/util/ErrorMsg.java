package com.vp.fido.util;

/**
 * Lazily created singleton that maps numeric result codes to Korean user-facing messages; every
 * lookup returns "" for a code it does not list.
 */
public class ErrorMsg {

	private static ErrorMsg errorMsg = null;

	public static synchronized ErrorMsg getInstance() {
		if(errorMsg == null) {
			errorMsg = new ErrorMsg();
		}
		
		return errorMsg;
	}
	
	private ErrorMsg() {}
	
	/**
	 * Routing is by range, checked in order: any code up to 255 (negatives included) goes to the
	 * first table, codes of 7000 and above go to the local table, and 256 to 6999 go to the HTTP
	 * table. A new code must land in the range of the table that holds it.
	 */
	public String getErrorMsg(String opCode, int errorCode) {
		String errMsg = "";
		// Must run first, since negative codes would otherwise fall through to the HTTP table.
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
	 * Codes from -14 to 7, plus 255; values between 8 and 254 yield "".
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
    	} else if(errorCode == 0) {
    		errMsg = "정상 처리";
    	} else if(errorCode == 1) {
    		errMsg = "사용자 입력 대기";
    	} else if(errorCode == 2) {
    		errMsg = "암호화되지 않은 전송입니다.";
    	} else if(errorCode == 3) {
    		errMsg = "사용자 취소";
    	} else if(errorCode == 4) {
    		errMsg = "지원하지 않는 버전입니다.";
    	} else if(errorCode == 5) {
    		errMsg = "적합한 인증장치가 존재하지 않습니다.";
    	} else if(errorCode == 6) {
    		errMsg = "프로토콜 에러";
    	} else if(errorCode == 7) {
    		errMsg = "인증되지 않은 FACET ID입니다.";
    	} else if(errorCode == 255) {
    		errMsg = "알 수 없는 오류입니다.";	
    	}
		
		return errMsg;
	}
	
	/**
	 * Branch order does not matter here because every test is an exact match.
	 */
	private String getErrorMsgLocal(int errorCode) {
		
		String errMsg = "";
		
		if(errorCode == 7000) {
			errMsg = "전화번호가 없는 폰에서는 바이오인증 기능을 사용할 수 없습니다.";
		} else if(errorCode == 7001) {
			errMsg = "인증장치 정보가 없습니다.";
		} else if(errorCode == 7002) {
			errMsg = "요청 정보가 올바르지 않습니다.";
		} else if(errorCode == 7004) {
			errMsg = "초기화 오류입니다. 다시 실행해 주세요.";
		} else if(errorCode == 7003) {
			errMsg = "요청 동작 정보가 없습니다.";
		} else if(errorCode == 7100) {
			errMsg = "FIDO 클라이언트 정보가 없습니다.";
		} else if(errorCode == 7101) {
			errMsg = "사용 가능한 인증장치가 없습니다.";
		} else if(errorCode == 7400) {
			errMsg = "서버 응답값 파싱 중 오류 발생";
		} else if(errorCode == 7404) {
			errMsg = "서버 응답값이 없습니다.";
		} else if(errorCode == 7405) {
			errMsg = "요청한 응답값이 없습니다.";
		} else if(errorCode == 8000) {
			errMsg = "데이터 처리 중 오류가 발생하였습니다.";
		}
		
		return errMsg;
	}
	
	/**
	 * Codes here look like an HTTP status plus 1000, e.g. 404 becomes 1404; 6000 falls in this
	 * range too.
	 */
	private String getErrorMsgHTTP(String opCode, int errorCode) {
		
		String errMsg = "";
		
		if(errorCode == 6000) {
			errMsg = "네트워크 연결이 필요합니다.";
		} else if(errorCode == 1500) {
			errMsg = "서버 내부 오류가 발생하였습니다.";
		} else if(errorCode == 1481) {
			errMsg = "등록 정보에 오류가 있습니다";
		} else if(errorCode == 1480) {
			errMsg = "해당 인증장치 정보가 없습니다.";
		} else if(errorCode == 1408) {
			errMsg = "요청 시간이 초과되었습니다.";
		} else if("Reg".equals(opCode) && errorCode == 1404) {
			errMsg = "이미 등록된 정보입니다.";
		} else if("Auth".equals(opCode) && errorCode == 1404) {
			errMsg = "등록 후 사용이 가능합니다.";
		} else if(errorCode == 1403) {
			errMsg = "현재 사용자가 수행할 수 없는 동작입니다.";
		} else if(errorCode == 1401) {
			errMsg = "인증되지 않은 사용자입니다.";
		} else if(errorCode == 1400) {
			errMsg = "잘못된 요청입니다.";
		} else if(errorCode == 1202) {
			errMsg = "제한 시간 내 처리되지 못했습니다.";
		} else if(errorCode == 1200) {
			// Success text also depends on opCode; an unknown or null opCode yields "".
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
