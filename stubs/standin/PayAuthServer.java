/*
 * Stand-in for the outside pay-auth server (ARS/SMS phone authentication) and its Raon key server,
 * which the app reaches through VPCommunication / RaonHttpClient / KSW_CS_HttpNet. A plain, small
 * working server, not the real one.
 *
 *   https, port 443 (the code's URLs, test and real host names): POST form field ksbizEnc (request
 *     encrypted by KSW_Enc), header KSBIZ_SID (a sid this server issued):
 *       /ratio/nextRatioItem_mo.jsp  authTpcd 0002 (ARS) / 0001 (SMS) -> nextOrgCd of that kind
 *       /ars/arsAuth_mo.jsp          arsOrgCd must be the ARS org      -> new tid
 *       /ars/inqryAuth_mo.jsp        tid of an ARS request             -> tid echoed
 *       /sms/reqOtp_mo.jsp           smsOrgCd must be the SMS org      -> new tid, "sends" an OTP
 *       /sms/retryReqOtp_mo.jsp      tid of an SMS request             -> tid echoed, new OTP
 *       /sms/authOtp_mo.jsp          tid + otp last sent for it        -> tid echoed
 *     Reply: KswServerCrypto.encryptReply of "k=v&k=v" (values URL-encoded in EUC-KR) with resultCode
 *     (RESULT_OK or an error code), resultMsg, and nextOrgCd / tid as above.
 *   https, port 443 too: /raon/sid.jsp -> a new sid; /raon/servercert.jsp (KSBIZ_SID) -> certificate (PEM).
 *   An unknown sid gets HTTP 403.
 *
 * Certificate: stubs/payauth.p12 (PKCS12, alias payauth, password "changeit"), a self-signed RSA
 * certificate for the host names in stubs/hosts; its key serves both TLS and KSW_Enc. Clients trust it
 * through stubs/truststore.p12 (PKCS12, password "changeit"). Port 443 needs root.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PayAuthServer {

	public static final String RESULT_OK = "0000";
	public static final String RESULT_MISSING_FIELD = "1001";
	public static final String RESULT_BAD_ORG = "1002";
	public static final String RESULT_UNKNOWN_TID = "2001";
	public static final String RESULT_WRONG_OTP = "2002";

	public static final String ORG_ARS = "ARS01";
	public static final String ORG_SMS = "SMS01";

	private static final String ALIAS = "payauth";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final SecureRandom mRandom = new SecureRandom();
	private final Set<String> mSids = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> mArsTids = new HashSet<String>();
	/** tid of each SMS request -> OTP last sent for it */
	private final Map<String, String> mSmsOtps = new HashMap<String, String>();
	private volatile String mLastOtp;

	private PrivateKey mKey;
	private String mCertText;
	private HttpsServer mHttps;

	/** Starts the server on the code's port (443) of the loopback address. */
	public void start(String keyStorePath) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keyStorePath);
		try {
			ks.load(in, PASSWORD);
		} finally {
			in.close();
		}
		mKey = (PrivateKey) ks.getKey(ALIAS, PASSWORD);
		Certificate cert = ks.getCertificate(ALIAS);
		mCertText = KswServerCrypto.certificateText(cert);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		mHttps = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mHttps.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handlePayAuth(ex);
			}
		});
		mHttps.createContext("/raon/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				handleRaon(ex);
			}
		});
		mHttps.start();
	}

	public void stop() {
		if (mHttps != null) {
			mHttps.stop(0);
			mHttps = null;
		}
	}

	/** The OTP of the last SMS request or retry (what the phone would have received). */
	public String getLastOtp() {
		return mLastOtp;
	}

	private void handleRaon(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		readBody(ex);
		if (path.equals("/raon/sid.jsp")) {
			String sid = randomHex(16);
			mSids.add(sid);
			reply(ex, 200, sid + "\r\n");
		} else if (path.equals("/raon/servercert.jsp") && mSids.contains(ex.getRequestHeaders().getFirst("KSBIZ_SID"))) {
			reply(ex, 200, mCertText);
		} else if (path.equals("/raon/servercert.jsp")) {
			reply(ex, 403, "unknown sid");
		} else {
			reply(ex, 404, "not found");
		}
	}

	private void handlePayAuth(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = split(readBody(ex), "ISO-8859-1");
		if (!mSids.contains(ex.getRequestHeaders().getFirst("KSBIZ_SID")) || form.get("ksbizEnc") == null) {
			reply(ex, 403, "unknown sid");
			return;
		}
		// KswServerCrypto keeps the session of the last request: decrypt and encrypt under one lock.
		synchronized (this) {
			String body;
			try {
				Map<String, String> req = split(KswServerCrypto.decryptRequest(mKey, form.get("ksbizEnc")), null);
				Map<String, String> res = answer(path, req);
				if (res == null) {
					reply(ex, 404, "not found");
					return;
				}
				StringBuilder text = new StringBuilder();
				for (Map.Entry<String, String> e : res.entrySet()) {
					if (text.length() > 0) {
						text.append('&');
					}
					text.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "EUC-KR"));
				}
				body = KswServerCrypto.encryptReply(text.toString());
			} catch (Exception e) {
				reply(ex, 500, e.toString());
				return;
			}
			reply(ex, 200, body);
		}
	}

	/** Reply fields for a request; null for an unknown path. */
	private Map<String, String> answer(String path, Map<String, String> req) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		String missing = missing(req, requiredFields(path));
		if (missing == null) {
			return null;
		}
		if (missing.length() > 0) {
			return result(res, RESULT_MISSING_FIELD, "필수 항목 누락: " + missing);
		}
		String tid = req.get("tid");
		if (path.equals("/ratio/nextRatioItem_mo.jsp")) {
			if ("0002".equals(req.get("authTpcd"))) {
				res.put("nextOrgCd", ORG_ARS);
			} else if ("0001".equals(req.get("authTpcd"))) {
				res.put("nextOrgCd", ORG_SMS);
			} else {
				return result(res, RESULT_MISSING_FIELD, "인증구분 오류");
			}
			return result(res, RESULT_OK, "정상 처리");
		} else if (path.equals("/ars/arsAuth_mo.jsp")) {
			if (!ORG_ARS.equals(req.get("arsOrgCd"))) {
				return result(res, RESULT_BAD_ORG, "ARS 요청기관 오류");
			}
			tid = randomHex(10);
			mArsTids.add(tid);
			res.put("tid", tid);
			return result(res, RESULT_OK, "ARS 인증 요청 완료");
		} else if (path.equals("/ars/inqryAuth_mo.jsp")) {
			res.put("tid", tid);
			if (!mArsTids.contains(tid)) {
				return result(res, RESULT_UNKNOWN_TID, "거래번호 없음");
			}
			return result(res, RESULT_OK, "ARS 인증 완료");
		} else if (path.equals("/sms/reqOtp_mo.jsp")) {
			if (!ORG_SMS.equals(req.get("smsOrgCd"))) {
				return result(res, RESULT_BAD_ORG, "SMS 기관코드 오류");
			}
			tid = randomHex(10);
			sendOtp(tid);
			res.put("tid", tid);
			return result(res, RESULT_OK, "인증번호 발송");
		} else if (path.equals("/sms/retryReqOtp_mo.jsp")) {
			res.put("tid", tid);
			if (!mSmsOtps.containsKey(tid)) {
				return result(res, RESULT_UNKNOWN_TID, "거래번호 없음");
			}
			sendOtp(tid);
			return result(res, RESULT_OK, "인증번호 재발송");
		} else {
			res.put("tid", tid);
			if (!mSmsOtps.containsKey(tid)) {
				return result(res, RESULT_UNKNOWN_TID, "거래번호 없음");
			}
			if (!mSmsOtps.get(tid).equals(req.get("otp"))) {
				return result(res, RESULT_WRONG_OTP, "인증번호 불일치");
			}
			mSmsOtps.remove(tid);
			return result(res, RESULT_OK, "인증 완료");
		}
	}

	private static String[] requiredFields(String path) {
		if (path.equals("/ratio/nextRatioItem_mo.jsp")) {
			return new String[] { "authTpcd" };
		} else if (path.equals("/ars/arsAuth_mo.jsp")) {
			return new String[] { "svcCd", "mphono", "userIdKey", "userName", "payAmt", "cardCode", "issuerCode" };
		} else if (path.equals("/ars/inqryAuth_mo.jsp")) {
			return new String[] { "tid" };
		} else if (path.equals("/sms/reqOtp_mo.jsp")) {
			return new String[] { "telCo", "rcvTelNo", "userName", "birthDate", "nationTpcd", "genderTpcd" };
		} else if (path.equals("/sms/retryReqOtp_mo.jsp")) {
			return new String[] { "tid", "rcvTelNo", "birthDate" };
		} else if (path.equals("/sms/authOtp_mo.jsp")) {
			return new String[] { "tid", "otp" };
		}
		return null;
	}

	/** Names of required fields that are absent or empty ("" if none); null if keys is null. */
	private static String missing(Map<String, String> req, String[] keys) {
		if (keys == null) {
			return null;
		}
		StringBuilder names = new StringBuilder();
		for (String key : keys) {
			String value = req.get(key);
			if (value == null || value.length() == 0) {
				names.append(names.length() > 0 ? "," : "").append(key);
			}
		}
		return names.toString();
	}

	private static Map<String, String> result(Map<String, String> res, String code, String msg) {
		res.put("resultCode", code);
		res.put("resultMsg", msg);
		return res;
	}

	private void sendOtp(String tid) {
		String otp = String.format("%06d", mRandom.nextInt(1000000));
		mSmsOtps.put(tid, otp);
		mLastOtp = otp;
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		StringBuilder hex = new StringBuilder();
		for (byte x : b) {
			hex.append(String.format("%02x", x & 0xff));
		}
		return hex.toString();
	}

	/** Splits "k=v&k=v"; values are URL-decoded with charset, or taken as they are if it is null. */
	private static Map<String, String> split(String text, String charset) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String value = pair.substring(eq + 1);
				map.put(pair.substring(0, eq), charset == null ? value : URLDecoder.decode(value, charset));
			}
		}
		return map;
	}

	private static String readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), "ISO-8859-1");
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
