/*
 * Converts a registration command response between a nested tag-length-value byte array and its
 * fields. decode walks the array with a running offset: it checks the header tag and total length,
 * reads a two-byte status code and, only when that status is zero, reads the assertion element
 * (decoded by RegAssertionDecoder) and an optional key handle. encode first sizes the buffer
 * through calcTLVSize, which validates the fields via checkFieldsValid, then writes the same
 * elements in the same order. Any index past an array's end during either walk becomes an
 * AuthException.
 */
package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.assertion.RegAssertion;
import etri.fido.auth.common.auth.assertion.RegAssertionDecoder;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.ByteHelper;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.Arrays;

public class RegisterCmdResp {
	private static final String TAG = RegisterCmdResp.class.getSimpleName();
	/**
	 * Boxed so that null means unset, which checkFieldsValid rejects; a nonzero value means the
	 * encoded form holds only the header and the status element.
	 */
	private Short statusCode;
	private RegAssertion regAssertion;
	/**
	 * Raw value bytes of the assertion element, set by decode next to the decoded object; encode
	 * does not read it but re-encodes regAssertion instead.
	 */
	private byte[] regAssertionTLV;
	private byte[] keyHandle;

	public static RegisterCmdResp decode(byte[] tlv) throws AuthException {
		try {
			RegisterCmdResp resp = new RegisterCmdResp();
			int pos = 0;
			if (tlv == null) {
				if (FIDODebug.Debug){
					Logger.e(TAG, "디코딩할 TLV가 null임");
				}
				throw new AuthException();
			}
			// Register Cmd Response를 나타내는 태그
			short tag = TLVHelper.getTag(tlv, pos);
			if (tag != 13826) {
				if (FIDODebug.Debug){
					Logger.e(TAG, "첫번째 태그가 Tag_UAFV1_Register_Cmd_Response가 아님");
				}
				throw new AuthException("첫번째 태그가 Tag_UAFV1_Register_Cmd_Response가 아님");
			}
			short length = TLVHelper.getLength(tlv, pos + 2);
			// The header length counts only the bytes after the 4-byte header. For example, a
			// 10-byte array holding just a status element must carry 6 here.
			if (length + 4 != tlv.length) {
				if (FIDODebug.Debug){
					Logger.e(TAG, "TLV의 길이 필드 값이 잘 못됨");
				}
				throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
			}
			// Skips the header tag and length so that pos points at the first child element.
			pos += 2 + 2;
			tag = TLVHelper.getTag(tlv, pos);
			if (tag != 10248) {
				if (FIDODebug.Debug){
					Logger.e(TAG, "TLV에 상태코드가 없음");
				}
				throw new AuthException("TLV에 상태코드가 없음");
			}
			length = TLVHelper.getLength(tlv, pos + 2);
			if (length != 2) {
				if (FIDODebug.Debug){
					Logger.e(TAG, "TLV에 상태코드 길이가 2가 아님");
				}
				throw new AuthException("TLV에 상태코드 길이가 2가 아님");
			}
			short statusCode = TLVHelper.getShortValue(tlv, pos + 2 + 2);
			resp.setStatusCode(statusCode);
			// A nonzero status ends decoding here, leaving the assertion, its raw bytes and the
			// key handle null.
			if (statusCode != 0) {
				return resp;
			}
			pos += 2 + 2 + length;
			tag = TLVHelper.getTag(tlv, pos);
			if (tag != 10255) {
				if (FIDODebug.Debug){
					Logger.e(TAG, "태그가 Tag_Authenticator_Assertion가 아님");
				}
				throw new AuthException("태그가 Tag_Authenticator_Assertion가 아님");
			}
			length = TLVHelper.getLength(tlv, pos + 2);
			// The value is copied out so that the assertion decoder sees only its own element's
			// bytes.
			byte[] regAssertionTLV = ByteHelper.copyByteArray(tlv,  pos + 2 + 2, length);
			RegAssertionDecoder decoder = new RegAssertionDecoder();
			RegAssertion regAssertion = decoder.decode(regAssertionTLV);
			resp.setRegAssertion(regAssertion);
			resp.setRegAssertionTLV(regAssertionTLV);
			pos += 2 + 2 + regAssertionTLV.length;
			// 다음 부분은 옵션
			if (pos < tlv.length) {
				tag = TLVHelper.getTag(tlv, pos);
				if (tag != 10241) {
					if (FIDODebug.Debug){
						Logger.e(TAG, "태그가 Tag_KeyHandle이 아님");
					}
					throw new AuthException("태그가 Tag_KeyHandle이 아님");
				}
				length = TLVHelper.getLength(tlv, pos + 2);
				resp.setKeyHandle(TLVHelper.getValue(tlv,  pos + 2 + 2, length));
				pos += 2 + 2 + length;
			}
			// Rejects trailing bytes that no element accounted for.
			if (pos != tlv.length) {
				if (FIDODebug.Debug){
					Logger.e(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				}
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}
			return resp;
		} catch (IndexOutOfBoundsException e) {
			if (FIDODebug.Debug){
				Logger.e(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
			}
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	/**
	 * Sums 4 for the header, 6 for the status element, 4 plus the assertion size, and 4 plus the
	 * key handle length. For example, status 0, an assertion of 20 bytes and a 16-byte key handle
	 * give 4+6+24+20 = 54; a nonzero status gives 10.
	 */
	private short calcTLVSize() throws AuthException {
		checkFieldsValid();
		short size = 0;
		size += 2 + 2;
		size += 2 + 2 + 2;
		if (statusCode.shortValue() != 0) {
			return size;
		}
		size += 2 + 2 + regAssertion.calcTLVSize();
		if (keyHandle != null) {
			size += 2 + 2 + keyHandle.length;
		}
		return size;
	}

	/**
	 * A nonzero status needs no assertion, matching the early return in both decode and encode;
	 * with status 0 a missing assertion is an error.
	 */
	boolean checkFieldsValid() throws AuthException {
		if (statusCode == null) {
			if (FIDODebug.Debug){
				Logger.e(TAG, "statusCode가 null임");
			}
			throw new AuthException("statusCode가 null임");
		}
		if (statusCode.shortValue() != 0) {
			return true;
		}
		if (regAssertion == null) {
			if (FIDODebug.Debug){
				Logger.e(TAG, "RegAssertion이 null임");
			}
			throw new AuthException("RegAssertion이 null임");
		}
		return true;
	}

	public byte[] encode() throws AuthException {
		try {
			// The size is computed before anything is written, since the buffer is allocated once
			// at exactly that length.
			short length = calcTLVSize();
			//양식에 맞게 위치에 채우기 위한 인덱스 변수
			int pos = 0;
			byte[] buffer = new byte[length];
			TLVHelper.setTag((short) 13826, buffer, pos);
			// Like in decode, the header length excludes the header's own 4 bytes.
			TLVHelper.setLength((short) (length - ( 2 + 2 )), buffer, pos + 2);
			pos += 2 + 2;
			//상태코드 태그
			TLVHelper.setTag((short) 10248, buffer, pos);
			// 상태코드의 길이를 설정하는데 길이는 2
			TLVHelper.setLength((short) 2, buffer, pos + 2);
			// 상태코드의 값을 설정
			TLVHelper.setShortValue(statusCode, buffer, pos + 2 + 2);
			if (statusCode.shortValue() != 0) {
				return buffer;
			}
			pos += 2 + 2 + 2;
			// The assertion is encoded afresh here, so its length must agree with
			// regAssertion.calcTLVSize; any mismatch is caught by the final pos check or as an
			// out-of-bounds write.
			byte[] regAssertionTLV = regAssertion.encode();
			TLVHelper.setTag((short) 10255, buffer, pos);
			TLVHelper.setLength((short) regAssertionTLV.length, buffer, pos + 2);
			TLVHelper.setValue(regAssertionTLV, buffer, pos + 2 + 2);
			pos += 2 + 2 + regAssertionTLV.length;
			if (keyHandle != null) {
				TLVHelper.setTag((short) 10241, buffer, pos);
				TLVHelper.setLength((short) keyHandle.length, buffer, pos + 2);
				TLVHelper.setValue(keyHandle, buffer, pos + 2 + 2);
				pos += 2 + 2 + keyHandle.length;
			}
			if (pos != buffer.length) {
				if (FIDODebug.Debug){
					Logger.e(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				}
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}
			return buffer;

		} catch (java.lang.IndexOutOfBoundsException e) {
			if (FIDODebug.Debug){
				Logger.e(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			}
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}
	/**
	 * Compares the status, the assertion and the key handle only; regAssertionTLV is not compared,
	 * so a decoded and a hand-built response can be equal.
	 */
	public boolean equal(RegisterCmdResp compare) {
		if (compare == null) {
			return false;
		}
		if (! FIDODebug.equal(statusCode,compare.getStatusCode())) {
			return false;
		}
		if (regAssertion == null) {
			if (compare.getRegAssertion() != null) {
				return false;
			}
		} else {
			if (! regAssertion.equal(compare.getRegAssertion())) {
				return false;
			}
		}
		if (! FIDODebug.equal(keyHandle,compare.getKeyHandle())) {
			return false;
		}
		return true;
	}
	public byte[] getKeyHandle() {
		return keyHandle;
	}
	public RegAssertion getRegAssertion() {
		return regAssertion;
	}

	public byte[] getRegAssertionTLV() {
		return regAssertionTLV;
	}
	public Short getStatusCode() {
		return statusCode;
	}

	public void setKeyHandle(byte[] keyHandle) {
		this.keyHandle = keyHandle;
	}
	public void setRegAssertion(RegAssertion regAssertion) {
		this.regAssertion = regAssertion;
	}

	public void setRegAssertionTLV(byte[] regAssertionTLV) {
		this.regAssertionTLV = regAssertionTLV;
	}

	public void setStatusCode(Short statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		// The byte arrays are printed element by element through Arrays.toString.
		return new StringBuilder("RegisterCmdResp [statusCode=").append(statusCode)
				.append(", regAssertion=").append(regAssertion)
				.append(", keyHandle=").append(Arrays.toString(keyHandle))
				.append(", regAssertionTLV=").append(Arrays.toString(regAssertionTLV))
				.append("]").toString();
	}
}
