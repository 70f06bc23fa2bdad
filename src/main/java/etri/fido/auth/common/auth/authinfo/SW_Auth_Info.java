/*
 * Defines fixed identifiers for seven software authenticator variants, pairing each name string
 * with an AAID string and that AAID's bytes by matching constant names.
 */
package etri.fido.auth.common.auth.authinfo;

public class SW_Auth_Info {
	
	/**
	 * Name constants cover secp256r1, RSASSA and secp256k1 signatures in raw or DER form, and
	 * secp256r1 raw has a second entry.
	 */
	public static final String SECP256R1_RAW_NAME ="secp256r1_raw";
	public static final String SECP256R1_RAW_NAME2 ="secp256r1_raw2";
	public static final String SECP256R1_DER_NAME ="secp256r1_der";
	public static final String RSASSA_RAW_NAME = "rsassa_raw";
	public static final String RSASSA_DER_NAME = "rsassa_der";
	public static final String SECP256K1_RAW_NAME = "secp256k1_raw";
	public static final String SECP256K1_DER_NAME = "secp256k1_der";
	
	public static final String SECP256R1_RAW_AAID = "2216#3101";
	public static final String SECP256R1_RAW_AAID2 = "2216#0107";
	public static final String SECP256R1_DER_AAID = "2216#0102";
	public static final String RSASSA_RAW_AAID = "2216#0105";
	public static final String RSASSA_DER_AAID = "2216#0106";
	public static final String SECP256K1_RAW_AAID = "2216#0104";
	public static final String SECP256K1_DER_AAID = "2216#0103";
	
	/**
	 * getBytes() uses the platform default charset. These AAIDs hold only ASCII digits and '#', so
	 * each gives 9 bytes in any ASCII-compatible charset, which is the AAID length
	 * AuthenticatorInfo requires.
	 */
	public static final byte[] SECP256R1_RAW_BYTES_AAID = SECP256R1_RAW_AAID.getBytes();
	public static final byte[] SECP256R1_RAW_BYTES_AAID2 = SECP256R1_RAW_AAID2.getBytes();
	public static final byte[] SECP256R1_DER_BYTES_AAID = SECP256R1_DER_AAID.getBytes();
	public static final byte[] RSASSA_RAW_BYTES_AAID = RSASSA_RAW_AAID.getBytes();
	public static final byte[] RSASSA_DER_BYTES_AAID = RSASSA_DER_AAID.getBytes();
	public static final byte[] SECP256K1_RAW_BYTES_AAID = SECP256K1_RAW_AAID.getBytes();
	public static final byte[] SECP256K1_DER_BYTES_AAID = SECP256K1_DER_AAID.getBytes();
	
}
