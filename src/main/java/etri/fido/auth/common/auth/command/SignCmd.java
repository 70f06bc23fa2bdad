/*
 * Converts a UAF sign command between its object form and a tag-length-value byte layout, where
 * each element is a 2-byte tag, a 2-byte length and then the value. decode walks a buffer in a
 * fixed element order, peeking at the next tag to tell whether an optional element is present, and
 * fills a new instance through its setters. encode first calls calcTLVSize, which also checks the
 * mandatory fields through checkFieldsValid. It then allocates exactly that many bytes and writes
 * the elements in the same order decode expects.
 */
package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.ByteHelper;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the fields of one sign command; every field is null until set, and the setters and getters
 * pass array references without copying.
 */
public class SignCmd {
	
	private static final String TAG = SignCmd.class.getSimpleName();
	
	// MUST : Should be 1 Byte in hex format. The index of the Authenticator metadata information within the AuthenticatorInfo array previously returned from GetInfo/ Discover command.
	private Byte authenticatorIndex;
	// MAY : String that uniquely identifies the application on whose behalf the operation is performed.
	private byte[] appId;
	// MUST : Random challenge received from the FIDO Server as a bas64 url-safe encoded string.
	private byte[] finalChallenge;
	// MAY : A cryptographic digest of the transaction confirmation display content. Might be omitted if no transaction confirmation display is used.
	private byte[] transactionContent;
	// MUST : This field contains the access token used to verify the validity of the KeyHandle signed object returned to a relying party on the last successful RegisterCmd operation
	private byte[] kHAccessToken;
	// MAY : The VerifyToken as assertion that the current authenticator receives for authorizing the current authentication request.
	private byte[] userVerifyToken;
	// MUST : List (array) of KeyHandles
	private byte[][] keyHandles;
	
	/**
	 * Parses one complete sign command buffer. An element out of order, a header length that does
	 * not match the buffer, or bytes left after the last key handle ends with AuthException, and
	 * an IndexOutOfBoundsException from reading past the end is rethrown as AuthException too.
	 */
	public static SignCmd decode(byte[] tlv) throws AuthException {
		try {
			SignCmd cmd = new SignCmd();
			int pos = 0;
			
			// The null check comes before any read, so a null buffer ends with AuthException
			// before TLVHelper is touched.
			if (tlv == null) {
				if (FIDODebug.Debug) Logger.e(TAG, "디코딩할 TLV가 null임");
				throw new AuthException();
			}
			
			// Tag_UAFV1_Sign_Cmd
			short tag = TLVHelper.getTag(tlv, pos);
			if (tag != 13315) {
				if (FIDODebug.Debug) Logger.e(TAG, "첫번째 태그가 Tag_UAFV1_Sign_Cmd가 아님");
				throw new AuthException("첫번째 태그가 Tag_UAFV1_Sign_Cmd가 아님");
			}
			short length = TLVHelper.getLength(tlv, pos + 2);
			// The header length counts only the bytes after the 4-byte header, so a 30-byte buffer
			// must declare 26.
			if (4 + length != tlv.length) {
				if (FIDODebug.Debug) Logger.e(TAG, "TLV의 길이 필드 값이 잘못됨");
				throw new AuthException("TLV의 길이 필드 값이 잘못됨");
			}
			pos += 4;

			// Tag_Authenticator_Index
			tag = TLVHelper.getTag(tlv, pos);
			if (tag != 10253) {
				if (FIDODebug.Debug) Logger.e(TAG, "태그가 Tag_Authenticator_Index가 아님");
				throw new AuthException("태그가 Tag_Authenticator_Index가 아님");
			}
			length = TLVHelper.getTag(tlv, pos + 2);
			// The index value must be exactly one byte, taken from the byte right after this
			// element's 4-byte header.
			if (length != 1) {
				if (FIDODebug.Debug) Logger.e(TAG, "Authenticator Index 길이가 1이 아님");
				throw new AuthException("Authenticator Index 길이가 1이 아님");
			}
			cmd.setAuthenticatorIndex(tlv[pos + 4]);
			pos += (4 + length);

			// Tag_AppID (optional)
			tag = TLVHelper.getTag(tlv, pos);
			// Optional elements are found by peeking at the tag. When one is present, its value is
			// stored and the next tag is read, so the following mandatory check sees the element
			// after it.
			if (tag == 10244) {
				length = TLVHelper.getTag(tlv, pos + 2);
				cmd.setAppId(TLVHelper.getValue(tlv, pos + 4, length));
				pos += (4 + length);
				tag = TLVHelper.getTag(tlv, pos);
			}

			// Tag_Final_Challenge
			if (tag != 11786) {
				if (FIDODebug.Debug) Logger.e(TAG, "태그가 Tag_Final_Challenge가 아님");
				throw new AuthException("태그가 Tag_Final_Challenge가 아님");
			}
			// No length rule is applied to the challenge; any length that fits in the buffer is
			// accepted.
			length = TLVHelper.getTag(tlv, pos + 2);
			cmd.setFinalChallenge(TLVHelper.getValue(tlv, pos + 4, length));
			pos += (4 + length);

			// Tag_Transaction_Content (optional)
			tag = TLVHelper.getTag(tlv, pos);
			if (tag == 10256) {
				length = TLVHelper.getTag(tlv, pos + 2);
				cmd.setTransactionContent(TLVHelper.getValue(tlv, pos + 4, length));
				pos += (4 + length);
				tag = TLVHelper.getTag(tlv, pos);
			}

			// Tag_KeyHandle_Access_Token
			if (tag != 10245) {
				if (FIDODebug.Debug) Logger.e(TAG, "태그가 Tag_KeyHandle_Access_Token가 아님");
				throw new AuthException("태그가 Tag_KeyHandle_Access_Token가 아님");
			}
			length = TLVHelper.getTag(tlv, pos + 2);
			cmd.setKHAccessToken(TLVHelper.getValue(tlv, pos + 4, length));
			pos += (4 + length);

			// A buffer may end right after the access token; the verify token and key handles are
			// then left null.
			if (pos == tlv.length) {
				cmd.setUserVerifyToken(null);
				cmd.setKeyHandles(null);
				return cmd;
			}

			// Tag_UserVerify_Token (optional)
			tag = TLVHelper.getTag(tlv, pos);
			if (tag == 10243) {
				length = TLVHelper.getTag(tlv, pos + 2);
				cmd.setUserVerifyToken(TLVHelper.getValue(tlv, pos + 4, length));
				pos += (4 + length);
				// A buffer may also end right after the verify token, with no key handles.
				if (pos == tlv.length) {
					cmd.setKeyHandles(null);
					return cmd;
				}
				tag = TLVHelper.getTag(tlv, pos);
			}

			// Tag_KeyHandle (one or more)
			if (tag != 10241) {
				if (FIDODebug.Debug) Logger.e(TAG, "태그가 Tag_KeyHandle가 아님");
				throw new AuthException("태그가 Tag_KeyHandle가 아님");
			}
			ArrayList<byte[]> keyHandleList = new ArrayList<byte[]>();
			// Collects consecutive KeyHandle elements. The loop stops at the buffer end or at the
			// first different tag, and in the second case the length check below rejects the
			// leftover bytes.
			while (true) {
				length = TLVHelper.getLength(tlv, pos + 2);
				byte[] keyHandle = ByteHelper.copyByteArray(tlv, pos + 4, length);
				keyHandleList.add(keyHandle);
				pos += 4 + length;
				if (pos == tlv.length) {
					break;
				}
				tag = TLVHelper.getTag(tlv, pos);
				if (tag != 10241) {
					break;
				}
			}
			// toArray with an empty array returns a new array sized to the list.
			byte[][] keyHandles = new byte[0][0];
			cmd.setKeyHandles(keyHandleList.toArray(keyHandles));

			if (pos != tlv.length) {
				if (FIDODebug.Debug) Logger.e(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
				throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
			}

			return cmd;

		} catch (IndexOutOfBoundsException e) {
			if (FIDODebug.Debug) Logger.e(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
			throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
		}
	}

	/**
	 * Sums 4 header bytes plus the value length for each element that will be written; null
	 * optional fields add nothing. Example: an index, a 32-byte challenge, a 32-byte access token
	 * and one 16-byte key handle give 4 + 5 + 36 + 36 + 20 = 101.
	 */
	short calcTLVSize() throws AuthException {
		checkFieldsValid();

		short size = 0;

		size += 4;	// Tag_UAFV1_Sign_Cmd + length

		size += (4 + 1);	// Tag_Authenticator_Index(fixed size, value SHALL have only 1-byte)

		if (appId != null) {
			size += (4 + appId.length);	// Tag_AppID + length
		}

		size += (4 + finalChallenge.length);	// Tag_Final_Challenge + length

		if (transactionContent != null) {
			size += (4 + transactionContent.length);	// Tag_Transaction_Content + length
		}

		size += (4 + kHAccessToken.length);	// Tag_KeyHandle_Access_Token + length

		if (userVerifyToken != null) {
			size += (4 + userVerifyToken.length);	// Tag_UserVerify_Token + length
		}

		if (keyHandles != null) {
			for (int i = 0; i < keyHandles.length; i++) {
				size += (4 + keyHandles[i].length);	// Tag_KeyHandle + length
			}
		}

		return size;
	}

	/**
	 * Only the index, final challenge and access token are required. It throws on the first
	 * missing one in that order and otherwise returns true.
	 */
	boolean checkFieldsValid() throws AuthException {
		if (authenticatorIndex == null) {
			if (FIDODebug.Debug) Logger.e(TAG, "authenticatorInfo가 null임");
			throw new AuthException("authenticatorInfo가 null임");
		}
		if (finalChallenge == null) {
			if (FIDODebug.Debug) Logger.e(TAG, "finalChallenge가 null임");
			throw new AuthException("finalChallenge가 null임");
		}
		if (kHAccessToken == null) {
			if (FIDODebug.Debug) Logger.e(TAG, "kHAccessToken가 null임");
			throw new AuthException("kHAccessToken가 null임");
		}
		return true;
	}

	/**
	 * Produces the byte form that decode reads back, so the element order written here must match
	 * the order decode checks.
	 */
	public byte[] encode() throws AuthException {
		try {
			short length = calcTLVSize();
			byte[] buffer = new byte[length];
			int pos = 0;

			// Tag_UAFV1_Sign_Cmd
			TLVHelper.setTag((short) 13315, buffer, pos);
			// The header length excludes the header itself, so for the 101-byte example it is 97.
			TLVHelper.setLength((short) (length - 4), buffer, pos + 2);
			pos += 4;

			// Tag_Authenticator_Index
			TLVHelper.setTag((short) 10253, buffer, pos);
			TLVHelper.setLength((short) 1, buffer, pos + 2);
			// The Byte is unboxed here; checkFieldsValid, called through calcTLVSize, has already
			// rejected a null index.
			buffer[pos + 4] = this.authenticatorIndex;
			pos += 5;

			if (appId != null) {
				// Tag_AppID
				TLVHelper.setTag((short) 10244, buffer, pos);
				TLVHelper.setLength((short) appId.length, buffer, pos + 2);
				TLVHelper.setValue(appId, buffer, pos + 4);
				pos += (4 + appId.length);
			}

			// Tag_Final_Challenge
			TLVHelper.setTag((short) 11786, buffer, pos);
			TLVHelper.setLength((short) finalChallenge.length, buffer, pos + 2);
			TLVHelper.setValue(finalChallenge, buffer, pos + 4);
			pos += (4 + finalChallenge.length);

			if (transactionContent != null) {
				// Tag_Transaction_Content
				TLVHelper.setTag((short) 10256, buffer, pos);
				TLVHelper.setLength((short) transactionContent.length, buffer, pos + 2);
				TLVHelper.setValue(transactionContent, buffer, pos + 4);
				pos += (4 + transactionContent.length);
			}

			// Tag_KeyHandle_Access_Token
			TLVHelper.setTag((short) 10245, buffer, pos);
			TLVHelper.setLength((short) kHAccessToken.length, buffer, pos + 2);
			TLVHelper.setValue(kHAccessToken, buffer, pos + 4);
			pos += (4 + kHAccessToken.length);
			
			if (userVerifyToken != null) {
				// Tag_UserVerify_Token
				TLVHelper.setTag((short) 10243, buffer, pos);
				TLVHelper.setLength((short) userVerifyToken.length, buffer, pos + 2);
				TLVHelper.setValue(userVerifyToken, buffer, pos + 4);
				pos += (4 + userVerifyToken.length);
			}

			// A null or empty keyHandles writes no KeyHandle element, and decoding such a buffer
			// leaves keyHandles null.
			if (keyHandles != null) {
				for (int i = 0; i < keyHandles.length; i++) {
					// Tag_KeyHandle
					TLVHelper.setTag((short) 10241, buffer, pos);
					TLVHelper.setLength((short) keyHandles[i].length, buffer, pos + 2);
					TLVHelper.setValue(keyHandles[i], buffer, pos + 4);
					pos += (4 + keyHandles[i].length);
				}
			}
			
			// Catches any disagreement between calcTLVSize and the writes above; both must change
			// together when an element is added or resized.
			if (pos != buffer.length) {
				if (FIDODebug.Debug) Logger.e(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
				throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
			}

			return buffer;
		} catch (IndexOutOfBoundsException e) {
			if (FIDODebug.Debug) Logger.e(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
			throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
		}
	}

	/**
	 * Compares every field by value through FIDODebug.equal and returns false at the first
	 * difference or for a null argument. It does not override Object.equals.
	 */
	public boolean equal(SignCmd compare) {
		if (compare == null) return false;
		if (!FIDODebug.equal(appId, compare.getAppId())) return false;
		if (!FIDODebug.equal(authenticatorIndex, compare.getAuthenticatorIndex())) return false;
		if (!FIDODebug.equal(finalChallenge, compare.getFinalChallenge())) return false;
		if (!FIDODebug.equal(kHAccessToken, compare.getKHAccessToken())) return false;
		if (!FIDODebug.equal(transactionContent, compare.getTransactionContent())) return false;
		if (!FIDODebug.equal(userVerifyToken, compare.getUserVerifyToken())) return false;
		if (!FIDODebug.equal(keyHandles, compare.getKeyHandles())) return false;
		return true;
	}
	
	public byte[] getAppId() {
		return appId;
	}
	public Byte getAuthenticatorIndex() {
		return authenticatorIndex;
	}
	public byte[] getFinalChallenge() {
		return finalChallenge;
	}
	public byte[][] getKeyHandles() {
		return keyHandles;
	}
	public byte[] getKHAccessToken() {
		return kHAccessToken;
	}
	public byte[] getTransactionContent() {
		return transactionContent;
	}
	public byte[] getUserVerifyToken() {
		return userVerifyToken;
	}
	
	/**
	 * Adds 2 plus the length of each key handle. For example, handles of 16 and 20 bytes give 18 +
	 * 22 = 40; a null array gives 0, and the int total is cast to short.
	 */
	public short getValueLength_KeyHandles() {
		int length = 0;
		if (keyHandles != null) {
			for (int i = 0; i < keyHandles.length; i++) {
				length += 2 + keyHandles[i].length;
			}
		}
		return (short) length;
	}
	public void setAppId(byte[] appId) {
		this.appId = appId;
	}
	public void setAuthenticatorIndex(Byte authenticatorIndex) {
		this.authenticatorIndex = authenticatorIndex;
	}
	public void setFinalChallenge(byte[] finalChallenge) {
		this.finalChallenge = finalChallenge;
	}
	/**
	 * Stores the given array reference as is; decode passes null here when no KeyHandle element is
	 * present.
	 */
	public void setKeyHandles(byte[][] keyHandles) {
		this.keyHandles = keyHandles;
	}
	public void setKHAccessToken(byte[] kHAccessToken) {
		this.kHAccessToken = kHAccessToken;
	}
	public void setTransactionContent(byte[] transactionContent) {
		this.transactionContent = transactionContent;
	}
	public void setUserVerifyToken(byte[] userVerifyToken) {
		this.userVerifyToken = userVerifyToken;
	}

	/**
	 * The byte arrays print as lists of signed bytes. keyHandles is two-dimensional and is printed
	 * with Arrays.toString, so each inner handle appears as an array reference rather than its
	 * bytes.
	 */
	@Override
	public String toString() {
		return "SignCmd [authenticatorIndex=" + authenticatorIndex + ", appId=" + Arrays.toString(appId)
				+ ", finalChallenge=" + Arrays.toString(finalChallenge) + ", transactionContent="
				+ Arrays.toString(transactionContent) + ", kHAccessToken=" + Arrays.toString(kHAccessToken)
				+ ", userVerifyToken=" + Arrays.toString(userVerifyToken) + ", keyHandles="
				+ Arrays.toString(keyHandles) + "]";
	}
}
