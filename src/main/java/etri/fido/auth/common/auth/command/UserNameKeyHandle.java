/*
 * Encodes and decodes one user-name/key-handle pair as a nested tag-length-value element. The
 * element's outer header wraps a user-name element followed by a key-handle element, always in
 * that order. encode sizes the buffer with calcTLVSize, which first requires both arrays to be
 * non-null, and then checks that the bytes written fill that size exactly. SignCmdResp uses these
 * methods for each entry in its response body.
 */
package etri.fido.auth.common.auth.command;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.auth.constant.AuthException;
import etri.fido.auth.common.auth.utility.TLVHelper;
import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.util.Arrays;

public class UserNameKeyHandle {
  private final static String TAG =
      UserNameKeyHandle.class.getSimpleName();

  /**
   * Both arrays are stored by reference as given, through the constructor or the setters.
   */
  private byte[] userName;
  private byte[] keyHandle;

  
  /**
   * The input must be exactly one entry, header included: the outer tag and length, then the
   * user-name element, then the key-handle element, with no bytes left over.
   */
  public static UserNameKeyHandle decode(byte[] tlv) throws AuthException {
    try {
      UserNameKeyHandle nameHandle = new UserNameKeyHandle();
      int pos = 0;
      
      if (tlv==null) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "디코딩할 TLV가 null임");
        throw new AuthException();
      }

      short tag = TLVHelper.getTag(tlv, pos);
      
      // Tag_UserName_and_KeyHandle
      if (tag!=14338) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "태그가 Tag_UserName_and_KeyHandle가 아님");
        throw new AuthException("태그가 Tag_UserName_and_KeyHandle가 아님");
      }

      short length = TLVHelper.getLength(tlv, pos+2);
      
      // The outer length has to cover every byte after the 4-byte header.
      if (length+4!=tlv.length) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "Tag_UserName_and_KeyHandle의 길이 필드 값이 잘 못됨");
        throw new AuthException("Tag_UserName_and_KeyHandle의 길이 필드 값이 잘 못됨");
      }
      
      pos += 4;

      tag = TLVHelper.getTag(tlv, pos);
      
      // Tag_UserName
      if (tag!=10246) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "태그가 Tag_UserName이 아님");
        throw new AuthException("태그가 Tag_UserName이 아님");
      }

      length = TLVHelper.getLength(tlv, pos+2);
      
      // A length pointing past the buffer raises an index error, which the catch below reports as
      // AuthException.
      nameHandle.setUserName(TLVHelper.getValue(tlv, pos+4, length));
      
      pos += 4 + length;

      
      tag = TLVHelper.getTag(tlv, pos);
      
      // Tag_KeyHandle
      if (tag!=10241) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "태그가 Tag_KeyHandle이 아님");
        throw new AuthException("태그가 Tag_KeyHandle이 아님");
      }

      length = TLVHelper.getLength(tlv, pos+2);
      
      nameHandle.setKeyHandle(TLVHelper.getValue(tlv, pos+4, length));
      
      pos += 4 + length;
      
      // 디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림
      if (pos!=tlv.length) {
        if (FIDODebug.Debug)
          Logger.e(TAG, "디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
        throw new AuthException("디코딩 버퍼의 크기와 디코딩된 요소의 크기 합이 서로 틀림");
      }
      
      // Reached only when the two child elements end exactly at the buffer's end.
      return nameHandle;
      
    } catch (IndexOutOfBoundsException e) {
      if (FIDODebug.Debug)
        Logger.e(TAG, "디코딩 TLV 영역 밖의 데이타에 접근함");
      throw new AuthException("디코딩 TLV 영역 밖의 데이타에 접근함");
    }
  }
  
  public UserNameKeyHandle() {
  }
  
  public UserNameKeyHandle(byte[] userName, byte[] keyHandle) {
    this.userName = userName;
    this.keyHandle = keyHandle;
  }

  /**
   * For a 3-byte name and a 5-byte key this is 4 + (4+3) + (4+5) = 20.
   */
  short calcTLVSize() throws AuthException {
    checkFieldsValid();
    
    short size = 0;
    
    size += 4; // UserNameKeyHandle.header
    size += 4 + userName.length; // Tag_UserName
    size += 4 + keyHandle.length; // Tag_KeyHandle
    
    return size;
  }
  
  boolean checkFieldsValid() throws AuthException {
    if (userName==null) {
      if (FIDODebug.Debug)
        Logger.e(TAG, "userName이 null임");
      throw new AuthException("userName이 null임");
    }
    if (keyHandle==null) {
      if (FIDODebug.Debug)
        Logger.e(TAG, "keyHandle이 null임");
      throw new AuthException("keyHandle이 null임");
    }
    
    return true;
  }
  
  /**
   * Writes the header and both children into a buffer of exactly calcTLVSize bytes; missing fields
   * fail in calcTLVSize before any allocation.
   */
  public byte[] encode() throws AuthException {
    try {
      short length = calcTLVSize();
      byte[] buffer = new byte[length];
      int pos = 0;
      
      // Tag_UserName_and_KeyHandle
      TLVHelper.setTag((short) 14338, buffer, pos);
      // The outer length excludes its own header, so it is 16 for the 20-byte example.
      TLVHelper.setLength((short) (length-4), buffer, pos+2);
      
      pos += 4;
      
      // Tag_UserName
      TLVHelper.setTag((short) 10246, buffer, pos);
      TLVHelper.setLength((short) userName.length, buffer, pos+2);
      TLVHelper.setValue(userName, buffer, pos+4);
      
      pos += 4 + userName.length;
      
      // Tag_KeyHandle
      TLVHelper.setTag((short) 10241, buffer, pos);
      TLVHelper.setLength((short) keyHandle.length, buffer, pos+2);
      TLVHelper.setValue(keyHandle, buffer, pos+4);
      
      pos += 4 + keyHandle.length;
      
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
   * Equal only when both the name and the key-handle arrays match according to FIDODebug.equal.
   */
  public boolean equal(UserNameKeyHandle compare) {
    if (compare==null) return false;
    if (!FIDODebug.equal(userName, compare.getUserName())) return false;
    if (!FIDODebug.equal(keyHandle, compare.getKeyHandle())) return false;
    return true;
  }
  
  
  public byte[] getKeyHandle() {
    return keyHandle;
  }
  
  public byte[] getUserName() {
    return userName;
  }
  
  public void setKeyHandle(byte[] keyHandle) {
    this.keyHandle = keyHandle;
  }
  
  public void setUserName(byte[] userName) {
    this.userName = userName;
  }

  @Override
  public String toString() {
    return "UserNameKeyHandle [userName=" + Arrays.toString(userName) + ", keyHandle=" + Arrays.toString(keyHandle) + "]";
  }
}
