/*
 * Checks that ErrorMsg picks its message table from the code's range (client, local or server)
 * and, for server codes, from the operation name too.
 */
package com.vp.fido.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorMsgTest {

	@Test
	public void eachRangeGoesToItsTable() {
		ErrorMsg msg = ErrorMsg.getInstance();
		// UAF client codes (up to 255, negatives included)
		assertEquals("사용자 취소", msg.getErrorMsg("Reg", 3));
		assertEquals("실행할 수 없는 동작입니다.", msg.getErrorMsg("Reg", -1));
		// local codes (7000 and above)
		assertEquals("전화번호가 없는 폰에서는 바이오인증 기능을 사용할 수 없습니다.", msg.getErrorMsg(null, 7000));
		// server codes, by operation
		assertEquals("정상적으로 인증되었습니다.", msg.getErrorMsg("Auth", 1200));
		assertEquals("이미 등록된 정보입니다.", msg.getErrorMsg("Reg", 1404));
		// For Auth, code 1300 gives an empty string rather than null.
		assertEquals("", msg.getErrorMsg("Auth", 1300));
	}
}
