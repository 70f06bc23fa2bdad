/*
 * Converts an authenticator's description to and from a nested tag-length-value byte layout, where
 * each element is a 2-byte tag, a 2-byte length and then its value. The static decode walks a
 * received buffer element by element in a fixed order, checks tags and fixed lengths, and fills a
 * new instance through its setters. encode writes the same elements in the same order into a
 * buffer sized by calcTLVSize, which first calls checkFieldsValid. Fields are set one at a time,
 * so encode only succeeds once every required field has been set.
 */
package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.ByteHelper;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.ArrayList;
import java.util.Arrays;

public class AuthenticatorInfo {
	
	private static final String TAG = AuthenticatorInfo.class.getSimpleName();
	
	/**
	 * Boxed types let checkFieldsValid tell an unset field (null) from a zero value.
	 * displayContentType and pNGs are optional and may stay null.
	 */
	private Byte				authenticatorIndex;
	private byte[]				AAID;
	private Short				authenticatorType;
	private Byte				maxKeyHandles;
	private Integer				userVerification;
	private Short				keyProtection;
	private Short				matcherProtection;
	private Short				tCDisplay;
	private Short				authenticationAlg;
	private byte[]				displayContentType;
	private PNGInfo[]			pNGs;
	private byte[]				assertionScheme;
	private Short[]				attestationType;

	
	/**
	 * Builds a new instance from one complete outer element. startPos always points at the next
	 * element's tag. Any structural mismatch throws AuthException, and so does any read past the
	 * end of the array.
	 */
	public static AuthenticatorInfo decode(byte[] tlv) throws AuthException{
		try {
			AuthenticatorInfo authInfo = new AuthenticatorInfo();
			// 변수선언.
			int startPos = 0;
			short tag = 0;
			int length = 0;
		
			// TLV 확인
			if(tlv == null){
				if(FIDODebug.Debug) Logger.e(TAG, "AuthenticatorInfo TLV가 null임");
				throw new AuthException("AuthenticatorInfo TLV가 null임");
			}
			
			// AuthenticatorInfo 태그 확인.
			tag = TLVHelper.getTag(tlv, startPos);
			// The outer element must begin with tag 14353, which the message calls
			// Tag_Authenticator_Info.
			if(tag != 14353){
				if(FIDODebug.Debug) Logger.e(TAG, "첫번째 태그가 Tag_Authenticator_Info 가 아님");
				throw new AuthException("첫번째 태그가 Tag_Authenticator_Info 가 아님");
			}

			// AuthenticatorInfo 길이 확인.
			length = TLVHelper.getLength(tlv, startPos + 2);
			// The declared length covers everything after the 4-byte header, so a 59-byte buffer
			// must declare 55. Extra or missing trailing bytes fail here.
			if(length + 4 != tlv.length){
				if(FIDODebug.Debug) Logger.e(TAG, "TLV 길이가 잘 못됨");
				throw new AuthException("TLV 길이가 잘 못됨");
			}
			startPos += 4;
			
			// Authenticator Index Tag 확인.
			tag = TLVHelper.getTag(tlv, startPos);
			if(tag != 10253){
				if(FIDODebug.Debug) Logger.e(TAG, "태그가 Tag_Authenticator_Index가 아님");
				throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
			}
			
			// Authenticator Index 길이 확인
			length = TLVHelper.getLength(tlv, startPos + 2);
			if(length != 1){ 
				if(FIDODebug.Debug) Logger.e(TAG, "Tag_Authenticator_Index 길이가 1이 아님");
				throw new AuthException("Tag_Authenticator_Index 길이가 1이 아님");
			}
			
			// Authenticator Index Value 설정
			authInfo.setAuthenticatorIndex(tlv[startPos+4]);
			startPos = startPos + 4+1;
			
			// AAID 태그 확인.
			tag = TLVHelper.getTag(tlv, startPos);
			if(tag != 11787){
				if(FIDODebug.Debug) Logger.e(TAG, "태그가 Tag_AAID가 아님");
				throw new AuthException("태그가 Tag_AAID가 아님");
			}
			
			// AAID 길이 확인
			length = TLVHelper.getLength(tlv, startPos + 2);
			// The AAID must be exactly 9 bytes, the size of the AAID strings in SW_Auth_Info.
			if(length != 9){ 
				if(FIDODebug.Debug) Logger.e(TAG, "Tag_AAID 길이가 9가 아님");
				throw new AuthException("Tag_AAID 길이가 9가 아님");
			}
			
			// AAID Value 설정
			authInfo.setAAID(TLVHelper.getValue(tlv, startPos + 4, length));
			startPos = startPos + 4 + length;
			
			// Authenticator Metadata 태그 확인.
			tag = TLVHelper.getTag(tlv, startPos);
			if(tag != 10249){
				if(FIDODebug.Debug) Logger.e(TAG, "태그가 Tag_Authenticator_Metadata가 아님");
				throw new AuthException("태그가 Tag_Authenticator_Metadata가 아님");
			}
			
			// Authenticator Metadata 길이 확인
			length = TLVHelper.getLength(tlv, startPos + 2);
			if(length != 15){ 
				if(FIDODebug.Debug) Logger.e(TAG, "Tag_Authenticator_Metadata 길이가 15가 아님");
				throw new AuthException("Tag_Authenticator_Metadata 길이가 15가 아님");
			}

			// Authenticator Metadata Value 설정
			startPos += 4;
			
			// The 15 metadata bytes are packed with no inner tags. authenticatorType sits at
			// offsets 0-1, maxKeyHandles at 2, and userVerification as a 4-byte int at 3-6.
			// keyProtection, matcherProtection, tCDisplay and authenticationAlg follow as shorts
			// at 7, 9, 11 and 13.
			authInfo.setAuthenticatorType(TLVHelper.getShortValue(tlv, startPos));
			authInfo.setMaxKeyHandles(tlv[startPos+2]);
			authInfo.setUserVerification(TLVHelper.getIntValue(tlv, startPos+3));
			authInfo.setKeyProtection(TLVHelper.getShortValue(tlv, startPos+7));
			authInfo.setMatcherProtection(TLVHelper.getShortValue(tlv, startPos+9));
			authInfo.setTCDisplay(TLVHelper.getShortValue(tlv, startPos+11));
			authInfo.setAuthenticationAlg(TLVHelper.getShortValue(tlv, startPos+13));
			
			startPos += 15; 
			
			// Display Content Type 있다면 설정 -- 선택적 .
			tag = TLVHelper.getTag(tlv, startPos);
			// This element is optional. When it is absent, tag already holds the next element's
			// tag, and the PNG check below reuses it.
			if(tag == 10252){
				length = TLVHelper.getTag(tlv, startPos + 2);
				authInfo.setDisplayContentType(TLVHelper.getValue(tlv, startPos + 4, length));
				startPos = startPos + 4 + length;
				tag = TLVHelper.getTag(tlv, startPos); 
			}
		
			// PNG Characteristics 를 설정. 기본적으로 0개 이상. 즉, 없을 수도 있음.
			if(tag == 10251){
				ArrayList<PNGInfo> pngList = new ArrayList<PNGInfo>();
				while(true){
					// PNG Characteristics 디코딩.
					length = TLVHelper.getTag(tlv, startPos + 2);
					byte[] pngTLV = ByteHelper.copyByteArray(tlv, startPos, length + 4);
					PNGInfo png = PNGInfo.decode(pngTLV);
					pngList.add(png);
					startPos = startPos + 4 + length;
					tag = TLVHelper.getTag(tlv, startPos);
					if(tag != 10251) break;
				}
				PNGInfo[] pngs = new PNGInfo[0];
				authInfo.setPNGs(pngList.toArray(pngs));
			}
			
			// Assertion Scheme 설정
			if(tag != 10250){
				if(FIDODebug.Debug) Logger.e(TAG, "태그가 Tag_Assertion_Scheme이 아님");
				throw new AuthException("태그가 Tag_Assertion_Scheme이 아님");
			}
			
			length = TLVHelper.getTag(tlv, startPos + 2);
			authInfo.setAssertionScheme(TLVHelper.getValue(tlv, startPos + 4, length));
			startPos = startPos + 4 + length; 
			
			// Attestation Type 설정.
			tag = TLVHelper.getTag(tlv, startPos);
			if(tag != 10247){
				if(FIDODebug.Debug) Logger.e(TAG, "태그가 Tag_Attestation_Type이 아님");
				throw new AuthException("태그가 Tag_Attestation_Type이 아님");
			}
			
			ArrayList<Short> attestationTypeList = new ArrayList<Short>();
			// Repeated Attestation Type elements are gathered until the buffer ends or a different
			// tag appears. Each value is read as a short right after its header, whatever length
			// the header declares.
			while(true){
				length = TLVHelper.getTag(tlv, startPos + 2);
				short value = TLVHelper.getShortValue(tlv, startPos + 4);
				attestationTypeList.add(value);
				startPos = startPos + 4 + length;
				if(startPos == tlv.length) break;
				tag = TLVHelper.getTag(tlv, startPos);
				if(tag != 10247) break;
			}
			Short[] temp = new Short[0];
			authInfo.setAttestationType(attestationTypeList.toArray(temp));
			
			// 예외 처리.
			if(startPos != tlv.length){
				if(FIDODebug.Debug) Logger.e(TAG, "AuthenticatorInfo TLV 크기와 실제 디코딩된 크기가 서로 틀림");
				throw new AuthException("AuthenticatorInfo TLV 크기와 실제 디코딩된 크기가 서로 틀림");
			}
			return authInfo;
		} catch(IndexOutOfBoundsException ex){
			if(FIDODebug.Debug) Logger.e(TAG, "AuthenticatorInfo TLV을 넘어서는 위치를 디코딩하려 함");
			throw new AuthException("AuthenticatorInfo TLV을 넘어서는 위치를 디코딩하려 함");
		}
	}
	
	
	/**
	 * Sums header-plus-value sizes in the order encode writes them. Example: a 9-byte AAID, no
	 * display content type or PNGs, an 8-byte assertion scheme and one attestation type give
	 * 4+5+13+19+12+6 = 59.
	 */
	short calcTLVSize() throws AuthException {
		checkFieldsValid();
		
		short size = 0;
	    size = (short) (size + 4);												// AuthenticatorInfo 태그 길이
		size = (short) (size + 5);												// Authenticator Index 태그. --- 4+1
		size = (short) (size + (4 + this.AAID.length));							// Authenticator AAID 태그.  --- 4 + 9
		size = (short) (size + 19);												// Authenticator Metadata 태그 고정 길이. --- 4 + 15;
		if(this.displayContentType != null) 									// Display Content Type 태그 가변 길이.
		    size = (short) (size + (4 + this.displayContentType.length));
		if(this.pNGs != null){ 													// Authenticator PNG Information
			for(int i=0; i<this.pNGs.length; i++){
				// Each PNG contributes its 4-byte header plus PNGInfo.calcVSize(). The final
				// length check in encode catches any difference from what PNGInfo.encode returns.
				size = (short) (size + (4 + this.pNGs[i].calcVSize())); 			// Pgn characeteristics 태그 가변 길이.
			}
		}
		size = (short) (size + (4 + this.assertionScheme.length));				// Assertion Scheme 태그 가변 길이.
		// Each attestation type is a fixed 6 bytes: a 4-byte header plus a 2-byte value.
		for(int i=0; i<this.attestationType.length; i++){
			size = (short) (size + 6);					// Attestation Type 태그 길이.
		}
		return size;
		
	}
	
	/**
	 * Throws on the first required field it finds unset. displayContentType and pNGs are optional
	 * and not checked. The method either throws or returns true, so callers need not test the
	 * result.
	 */
	boolean checkFieldsValid() throws AuthException{
		
		if(this.authenticatorIndex == null){
			if(FIDODebug.Debug) Logger.e(TAG, "authenticatorIndex이 null임");
			throw new AuthException("authenticatorIndex가 없음");
		}
		
		if (this.AAID == null || this.AAID.length != 9){
			if(FIDODebug.Debug) Logger.e(TAG, "AAID가 null이거나 길이가 9가 아님");
			throw new AuthException("AAID가 null이거나 길이가 9가 아님");
		}
		
		if(this.authenticatorType == null){
			if(FIDODebug.Debug) Logger.e(TAG, "authenticatorType이 null임");
			throw new AuthException("authenticatorType이 null임");
		}
		
		if(this.maxKeyHandles == null){
			if(FIDODebug.Debug) Logger.e(TAG, "maxKeyHandles이 null임");
			throw new AuthException("maxKeyHandles이 null임");
		}
		
		if(this.userVerification == null){
			if(FIDODebug.Debug) Logger.e(TAG, "userVerification이 null임");
			throw new AuthException("userVerification이 null임");
		}
		
		if(this.keyProtection == null){
			if(FIDODebug.Debug) Logger.e(TAG, "keyProtection이 null임");
			throw new AuthException("keyProtection이 null임");
		}
		
		if(this.matcherProtection == null){
			if(FIDODebug.Debug) Logger.e(TAG, "matcherProtection이 null임");
			throw new AuthException("matcherProtection이 null임");
		}
		
		if(this.tCDisplay == null){
			if(FIDODebug.Debug) Logger.e(TAG, "tCDisplay가 null임");
			throw new AuthException("tCDisplay가 null임");
		}
		
		if(this.authenticationAlg == null){
			if(FIDODebug.Debug) Logger.e(TAG, "authenticationAlg이 null임");
			throw new AuthException("authenticationAlg이 null임");
		}
		
		if(this.assertionScheme == null){
			if(FIDODebug.Debug) Logger.e(TAG, "assertionScheme이 null임");
			throw new AuthException("assertionScheme이 null임");
		}
		
		if(this.attestationType == null){
			if(FIDODebug.Debug) Logger.e(TAG, "attestationType이 null임");
			throw new AuthException("attestationType이 null임");
		}
		
		return true;
	}

	/**
	 * Writes elements in the order decode expects. calcTLVSize validates the fields first, so a
	 * missing required field throws before any byte is written.
	 */
	public byte[] encode() throws AuthException {

		short size = calcTLVSize();
		byte[] buf = new byte[size];
		
		// 변수선언.
		int startPos = 0;
			
		// AuthenticatorInfo 태그 값 설정.
		TLVHelper.setTag((short) 14353, buf, startPos);
		// The outer length excludes the outer 4-byte header itself; the 59-byte example gets 55.
		TLVHelper.setLength((short)(size - 4), buf, startPos + 2);
		startPos += 4;
		
		// Authenticator Index 값 설정.
		TLVHelper.setTag((short) 10253, buf, startPos);
		TLVHelper.setLength((short)1, buf, startPos + 2);
		buf[startPos+4] = this.authenticatorIndex;
		startPos += 5;
		
		// AAID 값 설정.
		TLVHelper.setTag((short) 11787, buf, startPos);
		TLVHelper.setLength((short)this.AAID.length, buf, startPos + 2);
		TLVHelper.setValue(this.AAID, buf, startPos + 4);
		startPos += 4 + this.AAID.length;
		
		// Authenticator Metadata 값 설정.
		TLVHelper.setTag((short) 10249, buf, startPos);
		TLVHelper.setLength((short)15, buf, startPos + 2);
		
		startPos += 4;
		// These offsets mirror the ones decode reads, so both must change together.
		TLVHelper.setShortValue(this.authenticatorType, buf, startPos);
		buf[startPos+2] = this.maxKeyHandles;
		TLVHelper.setIntValue(this.userVerification, buf, startPos+3);
		TLVHelper.setShortValue(this.keyProtection, buf, startPos+7);
		TLVHelper.setShortValue(this.matcherProtection, buf, startPos+9);
		TLVHelper.setShortValue(this.tCDisplay, buf, startPos+11);
		TLVHelper.setShortValue(this.authenticationAlg, buf, startPos+13);
		startPos += 15;
		
		// Display Content Type 값 설정. -- 선택적.
		if(this.displayContentType != null){
			TLVHelper.setTag((short) 10252, buf, startPos);
			TLVHelper.setLength((short) this.displayContentType.length, buf, startPos + 2);
			TLVHelper.setValue(this.displayContentType, buf, startPos + 4);
			startPos = startPos + 4 + this.displayContentType.length;
		}
		
		// Authenticator PNG Information --- 선택적,여러개 .
		if(this.pNGs != null){
			for(int i=0; i<this.pNGs.length; i++){
				// PNGInfo.encode returns a complete element with its own header, so it is copied
				// as is, with no tag added here.
				byte [] pNGTLV = this.pNGs[i].encode();
				TLVHelper.setValue(pNGTLV, buf, startPos);
				startPos += pNGTLV.length;
			}
		}
		
		// Assertion Scheme 값 설정.
		TLVHelper.setTag((short) 10250, buf, startPos);
		TLVHelper.setLength((short) this.assertionScheme.length, buf, startPos + 2);
		TLVHelper.setValue(this.assertionScheme, buf, startPos + 4); 	// assertionScheme TLV 그대로 복사
		startPos = startPos + 4 + this.assertionScheme.length;
		
		// Attestation Type 값 설정.
		for(int i=0; i<this.attestationType.length; i++){
			TLVHelper.setTag((short) 10247, buf, startPos);
			TLVHelper.setLength((short) 2, buf, startPos + 2);
			TLVHelper.setShortValue(this.attestationType[i], buf, startPos + 4);
			startPos = startPos + 6;
		}
		
		// 예외 처리.
		if(startPos != buf.length){
			throw new AuthException("AuthenticatorInfo 인코딩 TLV의 크기와 인코딩 요소들의 크기 합이 서로 다름");
		}
		
		return buf;
	}
	
	/**
	 * Getters return the stored arrays themselves, so changes made through them show up in a later
	 * encode.
	 */
	public byte[] getAAID() {
		return AAID;
	}

	public byte[] getAssertionScheme() {
		return assertionScheme;
	}

	public Short[] getAttestationType() {
		return attestationType;
	}

	public Short getAuthenticationAlg() {
		return authenticationAlg;
	}

	public Byte getAuthenticatorIndex() {
		return authenticatorIndex;
	}

	public Short getAuthenticatorType() {
		return authenticatorType;
	}

	public byte[] getDisplayContentType() {
		return displayContentType;
	}

	public Short getKeyProtection() {
		return keyProtection;
	}

	public Short getMatcherProtection() {
		return matcherProtection;
	}

	public Byte getMaxKeyHandles() {
		return maxKeyHandles;
	}

	public PNGInfo[] getPNGInfos() {
		return pNGs;
	}

	public Short getTCDisplay() {
		return tCDisplay;
	}

	public Integer getUserVerification() {
		return userVerification;
	}

	/**
	 * Setters store values without checks. Validity is enforced only when encode runs
	 * checkFieldsValid.
	 */
	public void setAAID(byte[] aAID) {
		AAID = aAID;
	}

	
	public void setAssertionScheme(byte[] assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public void setAttestationType(Short[] attestationType) {
		this.attestationType = attestationType;
	}

	public void setAuthenticationAlg(Short authenticationAlg) {
		this.authenticationAlg = authenticationAlg;
	}

	public void setAuthenticatorIndex(Byte authenticatorIndex) { 
		this.authenticatorIndex = authenticatorIndex;
	}

	public void setAuthenticatorType(Short authenticatorType) {
		this.authenticatorType = authenticatorType;
	}

	public void setDisplayContentType(byte[] displayContentType) {
		this.displayContentType = displayContentType;
	}

	public void setKeyProtection(Short keyProtection) {
		this.keyProtection = keyProtection;
	}

	public void setMatcherProtection(Short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}

	public void setMaxKeyHandles(Byte maxKeyHandles) {
		this.maxKeyHandles = maxKeyHandles;
	}

	public void setPNGs(PNGInfo[] pngs) {
		this.pNGs = pngs;
	}

	public void setTCDisplay(Short tCDisplay) {
		this.tCDisplay = tCDisplay;
	}

	public void setUserVerification(Integer userVerification) {
		this.userVerification = userVerification;
	}

	@Override
	public String toString() {
		return "AuthenticatorInfo [authenticatorIndex=" + authenticatorIndex + ", AAID=" + Arrays.toString(AAID)
				+ ", authenticatorType=" + authenticatorType + ", maxKeyHandles=" + maxKeyHandles
				+ ", userVerification=" + userVerification + ", keyProtection=" + keyProtection
				+ ", matcherProtection=" + matcherProtection + ", transactionConfirmationDisplay=" + tCDisplay
				+ ", authenticationAlg=" + authenticationAlg + ", displayContentType="
				+ Arrays.toString(displayContentType) + ", displayPngCharacteristics=" + Arrays.toString(pNGs)
				+ ", assertionScheme=" + Arrays.toString(assertionScheme) + ", attestationType="
				+ Arrays.toString(attestationType) + "]";
	}

}
