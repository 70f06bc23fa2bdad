package etri.fido.auth.common.auth.utility;

import etri.fido.auth.common.auth.constant.AuthException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * TLV(Tag-Length-Value) 형식의 값을 처리하기 위한 함수모음 클래스
 * 
 * 
 */

public class TLVHelper {

	/**
	 * int 값을 byte 배열로 변환한다.
	 * 
	 * @param int aValue 바이트 배열로 변환하고자 하는 값
	 * @return byte[] 변환된 바이트배열
	 */
	public static byte[] convertBytes(int aValue) {
		ByteBuffer buff = ByteBuffer.allocate(4);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putInt(aValue);
		return buff.array();
	}

	/**
	 * short 값을 byte 배열로 변환한다.
	 * 
	 * @param short aValue 바이트 배열로 변환하고자 하는 값
	 * @return byte[] 변환된 바이트배열
	 */
	public static byte[] convertBytes(short aValue) {
		ByteBuffer buff = ByteBuffer.allocate(2);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putShort(aValue);
		return buff.array();
	}
	
	/**
	 * byte 배열에 있는 값을 int형으로 변환해주는 함수
	 *
	 * @param    buffer		- 조회하고자 하는 버퍼
	 * @return   int			- 버퍼를 변환한 integer 값 
	 */
	public static int getIntValue(byte[] buffer) throws AuthException {
		return getIntValue(buffer, 0);
	}

	/**
	 * byte 배열에 있는 값을 int형으로 변환해주는 함수
	 *
	 * @param    buffer		- 조회하고자 하는 버퍼
	 * @return   int			- 버퍼를 변환한 integer 값 
	 */
	public static int getIntValue(byte[] buffer, int pos) throws AuthException {
		int ret = 0;
		try {
			ret = ByteBuffer.wrap(buffer, pos, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		} catch (Exception e) {
			throw new AuthException("버퍼의 영역 밖에서 int 값을 조회함");
		}

		return ret;
	}

	/**
	 * byte 배열에 있는 값을 short형으로 변환해주는 함수
	 *
	 * @param    buffer		- 조회하고자 하는 버퍼
	 * @return   short		- 버퍼를 변환한 short 값 
	 */
	public static short getLength(byte[] buffer, int pos) throws AuthException {
		short ret = 0;
		try {
			ret = ByteBuffer.wrap(buffer, pos, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
		} catch (Exception e) {
			throw new AuthException("버퍼의 영역 밖에서 길이(short) 값을 조회함");
		}
		return ret;
	}

	/**
	 * byte 배열에 있는 값을 short형으로 변환해주는 함수
	 *
	 * @param    buffer		- 조회하고자 하는 버퍼
	 * @return   short		- 버퍼를 변환한 short 값 
	 */
	public static short getShortValue(byte[] buffer) throws AuthException {
		return getShortValue(buffer, 0);
	}

	/**
	 * byte 배열에 있는 값을 short형으로 변환해주는 함수
	 *
	 * @param    buffer		- 조회하고자 하는 버퍼
	 * @return   short		- 버퍼를 변환한 short 값 
	 */
	public static short getShortValue(byte[] buffer, int pos) throws AuthException {
		short ret = 0;
		try {
			ret = ByteBuffer.wrap(buffer, pos, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
		} catch (Exception e) {
			throw new AuthException("버퍼의 영역 밖에서 short 값을 조회함");
		}
		return ret;
	}
	
	/**
	 * 버퍼의 pos 번째부터 2바이트를 short로 변환해서 리턴
	 *
	 * @param    buffer		- 조회하고자 하는 버퍼
	 * @return   short		- 버퍼를 변환한 short 값 
	 */
	public static short getTag(byte[] buffer, int pos) throws AuthException {
		short ret = 0;
		try {
			ret = ByteBuffer.wrap(buffer, pos, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
		} catch (Exception e) {
			throw new AuthException("버퍼의 영역 밖에서 태그(2바이트) 값을 조회함");
		}
		return ret;
	}

	/**
	 * 버퍼의 pos 번째부터 length 길이 많큼의 값을 리턴해주는 함수
	 *
	 * @param    buffer		- 조회하고자 하는 버퍼
	 * @return   byte[]		- 복사한 값 (length가 0이면 null)
	 */
	public static byte[] getValue(byte[] buffer, int pos, int length) throws AuthException {
		byte[] value = null;	
		// 리턴할 값의 길이가 0보다 작을 수 없다.
		if(length < 0) throw new AuthException("입력한 length 값이 0보다 작음");
		// 길이가 0모드 어차피 빈 값이다.
		if(length == 0) return null;	
		try {
			value = new byte[length];
			System.arraycopy(buffer, pos, value, 0, length);
		} catch (Exception e) {
			throw new AuthException("버퍼의 영역 밖의 값을 복사함");
		}
		return value;
	}
	
	/**
	 * 버퍼의 pos 번째부터 4바이트를 int 값으로 변환해서 교체
	 *
	 * @param    value		- 교체할 값
	 * @param    buffer		- 교체할 대상 버퍼
	 */
	public static void setIntValue(int value, byte[] buffer, int pos) throws AuthException {
		byte[] baValue = convertBytes(value);

		try {
			// Integer.SIZE/8 is 4, which is the length produced by convertBytes(int).
			System.arraycopy(baValue, 0, buffer, pos, Integer.SIZE/8);
		} catch (Exception e) {
			throw new AuthException("버퍼의 영역 밖에 값을 설정함");
		}
	}

	/**
	 * 버퍼의 pos 번째부터 2바이트를 short길이로 변환해서 교체
	 *
	 * @param    length		- 교체할 값
	 * @param    buffer		- 교체할 대상 버퍼
	 */
	public static void setLength(short length, byte[] buffer, int pos) throws AuthException {
		setShortValue(length, buffer, pos);
	}

	/**
	 * 버퍼의 pos 번째부터 2바이트를 short 값으로 변환해서 교체
	 *
	 * @param    value		- 교체할 값
	 * @param    buffer		- 교체할 대상 버퍼
	 */
	public static void setShortValue(short value, byte[] buffer, int pos) throws AuthException {
		byte[] baValue = convertBytes(value);

		try {
			System.arraycopy(baValue, 0, buffer, pos, 2);
		} catch (Exception e) {
			throw new AuthException("버퍼의 영역 밖에 값을 설정함");
		}
	}

	/**
	 * 버퍼의 pos 번째부터 2바이트를 short 태그로 변환해서 교체
	 *
	 * @param    tag			- 교체할 값
	 * @param    buffer		- 교체할 대상 버퍼
	 */
	public static void setTag(short tag, byte[] buffer, int pos) throws AuthException {
		setShortValue(tag, buffer, pos);
	}

	/**
	 * 버퍼의 pos 번째부터 baValue 길이 많큼의 값을 byte배열에 있는 값으로 교체
	 *
	 * @param    baValue		- 교체할 값
	 * @param    buffer		- 교체할 대상 버퍼
	 */
	public static void setValue(byte[] baValue, byte[] buffer, int pos) throws AuthException {
		// A null baValue is also reported as AuthException, because the catch takes every
		// exception.
		try {
			System.arraycopy(baValue, 0, buffer, pos, baValue.length);
		} catch (Exception e) {
			throw new AuthException("버퍼의 영역 밖에 값을 설정함");
		}
	}
}
