/*
 * Drives the software authenticators end to end. It installs them by AAID, builds TLV commands
 * with the command classes, passes the bytes to each Auth_* processor and decodes the reply. A
 * token from Auth_TokenUpdater must go into register and sign commands. The key handle from
 * registration feeds the sign command, and the key id feeds deregister. Attestation and signatures
 * are checked outside the code under test with Bouncy Castle, through helpers that turn UAF key
 * and signature encodings into JCA objects.
 */
package etri.fido.auth.auth.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import etri.fido.auth.common.asm.authinfo.ASMInstallAuth;
import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.auth.assertion.AuthAssertion;
import etri.fido.auth.common.auth.assertion.RegAssertion;
import etri.fido.auth.common.auth.command.AuthenticatorInfo;
import etri.fido.auth.common.auth.command.DeregisterCmd;
import etri.fido.auth.common.auth.command.DeregisterCmdResp;
import etri.fido.auth.common.auth.command.GetInfoCmd;
import etri.fido.auth.common.auth.command.GetInfoCmdResp;
import etri.fido.auth.common.auth.command.OpenSettingsCmd;
import etri.fido.auth.common.auth.command.OpenSettingsCmdResp;
import etri.fido.auth.common.auth.command.RegisterCmd;
import etri.fido.auth.common.auth.command.RegisterCmdResp;
import etri.fido.auth.common.auth.command.SignCmd;
import etri.fido.auth.common.auth.command.SignCmdResp;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.uaf.metadata.MetadataStatement;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * The software authenticators, driven through the TLV commands the ASM builds. Signatures are
 * checked independently with Bouncy Castle.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
	/**
	 * Every AAID the install test cycles through, and the set the getInfo test uninstalls first.
	 */
	private static final String[] AAIDS = { "2216#3101", "2216#0102", "2216#0103", "2216#0104", "2216#0105", "2216#0106", "2216#0107" };
	private static final byte[] APP_ID = "https://rp.example/facets".getBytes();
	/**
	 * One fixed 32-byte token goes into every register, sign and deregister command.
	 */
	private static final byte[] KH_ACCESS_TOKEN = sha256("khAccessToken".getBytes());
	/**
	 * A provider instance passed to each getInstance call, so Bouncy Castle need not be registered
	 * globally.
	 */
	private static final Provider BC = new BouncyCastleProvider();

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void installAndUninstallByAAID() {
		AuthDBHelper auth = AuthDBHelper.getInstance(ctx);
		ASMDBHelper asm = ASMDBHelper.getInstance(ctx);
		for (String aaid : AAIDS) {
			assertTrue(aaid, ASMInstallAuth.installAuthenticatorInfo(ctx, aaid));
			assertNotNull(aaid, auth.getAuthenticator(aaid.getBytes()));
			assertTrue(aaid, asm.isAAIDAuthenticatorInstalled(aaid));
			// Installing an AAID that is already present still succeeds and takes no new
			// authenticator index.
			short nextIndex = asm.getAuthIndex();
			assertTrue(aaid, ASMInstallAuth.installAuthenticatorInfo(ctx, aaid));
			assertEquals(nextIndex, asm.getAuthIndex());
		}
		// One authenticator row per AAID, so the repeated installs added nothing.
		assertEquals(AAIDS.length, auth.getAllAuthenticators().length);
		for (String aaid : AAIDS) {
			assertTrue(aaid, ASMInstallAuth.uninstallAuthenticatorInfo(ctx, aaid));
			assertNull(aaid, auth.getAuthenticator(aaid.getBytes()));
			assertFalse(aaid, asm.isAAIDAuthenticatorInstalled(aaid));
		}
		// An AAID outside the list is refused.
		assertFalse(ASMInstallAuth.installAuthenticatorInfo(ctx, "2216#9999"));
	}

	@Test
	public void matcherProtectionIsStoredFromTheMetadata() throws Exception {
		AuthDBHelper auth = AuthDBHelper.getInstance(ctx);
		// TEE matcher (2) over software key protection (1)
		MetadataStatement metadata = MetadataStatement.fromJSON(new String(asset("2216_0106_metadata.txt"), "UTF-8")
				.replace("\"matcherProtection\": 1", "\"matcherProtection\": 2"));
		// Inserts straight into the authenticator database rather than through ASMInstallAuth, so
		// the edited metadata is what gets stored.
		assertTrue(auth.insertAuthenticatorInfo(metadata, new byte[32], new byte[][] { asset("2216_0106_attestation.cer") },
				new byte[16], (short) 64, (byte) 10, (short) 8));
		assertEquals(2, auth.getAuthenticator("2216#0106".getBytes()).getMatcherProtection());
		assertEquals(1, auth.getAuthenticator("2216#0106".getBytes()).getKeyProtection());
		// Deletes the row so the edited entry does not remain.
		assertTrue(auth.deleteAuthenticator("2216#0106".getBytes()));
	}

	@Test
	public void registerSignDeregister() throws Exception {
		// P-256 raw, RSASSA-PSS raw, secp256k1 DER
		for (String aaid : new String[] { "2216#3101", "2216#0105", "2216#0103" }) {
			// Each AAID is installed and its ASM index used as the commands' authenticator index;
			// a fresh token is taken per AAID.
			byte index = install(aaid);
			byte[] uvToken = Auth_TokenUpdater.update(ctx);

			// Register: the KRD is signed by the shipped attestation key
			RegisterCmdResp reg = RegisterCmdResp.decode(new Auth_Register().process(ctx, registerCmd(index, uvToken)));
			// Status 0 is success; the AAID is the assertion message, so a failure names it.
			assertEquals(aaid, 0, (short) reg.getStatusCode());
			RegAssertion ra = reg.getRegAssertion();
			short alg = ra.getSignatureAlgAndEncoding();
			// The expected certificate is the asset named after the AAID with '#' turned into '_',
			// e.g. 2216_3101_attestation.cer.
			byte[] cert = asset(aaid.replace('#', '_') + "_attestation.cer");
			assertArrayEquals(cert, ra.getCertificates()[0]);
			PublicKey attestKey = CertificateFactory.getInstance("X.509", BC)
					.generateCertificate(new ByteArrayInputStream(cert)).getPublicKey();
			byte[] raw = reg.getRegAssertionTLV();
			// The signed data is cut from the assertion TLV. Bytes 6 and 7 hold its length,
			// little-endian, and the slice starts at byte 4, so it also takes the four bytes ahead
			// of the data. E.g. length bytes 0x40,0x01 give 320, so bytes 4 through 327, 324 in
			// all, are checked against the attestation signature.
			byte[] krd = Arrays.copyOfRange(raw, 4, 8 + ((raw[6] & 0xFF) | (raw[7] & 0xFF) << 8));
			assertTrue(aaid, verify(attestKey, alg, krd, ra.getSignature()));

			// Sign twice: signatures verify with the registered key and the counter rises
			PublicKey uauthKey = publicKey(ra.getPublicKeyAlgAndEncoding(), ra.getPublicKey(), alg);
			// The sign counter is 1 on the first Sign after registration and goes up by one with
			// each call.
			for (int counter = 1; counter <= 2; counter++) {
				SignCmdResp sign = SignCmdResp.decode(new Auth_Sign().process(ctx, signCmd(index, uvToken, reg.getKeyHandle())));
				assertEquals(aaid, 0, sign.getStatusCode());
				AuthAssertion aa = sign.getAuthAssertion();
				// Sign answers with the same key id that registration gave.
				assertArrayEquals(ra.getKeyId(), aa.getKeyId());
				assertEquals(counter, (int) aa.getSignCounter());
				assertTrue(aaid, verify(uauthKey, alg, aa.getSignedData(), aa.getSignature()));
			}

			// Deregister removes the key; a second call finds nothing
			DeregisterCmd dereg = new DeregisterCmd();
			// Deregister is addressed by app id and key id, not by key handle.
			dereg.setAuthenticatorIndex(index);
			dereg.setAppId(APP_ID);
			dereg.setKeyId(ra.getKeyId());
			dereg.setKHAccessToken(KH_ACCESS_TOKEN);
			assertEquals(0, (short) DeregisterCmdResp.decode(new Auth_Deregister().process(ctx, dereg.encode())).getStatusCode());
			// Repeating the same command gives status 1 once the key is gone.
			assertEquals(1, (short) DeregisterCmdResp.decode(new Auth_Deregister().process(ctx, dereg.encode())).getStatusCode());
		}
	}

	@Test
	public void userNameOf128BytesSignsWithItsKeyHandle() throws Exception {
		byte index = install("2216#3101");
		byte[] uvToken = Auth_TokenUpdater.update(ctx);
		// 128 bytes of 'a', far longer than the default name's 9 UTF-8 bytes.
		byte[] name = new byte[128];
		Arrays.fill(name, (byte) 'a');
		RegisterCmdResp reg = RegisterCmdResp.decode(new Auth_Register().process(ctx, registerCmd(index, uvToken, name)));
		assertEquals(0, (short) reg.getStatusCode());
		assertEquals(0, SignCmdResp.decode(new Auth_Sign().process(ctx, signCmd(index, uvToken, reg.getKeyHandle()))).getStatusCode());
	}

	@Test
	public void getInfoListsInstalledAuthenticators() throws Exception {
		// Clears every known AAID so the reply lists only the two installed next; the uninstall
		// results are not asserted.
		for (String aaid : AAIDS)
			ASMInstallAuth.uninstallAuthenticatorInfo(ctx, aaid);
		byte r1 = install("2216#3101");
		byte pss = install("2216#0105");
		GetInfoCmdResp resp = GetInfoCmdResp.decode(new Auth_GetInfo().process(ctx, GetInfoCmd.encode()));
		assertEquals(0, (short) resp.getStatusCode());
		assertEquals(1, (byte) resp.getAPIVersion());
		AuthenticatorInfo[] infos = resp.getAuthenticatorInfo();
		assertEquals(2, infos.length);
		// ordered by AAID: 2216#0105, 2216#3101
		assertArrayEquals("2216#0105".getBytes(), infos[0].getAAID());
		assertEquals(pss, (byte) infos[0].getAuthenticatorIndex());
		// Algorithm 3 for the PSS authenticator and 1 for 2216#3101 are among the forms verify()
		// handles.
		assertEquals(3, (short) infos[0].getAuthenticationAlg());
		assertArrayEquals("2216#3101".getBytes(), infos[1].getAAID());
		assertEquals(r1, (byte) infos[1].getAuthenticatorIndex());
		assertEquals(1, (short) infos[1].getAuthenticationAlg());
		assertEquals(8, (int) infos[1].getUserVerification());
		assertEquals(64, (short) infos[1].getAuthenticatorType());
		assertArrayEquals("UAFV1TLV".getBytes(), infos[1].getAssertionScheme());
		assertArrayEquals("text/plain".getBytes(), infos[1].getDisplayContentType());
		// The attestation type list holds the same 15879 value the register command sends.
		assertArrayEquals(new Short[] { 15879 }, infos[1].getAttestationType());
	}

	@Test
	public void openSettingsIsNotSupported() throws Exception {
		OpenSettingsCmd cmd = new OpenSettingsCmd();
		cmd.setAuthenticatorIndex((byte) 0);
		byte[] resp = new Auth_OpenSettings().process(ctx, cmd.encode());
		assertEquals(6, (short) OpenSettingsCmdResp.decode(resp).getStatusCode());
	}

	@Test
	public void userVerificationTokenGatesRegisterAndSign() throws Exception {
		byte index = install("2216#3101");
		Auth_Verify verify = new Auth_Verify();
		// This authenticator requires user verification on every operation.
		assertTrue(verify.isAlwaysUserVerificationNeeded(ctx));
		byte[] oldToken = Auth_TokenUpdater.update(ctx);
		assertTrue(verify.verifyToken(ctx, oldToken));
		// Each update replaces the stored token, so the first one stops verifying.
		byte[] newToken = Auth_TokenUpdater.update(ctx);
		assertFalse(verify.verifyToken(ctx, oldToken));
		assertTrue(verify.verifyToken(ctx, newToken));
		// a replaced token is refused with status 2 (access denied)
		assertEquals(2, (short) RegisterCmdResp.decode(new Auth_Register().process(ctx, registerCmd(index, oldToken))).getStatusCode());
		// An all-zero 64-byte key handle is used, since only the token is being tested.
		SignCmdResp refused = SignCmdResp.decode(new Auth_Sign().process(ctx, signCmd(index, oldToken, new byte[64])));
		assertEquals(2, refused.getStatusCode());
		assertTrue(refused.equal(refused));
	}

	/**
	 * Installs the AAID and returns its ASM authenticator index narrowed to a byte, the width the
	 * commands take.
	 */
	private byte install(String aaid) {
		assertTrue(ASMInstallAuth.installAuthenticatorInfo(ctx, aaid));
		return (byte) ASMDBHelper.getInstance(ctx).getASMAuthenticator(aaid).getAuthenticatorIndex();
	}

	private static byte[] registerCmd(byte index, byte[] uvToken) throws Exception {
		// Default user name, a three-character Korean name encoded as 9 UTF-8 bytes.
		return registerCmd(index, uvToken, "홍길동".getBytes("UTF-8"));
	}

	private static byte[] registerCmd(byte index, byte[] uvToken, byte[] userName) throws Exception {
		RegisterCmd cmd = new RegisterCmd();
		cmd.setAuthenticatorIndex(index);
		cmd.setAppId(APP_ID);
		// 15879 is the attestation type that getInfo later reports for these authenticators.
		cmd.setAttestationType((short) 15879);
		// The app id and the final challenge are fixed, so only the index, token and user name
		// vary between register commands.
		cmd.setFinalChallenge(sha256("register fcParams".getBytes()));
		cmd.setKHAccessToken(KH_ACCESS_TOKEN);
		cmd.setUserName(userName);
		cmd.setUserVerifyToken(uvToken);
		return cmd.encode();
	}

	private static byte[] signCmd(byte index, byte[] uvToken, byte[] keyHandle) throws Exception {
		SignCmd cmd = new SignCmd();
		cmd.setAuthenticatorIndex(index);
		cmd.setAppId(APP_ID);
		cmd.setFinalChallenge(sha256("sign fcParams".getBytes()));
		// Only one key handle is offered: the one registration returned.
		cmd.setKeyHandles(new byte[][] { keyHandle });
		cmd.setKHAccessToken(KH_ACCESS_TOKEN);
		cmd.setUserVerifyToken(uvToken);
		return cmd.encode();
	}

	private byte[] asset(String name) throws Exception {
		InputStream in = ctx.getAssets().open(name);
		// Reads the whole asset in one call, sized by available(), and asserts that the full size
		// came back.
		byte[] data = new byte[in.available()];
		assertEquals(data.length, in.read(data));
		in.close();
		return data;
	}

	/**
	 * Wraps the checked exception so the helper can initialise static fields.
	 */
	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] hex(String s) {
		// Prefixing '1' keeps leading zero bytes and any high bit. For an even-length string the
		// top byte becomes 0x01 and is dropped: "00ff" parses as 0x100ff, toByteArray gives 01 00
		// ff, and 00 ff is returned.
		byte[] b = new BigInteger("1" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}

	/** Decodes a UAF public key (0x100 EC raw, 0x101 SubjectPublicKeyInfo, 0x102 RSA n||e). */
	private static PublicKey publicKey(short encoding, byte[] key, short alg) throws Exception {
		// Encoding 0x102: the first 256 bytes are the modulus and the rest the public exponent,
		// both read unsigned.
		if (encoding == 0x102)
			return KeyFactory.getInstance("RSA", BC).generatePublic(new RSAPublicKeySpec(
					new BigInteger(1, Arrays.copyOf(key, 256)), new BigInteger(1, Arrays.copyOfRange(key, 256, key.length))));
		// Raw EC points get a fixed DER header prepended to become SubjectPublicKeyInfo;
		// algorithms 5 and up take the first header, the rest the second.
		if (encoding == 0x100) {
			// SubjectPublicKeyInfo header for an uncompressed point on P-256 or secp256k1
			byte[] header = alg >= 5 ? hex("3056301006072a8648ce3d020106052b8104000a034200")
					: hex("3059301306072a8648ce3d020106082a8648ce3d030107034200");
			byte[] spki = Arrays.copyOf(header, header.length + key.length);
			System.arraycopy(key, 0, spki, header.length, key.length);
			key = spki;
		}
		// Algorithms 3 and 4 give an RSA key, all others an EC key; 0x101 keys reach here
		// unchanged.
		return KeyFactory.getInstance(alg == 3 || alg == 4 ? "RSA" : "EC", BC).generatePublic(new X509EncodedKeySpec(key));
	}

	/** Verifies a UAF signature (1/5 raw r||s, 2/6 DER ECDSA, 3 raw PSS, 4 PSS in an OCTET STRING). */
	private static boolean verify(PublicKey key, short alg, byte[] data, byte[] sig) throws Exception {
		// Raw r||s maps to Bouncy Castle's PLAIN-ECDSA, DER to ECDSA, and any other algorithm to
		// RSA-PSS with SHA-256 and MGF1.
		String name = alg == 1 || alg == 5 ? "SHA256withPLAIN-ECDSA" : alg == 2 || alg == 6 ? "SHA256withECDSA" : "SHA256withRSAandMGF1";
		// Algorithm 4's signature is verified from byte 4 on, past its four header bytes.
		if (alg == 4)
			sig = Arrays.copyOfRange(sig, 4, sig.length);
		Signature verifier = Signature.getInstance(name, BC);
		verifier.initVerify(key);
		verifier.update(data);
		return verifier.verify(sig);
	}
}
