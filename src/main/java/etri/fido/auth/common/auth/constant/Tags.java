package etri.fido.auth.common.auth.constant;

/**
 * UAF 인증 모드 값 (Assertion Info의 Authentication Mode).
 */
public class Tags {
	// 사용자가 명시적으로 검증됨
	public static final byte Value_User_Explicitly_Verified = 1;
	// 사용자가 트랜잭션 내용을 명시적으로 확인함
	public static final byte Value_User_Explicitly_Confirm_Tranaction_Content = 2;
}
