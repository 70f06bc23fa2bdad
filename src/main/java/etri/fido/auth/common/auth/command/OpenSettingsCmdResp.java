package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

/**
 * 인증기 셋팅 변경 요청에 대한 응답 정의
 */

public class OpenSettingsCmdResp {
	@SuppressWarnings("unused")
	private static final String TAG =  OpenSettingsCmdResp.class.getSimpleName();
	/**
	 * Holds the decoded or to-be-encoded status; null until set, and encode() rejects a null value
	 * through checkFieldsValid().
	 */
	private Short statusCode;

	/**
	 * from Tag_UAFV1_Open_Settings_Cmd_Response
	 * @param tlv
	 * @return an OpenSettingsCmdResp object corresponding to tlv
	 * @throws AuthException
	 */
	public static OpenSettingsCmdResp decode(byte[] tlv) throws AuthException
	{
		try{
			// Parses a response laid out as outer tag 13830 with its length, then one statusCode
			// field of tag 10248, length 2 and a 2-byte value.
			OpenSettingsCmdResp resp = new OpenSettingsCmdResp();
    		
			// 1. tlv가 null이면 에러를 내고 종료한다.
    		if(tlv==null) {
    			if(FIDODebug.Debug) Logger.e(TAG, "디코딩할 TLV가 null임");
    			throw new AuthException();
    		}
    		
    		int pos = 0;
    		short tag = TLVHelper.getTag(tlv, pos);
    		
    		//3. TLV의 첫 번째 TLV tag값이 Tag_UAFV1_Open_Settings_Cmd_Response(13830)와 일치하지 않으면 에러를 내고 종료한다
    		if(tag != 13830) {
    			if(FIDODebug.Debug) Logger.e(TAG, "첫번째 태그가 Tag_UAFV1_Open_Settings_Cmd_Response가 아님");
    			throw new AuthException("첫번째 태그가 Tag_UAFV1_Open_Settings_Cmd_Response가 아님");
    		}
    		
    		// 4. TLV의 첫 번째 TLV length값이 전체 TLV의 length field값을 제외한 나머지 값과 일치하지 않으면 에러를 내고 종료한다.
    		short length = TLVHelper.getLength(tlv, pos+2);
    		// The outer length counts only the bytes after its own 4-byte tag and length header,
    		// so a 10-byte message must carry 6 here; trailing or missing bytes are rejected.
    		if(length+4 != tlv.length){
    			if(FIDODebug.Debug) Logger.e(TAG, "TLV의 길이 필드 값이 잘 못됨");
    			throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
    		}
    		
    		pos += 4; //첫 번째 TLV tag와 length field의 길이 4를 증가시켜준다.
    		
    		// 5. statusCode의 tag 값을 확인하고, 이후의 length값이 2인지 확인하고 값을 가져와서
    		//				OpenSettingsCmdResp객체에 값을 설정한다.
    		// 5-1. TLV의 statusCode tag(10248)가 포함되어 있지 않으면 에러를 낸다.
    		tag = TLVHelper.getTag(tlv, pos);
    		// Only one inner field is accepted, and it must come first, right after the outer
    		// header.
    		if(tag != 10248) {
    			if(FIDODebug.Debug) Logger.e(TAG, "TLV에 상태코드가 없음");
    			throw new AuthException("TLV에 상태코드가 없음");
    		}

    		// 5-2.statusCode의 length 값이 2가 아니면 에러를 낸다.
    		length = TLVHelper.getLength(tlv, pos+2);
    		if(length != 2){
    			if(FIDODebug.Debug) Logger.e(TAG, "TLV에 상태코드 길이가 2가 아님");
    			throw new AuthException("TLV에 상태코드 길이가 2가 아님");
    		}
    		
    		// 5-3. statusCode 값을 읽어와서 OpenSettingsCmdResp객체에 설정한다.
    		short statusCode = TLVHelper.getShortValue(tlv, pos+4);
    		resp.setStatusCode(statusCode);
    		
    		return resp;
		}catch (IndexOutOfBoundsException e)
		{
			if(FIDODebug.Debug) Logger.e(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	/**
	 * Utility 
	 * @return
	 * @throws AuthException
	 */
	private short calcTLVSize() throws AuthException
	{
		checkFieldsValid();
		// Always 10 bytes: outer tag and length (4), plus the statusCode field (tag 2, length 2,
		// value 2).
		short size =0;

		size += 4; // 전체 T와 L 길이 4
		size += 6; // statusCode
		return size;
	}

	/**
	 * UAF Object checks 
	 * @return true if this is valid or raise an exception
	 * @throws AuthException
	 */
	boolean checkFieldsValid() throws AuthException{
		if(statusCode==null) {
			if(FIDODebug.Debug) Logger.e(TAG, "statusCode가 null임");
			throw new AuthException("statusCode가 null임");
		}
		return true;
	}

	/**
	 * from Java-convention to FIDO-UAF authenticator 
	 * @return a TLV byte stream
	 * @throws AuthException
	 */
	public byte[] encode() throws AuthException
	{
		try{
			// Validation runs inside calcTLVSize, so a null statusCode throws before any buffer is
			// allocated.
			short length = calcTLVSize();
			byte[] tlv = new byte[length];

			int pos = 0;
				// 1. 전체 TLV tag 값(Tag_UAFV1_Open_Settings_Cmd_Response)을 할당해준다.
	    		TLVHelper.setTag((short)13830,tlv,pos);
	    		
	    		// 2. 전체 TLV length 값을 할당해준다. (전체 로컬리티 길이 - T길이 - L길이)
	    		TLVHelper.setLength((short)(length-2-2),tlv,pos+2);
	    		
	    		pos+=4;
	    		// 3. statuCode TLV 값을 할당해준다.
	    		// 3-1. statusCode TLV를 설정한다.
	    		TLVHelper.setTag((short)10248,tlv,pos);
	    		// 3-2. statusCode length 값을 설정한다. (length값을 알고 있기때문에 length값을 별도로 계산하지 않는다.)
	    		TLVHelper.setLength((short)2,tlv,pos+2);
	    		// 3-3. statusCode 값을 설정한다.
	    		TLVHelper.setShortValue(statusCode, tlv, pos+4);
	    		pos += 6; // statusCode의 전체 크기가 6 즉 4+2이기 때문에 pos를 증가시켜준다.

	    		// Guards against the fixed size in calcTLVSize drifting from the fields actually
	    		// written.
	    		if(pos != tlv.length){
	    			if(FIDODebug.Debug) Logger.e(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
	    			throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
	    		}
			
	    		return tlv;
		}catch (IndexOutOfBoundsException e)
		{
			if(FIDODebug.Debug) Logger.e(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	//getter & setter
	public Short getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Short statusCode) {
		this.statusCode = statusCode;
	}
	
	@Override
    public String toString() {
        return new StringBuilder().append("OpenSettingsCmdResp [statusCode=").append(statusCode)
        		.append("]")
                .toString();
    }

}
