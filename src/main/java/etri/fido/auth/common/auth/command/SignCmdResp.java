/*
 * Converts a sign-command response between its tag-length-value byte form and an object, in both
 * directions. Each element is a 2-byte tag, then a 2-byte length, then the value. The decoder
 * checks the outer response tag and the status-code element, then reads one of two bodies: a run
 * of user-name/key-handle entries or one authenticator assertion. The encoder sizes the whole
 * buffer up front with calcTLVSize, which validates the fields first. It then writes the same
 * layout and checks that the bytes written match that size.
 */
package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.assertion.AuthAssertion;
import etri.fido.auth.common.auth.assertion.AuthAssertionDecoder;
import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.ByteHelper;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.ArrayList;
import java.util.Arrays;

public class SignCmdResp {
  private final static String TAG =
      SignCmdResp.class.getSimpleName();

  /**
   * Boxed so that null means "not set yet"; checkFieldsValid rejects null before any sizing or
   * encoding.
   */
  private Short statusCode;
  /**
   * When the status is zero, exactly one of userNameKeyHandles and authAssertion must be non-null,
   * or checkFieldsValid throws.
   */
  private UserNameKeyHandle[] userNameKeyHandles;
  private AuthAssertion authAssertion;
  /**
   * Raw assertion value bytes kept only by decode; encode ignores this field and re-encodes
   * authAssertion instead.
   */
  private byte[] authAssertionTLV;
  
  
  /**
   * Accepts only a buffer made of the outer response header, then a status element whose value is
   * exactly 2 bytes, then for status 0 one body with nothing after it; any mismatch or
   * out-of-range read ends in AuthException.
   */
  public static SignCmdResp decode(byte[] tlv) throws AuthException {
    try {
      SignCmdResp resp = new SignCmdResp();
      int pos = 0;
      
      if (tlv==null) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "\uB514\uCF54\uB529\uD560 TLV\uAC00 null\uC784");
        throw new AuthException();
      }
    
      // Every element's tag sits at pos, its length at pos+2 and its value from pos+4.
      short tag = TLVHelper.getTag(tlv, pos);
      
      // Tag_UAFV1_Sign_Cmd_Response
      if (tag!=13827) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "첫번째 태그가 Tag_UAFV1_Sign_Cmd_Response가 아님");
        throw new AuthException("첫번째 태그가 Tag_UAFV1_Sign_Cmd_Response가 아님");
      }
      
      short length = TLVHelper.getLength(tlv, pos+2);

      // The outer length counts everything after its own 4-byte header, so the buffer must be
      // exactly length+4 bytes long.
      if (length+4!=tlv.length) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "TLV의 길이 필드 값이 잘 못됨");
        throw new AuthException("TLV의 길이 필드 값이 잘 못됨");
      }

      pos = pos + 4;
      tag = TLVHelper.getTag(tlv, pos);
      
      // Tag_UAFV1_Status_Code
      if (tag!=10248) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "TLV에 상태코드가 없음");
        throw new AuthException("TLV에 상태코드가 없음");
      }
      
      length = TLVHelper.getLength(tlv, pos+2);
      
      if (length!=2) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "TLV에 상태코드 길이가 2가 아님");
        throw new AuthException("TLV에 상태코드 길이가 2가 아님");
      }
      
      short statusCode = TLVHelper.getShortValue(tlv, pos+4);
      
      resp.setStatusCode(statusCode);
      
      // A nonzero status returns a response holding only the status; any bytes after the status
      // element are not examined.
      if (statusCode!=0) 
        return resp;
      
      pos = pos + 4 + length;
      
      tag = TLVHelper.getTag(tlv, pos);
      
      // tag_UAFV1_KeyHandle_Accessor[]
      if (tag==14338) {
        
        ArrayList<UserNameKeyHandle> nameHandleList = new ArrayList<>();
        
        do {
          length = TLVHelper.getLength(tlv, pos+2);
          // The copy keeps the entry's 4-byte header, because UserNameKeyHandle.decode checks its
          // own tag and length against the array it is given.
          byte[] nameHandleTLV = ByteHelper.copyByteArray(tlv, pos, length+4);
          
          UserNameKeyHandle nameHandle = UserNameKeyHandle.decode(nameHandleTLV);

          nameHandleList.add(nameHandle);
          
          pos += 4 + length;
          
          // Stops at the end of the buffer so no tag is read past it; a different tag also ends
          // the loop, and the position check below then rejects the leftover bytes.
          if (pos==tlv.length)
            break;
          
          tag = TLVHelper.getTag(tlv, pos);

        } while (tag==14338);
        
        UserNameKeyHandle[] nameHandles = new UserNameKeyHandle[] {};
        resp.setUserNameKeyHandles(nameHandleList.toArray(nameHandles));
        
      } else if (tag==10255) { // Tag_UAFV1_Auth_Assertion
        length = TLVHelper.getLength(tlv, pos+2);
        // Only the value is passed on, with the assertion header stripped, and the same slice is
        // stored as authAssertionTLV.
        byte[] authAssertionTLV = ByteHelper.copyByteArray(tlv, pos+4, length);
        
        AuthAssertionDecoder decoder = new AuthAssertionDecoder();
        AuthAssertion authAssertion = decoder.decode(authAssertionTLV);
        resp.setAuthAssertion(authAssertion);
        
        resp.setAuthAssertionTLV(authAssertionTLV);
        pos = pos + 4 + authAssertionTLV.length;
        
      } else {
        if (FIDODebug.Debug)
          Logger.e(TAG, "정의되지 않은 태그가 있음");
        throw new AuthException("정의되지 않은 태그가 있음");
      }
      
      // 디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림
      if (pos!=tlv.length) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
        throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
      }

      // Reached only when the body ended exactly at the last byte of the buffer.
      return resp;
      
    } catch (IndexOutOfBoundsException e) {
      // Lengths that point past the buffer end up here and are reported as AuthException instead
      // of an index error.
      if (FIDODebug.Debug)
        Logger.e(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
      throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
    }
  }
  
  /**
   * Total encoded size: 4 for the outer header plus 6 for the status element, then the body if the
   * status is zero; for example, one entry with a 3-byte name and a 5-byte key gives 10 + 20 = 30.
   */
  private short calcTLVSize() throws AuthException {
    checkFieldsValid();
    
    short size = 0;
    
    size += 4; // Tag_UAFV1_Sign_Cmd_Response header
    size += 4 + 2; // StatusCode
    
    if (statusCode!=0) 
      return size;
    
    if (userNameKeyHandles!=null) {
      
      for (int i=0;i<this.userNameKeyHandles.length;i++) {
        // Each entry's own size already includes its 4-byte header, unlike the assertion below,
        // which needs 4 added here.
        size += userNameKeyHandles[i].calcTLVSize();
      }
      
    } else { // authAssertion!=null
      
      size += 4 + authAssertion.calcTLVSize();
      
    } 
    
    return size;
  }
  
  /**
   * A nonzero status is valid with no body; a zero status needs exactly one of the two bodies.
   */
  boolean checkFieldsValid() throws AuthException {
    if (statusCode==null) {
      if (FIDODebug.Debug)
        Logger.e(TAG, "statusCode가 null임");
      throw new AuthException("statusCode가 null임");
    }

    if (statusCode!=0) 
      return true;
    
    if (userNameKeyHandles!=null&&
        authAssertion!=null) {
      if (FIDODebug.Debug)
        Logger.e(TAG, "userNameKeyHandles과 authAssertion이 둘 다 설정되어 있음");
      throw new AuthException("userNameKeyHandles과 authAssertion이 둘 다 설정되어 있음");
    } else if (userNameKeyHandles==null&&
               authAssertion==null) {
      if (FIDODebug.Debug)
        Logger.e(TAG, "userNameKeyHandles과 authAssertion이 둘 다 설정되어 있지 않음");
      throw new AuthException("userNameKeyHandles과 authAssertion이 둘 다 설정되어 있지 않음");
    }
    
    return true;
  }
  
  public byte[] encode() throws AuthException {
    try {
      
      // calcTLVSize validates the fields first, so an incomplete object fails before anything is
      // written.
      short length = calcTLVSize();
      byte[] buffer = new byte[length];
      int pos = 0;
      
      // Tag_UAFV1_Sign_Cmd_Response
      TLVHelper.setTag((short) 13827, buffer, pos);

      // The outer length leaves out its own 4-byte header; in the 30-byte example it is 26.
      TLVHelper.setLength((short) (length-4), buffer, pos+2);
      
      pos += 4;

      // Tag_UAFV1_Status_Code
      TLVHelper.setTag((short) 10248, buffer, pos);
      
      TLVHelper.setLength((short) 2, buffer, pos+2);
      
      TLVHelper.setShortValue(statusCode, buffer, pos+4);

      // For a nonzero status the buffer is exactly the 10 bytes already written, since calcTLVSize
      // stopped at the status too.
      if (statusCode!=0) 
        return buffer;
      
      pos += 4 + 2;
      
      if (userNameKeyHandles!=null) {
        for (int i=0;i<this.userNameKeyHandles.length;i++) {
          byte[] userNameKeyHandleTLV = userNameKeyHandles[i].encode();
          TLVHelper.setValue(userNameKeyHandleTLV, buffer, pos);
          pos += userNameKeyHandleTLV.length;
        }
      } else { // authAssertion!=null
        
        // Encoded separately from calcTLVSize, so the final position check catches any
        // disagreement between the two sizes.
        byte[] authAssertionTLV = authAssertion.encode(); 

        // Tag_UAFV1_Auth_Assertion
        TLVHelper.setTag((short) 10255, buffer, pos);

        TLVHelper.setLength((short) authAssertionTLV.length, buffer, pos+2);

        TLVHelper.setValue(authAssertionTLV, buffer, pos+4);
        
        pos += 4 + authAssertionTLV.length;
      } 
      
      // 인코딩버퍼의 크기와 인코딩된 요소의 크기합이 서로 틀림
      if (pos!=buffer.length) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
        throw new AuthException("인코딩된 TLV 크기와 인코딩된 요소들의 크기 합이 서로 틀림");
      }
      
      return buffer;
      
    } catch (IndexOutOfBoundsException e) {
      if (FIDODebug.Debug)
        Logger.e(TAG, "인코딩 버퍼 밖의 영역에 값을 설정하려함");
      throw new AuthException("인코딩 버퍼 밖의 영역에 값을 설정하려함");
    }
  }
  
  /**
   * Compares the status and then only the body this object holds; authAssertionTLV is never
   * compared.
   */
  public boolean equal(SignCmdResp compare) {
    if (compare==null) return false;
    if (!FIDODebug.equal(statusCode, compare.getStatusCode())) return false;
    // userNameKeyHandles과 authAssertion 둘 중 하나만 설정되어 있어야 한다.
    if (userNameKeyHandles!=null) {
      if (!FIDODebug.equal(userNameKeyHandles, compare.getUserNameKeyHandles())) return false;
    } else if (authAssertion==null) {
      // an error response (status other than 0) carries neither
      if (compare.getAuthAssertion()!=null) return false;
    } else {
      if (!authAssertion.equal(compare.getAuthAssertion())) return false;
    }
    return true;
  }
  
  public AuthAssertion getAuthAssertion() {
    return authAssertion;
  }
  
  public byte[] getAuthAssertionTLV() {
    return authAssertionTLV;
  }
  
  /**
   * Unboxing throws NullPointerException if no status has been set.
   */
  public short getStatusCode() {
    return statusCode;
  }

  /**
   * Adds 2 for the status value, then 4 once plus, for each entry, 2 plus the name length and 2
   * plus the key-handle length, then 4 plus the encoded assertion length; both bodies count if
   * both are set, whatever the status is.
   */
  public short getTagValue_Length() {
    int length = 0;

    length += 2; // statusCode

    if (userNameKeyHandles!=null) { // Tag_UAFV1_KeyHandle_Accessor

      length += 4;
      
      for (int i=0;i<userNameKeyHandles.length;i++) {
        length += 2 + userNameKeyHandles[i].getUserName().length;
        length += 2 + userNameKeyHandles[i].getKeyHandle().length;
      }
    }

    if (authAssertion!=null) {
      
      // 인코딩된 AuthAssertion의 크기를 구하여야 한다.
      byte[] assertion = null;
      try {
        assertion = authAssertion.encode();
      } catch (AuthException e) {
        // An assertion that cannot be encoded makes the whole result 0.
        return 0;
      }
      
      length += 4 + assertion.length; // Tag_UAFV1_Auth_Assertion
    }
    
    return (short) length;
  }
  
  public UserNameKeyHandle[] getUserNameKeyHandles() {
    return userNameKeyHandles;
  }

  public void setAuthAssertion(AuthAssertion authAssertion) {
    this.authAssertion = authAssertion;
  }
  
  /**
   * Package-private; only decode in this package sets it.
   */
  void setAuthAssertionTLV(byte[] authAssertionTLV) {
    this.authAssertionTLV = authAssertionTLV;
  }
  
  public void setStatusCode(short statusCode) {
    this.statusCode = statusCode;
  }

  public void setUserNameKeyHandles(UserNameKeyHandle[] userNameKeyHandles) {
    this.userNameKeyHandles = userNameKeyHandles;
  }
  
  @Override
  public String toString() {
    return "SignCmdResp [statusCode=" + statusCode + ", userNameKeyHandles=" + Arrays.toString(userNameKeyHandles) + ", authAssertion=" + authAssertion + ", authAssertionTLV=" + Arrays.toString(authAssertionTLV) + "]";
  }
}
