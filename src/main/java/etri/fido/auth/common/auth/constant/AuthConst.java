package etri.fido.auth.common.auth.constant;

/**
 * 인증장치 상수.
 */
public class AuthConst {
	// UAF Assertion Scheme "UAFV1TLV" (8 바이트)
	public static final byte[] Assertion_Scheme = { 'U', 'A', 'F', 'V', '1', 'T', 'L', 'V' };
}
