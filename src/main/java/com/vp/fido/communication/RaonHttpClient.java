/*
 * Runs an encrypted request channel. It obtains a session ID and a server certificate over HTTP,
 * encrypts outgoing text with KSW_Enc using both, posts it, and decrypts the reply with KSW_Dec.
 * sID and serverCert are cached per instance and fetched lazily in that order, because the
 * certificate request sends the session ID as a header. No method throws for network or crypto
 * failure; each one returns an ERROR_ string constant instead, which checkErrorResponseData
 * recognizes. The URLs switch to the test hosts when PropertiesManager.isTestTranceServer() is
 * true.
 */
package com.vp.fido.communication;

import android.content.Context;

import com.raonsecure.kswireless2.Exception.KSW_Exception;
import com.raonsecure.kswireless2.Exception.KSW_NetException;
import com.raonsecure.kswireless2.encdec.KSW_Dec;
import com.raonsecure.kswireless2.encdec.KSW_Enc;
import com.vp.fido.util.Logger;

import etri.fido.rpclient.PropertiesManager;
import etri.fido.rpclient.exception.RPLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class RaonHttpClient {
	private final String TAG = RaonHttpClient.class.getSimpleName();

	/**
	 * Error sentinels travel through the same String return values as real data, so callers must
	 * compare results against these constants.
	 */
	public static final String ERROR_REQUEST_SID = "ERROR_REQUEST_SID";
	public static final String ERROR_REQUEST_SERVERCERT = "ERROR_REQUEST_SERVERCERT";
	public static final String ERROR_REQUEST_MSG = "ERROR_REQUEST_MSG";
	public static final String ERROR_MAKE_ENCRYPTDATA = "ERROR_MAKE_ENCRYPTDATA";
	public static final String ERROR_MAKE_DECODEDATA = "ERROR_MAKE_DECODEDATA";
	public static final String ERROR_MAKE_DECRYPTDATA = "ERROR_MAKE_DECRYPTDATA";
	
	private final String RAON_REQUEST_URL_SID = "https://mobile.service-host.example/raon/sid.jsp";
	private final String RAON_REQUEST_URL_SERVERCERT = "https://mobile.service-host.example/raon/servercert.jsp";
	
	private final String RAON_REQUEST_URL_SID_TEST = "https://mobile-test.service-host.example/raon/sid.jsp";
	private final String RAON_REQUEST_URL_SERVERCERT_TEST = "https://mobile-test.service-host.example/raon/servercert.jsp";
	
	/**
	 * The constructors set the production URLs here, and initUrl may then replace them.
	 */
	String sidURL = "";
	String serverCertURL= "";
	private String sID = null;
	private String serverCert = null;

	private Context context;
	
	/**
	 * Must run after the constructor assigns the production URLs, because it only overwrites them
	 * in test mode and never sets them otherwise.
	 */
	private void initUrl() {
		// 테스트 변수에 따라
		if( PropertiesManager.isTestTranceServer() ){
			sidURL = RAON_REQUEST_URL_SID_TEST;
			serverCertURL = RAON_REQUEST_URL_SERVERCERT_TEST;
		}
		Logger.d(TAG, "initUrl()");
	}
	
	public RaonHttpClient(Context context){
		this.context = context;
		this.sidURL = RAON_REQUEST_URL_SID;
		this.serverCertURL = RAON_REQUEST_URL_SERVERCERT; 
		initUrl();
	}
	
	/**
	 * When the supplied sid and serverCert are non-empty and not sentinels, requestMsg and
	 * makeEncData skip both fetches.
	 */
	public RaonHttpClient(Context context, String sid, String serverCert){
		this.context = context;
		this.sidURL = RAON_REQUEST_URL_SID;
		this.serverCertURL = RAON_REQUEST_URL_SERVERCERT;

		this.sID = sid;
		this.serverCert = serverCert;
		initUrl();
	}

	public String requestSID() {
		
		KSW_CS_HttpNet netClient = new KSW_CS_HttpNet();

		String sid = null;

		try {

			// Posts an empty field name and value with no session header, and the session ID is
			// read from the response body.
			sid = netClient.send( sidURL, "", "" );

			// 서버에서 받은 sid prefix, postfix space, br, line feed space 를 제거한다.
			final String trimedSid = sid.trim();
			// Both patterns are regex escapes that match a literal LF or CR, so line breaks inside
			// the text are removed as well; for example " ab\r\n" trims to "ab".
			final String deleteNSid = trimedSid.replaceAll("\\\n", "");
			sid = deleteNSid.replaceAll("\\\r", "");
			Logger.d(TAG,"sidURL : "+sidURL);
			Logger.d(TAG,"sid : received");

		} catch (KSW_NetException e) {
			// 고객에게는 보이지 않게 에러 처리
			RPLog.i(RaonHttpClient.class, "requestSID "+e.toString());
			// On network failure the sentinel replaces the ID, so callers see a string and no
			// exception.
			sid = ERROR_REQUEST_SID;
			Logger.d(TAG,"KSW_NetException : "+e.toString());
			Logger.d(TAG,"sid : "+sid);
		}

		// The sentinel or empty result is cached too, and later calls treat it as missing and
		// request again.
		sID = sid;

		return sID;

	}

	public String requestServerCert() {

		// The ID is fetched lazily, and the check is repeated after the fetch because requestSID
		// can return the sentinel or an empty string.
		if (sID == null || "".equals(sID) || ERROR_REQUEST_SID.equals(sID)) {
			sID = requestSID();
		}

		if (sID == null || "".equals(sID) || ERROR_REQUEST_SID.equals(sID))
			return ERROR_REQUEST_SID;

		KSW_CS_HttpNet netClient = new KSW_CS_HttpNet();

		String srCert = null;

		try {
			// The certificate request carries the session ID in the KSBIZ_SID header, which is why
			// the ID must be obtained first.
			srCert = netClient.send(serverCertURL, "", "", sID);
		} catch (KSW_NetException e) {
			// handling exception 고객께 보이지 않게 에러처리
			RPLog.i(RaonHttpClient.class, "requestServerCert "+e.toString());
			srCert = ERROR_REQUEST_SERVERCERT;
		}

		// A failed result is cached as ERROR_REQUEST_SERVERCERT, which the next requestMsg or
		// makeEncData call treats as missing and fetches again.
		serverCert = srCert;

		return serverCert;

	}

	public String requestMsg(String url, String msg, boolean isFidoClient) {
		RPLog.i(RaonHttpClient.class, "requestMsg url : "+url);
		RPLog.i(RaonHttpClient.class, "requestMsg msg length : "+msg.length());
		
		if (sID == null || "".equals(sID) || ERROR_REQUEST_SID.equals(sID)) {
			sID = requestSID();
		}

		if (sID == null || "".equals(sID) || ERROR_REQUEST_SID.equals(sID))
			return ERROR_REQUEST_SID;

		// The certificate is fetched only after a valid ID exists, because encryption below needs
		// both values.
		if (serverCert == null || "".equals(serverCert) || ERROR_REQUEST_SERVERCERT.equals(serverCert)) {
			serverCert = requestServerCert();
		}

		if (serverCert == null || "".equals(serverCert) || ERROR_REQUEST_SERVERCERT.equals(serverCert)) {
			return ERROR_REQUEST_SERVERCERT;
		}
		
		// Encrypts with the cached certificate and session ID, so the server reply must match this
		// session.
		String encData = encryptData(msg);
		RPLog.i(RaonHttpClient.class, "encryptData : "+encData);
		// "".equals(null) is false, so the null case still reaches its own test.
		if ("".equals(encData) || encData == null
				|| ERROR_MAKE_ENCRYPTDATA.equals(encData))
			return ERROR_MAKE_ENCRYPTDATA;

		String responseData = sendRequest(url, encData);
		RPLog.i(RaonHttpClient.class, "responseData : "+responseData);
		if ("".equals(responseData) || responseData == null
				|| ERROR_REQUEST_MSG.equals(responseData))
			return ERROR_REQUEST_MSG;

		// 이 경우 응답을 복호화하지 않고 그대로 반환
		if (isFidoClient) {
			// For the FIDO client path the raw response body is returned, neither trimmed nor
			// decrypted.
			return responseData;
		}

		// Trimming removes the trailing "\n" that convertToString adds before the text reaches the
		// decryptor.
		responseData = responseData.trim();
		String decryptData = decryptData(responseData);
		RPLog.i(RaonHttpClient.class, "decryptData length : "+(decryptData == null ? 0 : decryptData.length()));

		if ("".equals(decryptData) || decryptData == null
				|| ERROR_MAKE_DECODEDATA.equals(decryptData))
			return ERROR_MAKE_DECRYPTDATA;

		return decryptData;
	}

	private String sendRequest(String url, String encData) {

		KSW_CS_HttpNet netClient = new KSW_CS_HttpNet();

		String responseData = null;
		String decodeResponseData = "";

		try {
			// The ciphertext goes in the ksbizEnc form field, and the session ID goes in the
			// header.
			responseData = netClient.send(url, "ksbizEnc", encData, sID);
			RPLog.i(RaonHttpClient.class, "sendRequest responseData : "+responseData);

			// The response is passed on as received, and any transport error becomes
			// ERROR_REQUEST_MSG.
			decodeResponseData = responseData;
			RPLog.i(RaonHttpClient.class, "sendRequest decodeResponseData : "+decodeResponseData);

		} catch (KSW_NetException e) {
			RPLog.i(RaonHttpClient.class, "sendRequest "+e.toString());

			return ERROR_REQUEST_MSG;
		}

		return decodeResponseData;

	}

	/**
	 * A new KSW_Enc is built on every call from the current serverCert and sID, so it always uses
	 * the latest cached values.
	 */
	private String encryptData(String dataNeedsEnc) {
		String encData = null;

		KSW_Enc encClient = new KSW_Enc(context, serverCert, sID);

		try {
			encData = encClient.encFnc(dataNeedsEnc);
		} catch (KSW_Exception e) {
			RPLog.i(RaonHttpClient.class, "encryptData "+e.toString());
			encData = ERROR_MAKE_ENCRYPTDATA;
		}

		return encData;
	}

	private String decodeData(String responseData) {

		String deleteN = null;
		try {
			final String decodedResponseData = URLDecoder.decode(responseData, "EUC-KR");		
			final String deleteR = decodedResponseData.replaceAll("\\r", "");
			deleteN = deleteR.replaceAll("\\n", "");
		} catch (UnsupportedEncodingException e) {
			RPLog.i(RaonHttpClient.class, e.toString());
			deleteN = ERROR_MAKE_DECODEDATA;
		}
		return deleteN;
		
	}

	/**
	 * The decryptor needs only the context and no session values; a KSW_Exception becomes
	 * ERROR_MAKE_DECRYPTDATA.
	 */
	public String decryptData(String RaonData) {

		KSW_Dec decClient = new KSW_Dec(context);

		String decryptedData = null;
		try {
			decryptedData = decClient.decFnc(RaonData);
		} catch (KSW_Exception e) {
			RPLog.i(RaonHttpClient.class, "decryptData "+e.toString());
			decryptedData = ERROR_MAKE_DECRYPTDATA;
		}

		return decryptedData;
	}
	
	// sID와 serverCert가 없으면 먼저 요청한 뒤 msg를 암호화한 데이터를 생성함
	public String makeEncData(String msg) {
		
		// Performs the same lazy ID and certificate setup as requestMsg but returns the ciphertext
		// for the caller to send; the encryption result is returned unchecked and may be
		// ERROR_MAKE_ENCRYPTDATA.
		RPLog.i(RaonHttpClient.class, "requestMsg msg length : "+msg.length());
		
		if (sID == null || "".equals(sID) || ERROR_REQUEST_SID.equals(sID)) {

			sID = requestSID();

		}
		if (sID == null || "".equals(sID) || ERROR_REQUEST_SID.equals(sID))
			return ERROR_REQUEST_SID;

		if (serverCert == null || "".equals(serverCert) || ERROR_REQUEST_SERVERCERT.equals(serverCert)) {

			serverCert = requestServerCert();

		}

		if (serverCert == null || "".equals(serverCert)|| ERROR_REQUEST_SERVERCERT.equals(serverCert)) {
			return ERROR_REQUEST_SERVERCERT;

		}

		String encData = encryptData(msg);
		RPLog.i(RaonHttpClient.class, "encryptData : "+encData);
		return encData;
	}

	public String getsID() {
		// Returns whatever is cached, which can be null before any request or ERROR_REQUEST_SID
		// after a failed fetch.
		return sID;
	}

	
	public boolean checkErrorResponseData(String responseData) {
		
		// responseData must be non-null, since equals is called on it, and only an exact match
		// with one of the six sentinels counts as an error.
		if(	responseData.equals(ERROR_REQUEST_SID) ||
				responseData.equals(ERROR_REQUEST_SERVERCERT) ||
				responseData.equals(ERROR_REQUEST_MSG) ||
				responseData.equals(ERROR_MAKE_ENCRYPTDATA) ||
				responseData.equals(ERROR_MAKE_DECODEDATA) ||
				responseData.equals(ERROR_MAKE_DECRYPTDATA))
			return true;
		return false;
	}

}
