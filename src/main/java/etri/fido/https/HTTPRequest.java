/*
 * Posts a UAF JSON message to an RP server on a new thread and hands the reply body plus a TLS
 * channel binding to one onSuccess call on the main thread. post does the exchange and, for https,
 * asks getChannelBinding to describe the server's first certificate. Failures become a null body
 * or a "{}" binding rather than exceptions.
 */
package etri.fido.https;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import etri.fido.auth.common.uaf.utility.Base64URLHelper;
import etri.fido.rpclient.exception.RPLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * RP(FIDO) 서버로 UAF JSON 메시지를 POST 한다. 전송은 작업 스레드에서 하고,
 * 결과(본문, ChannelBinding)는 메인 스레드에서 콜백으로 한 번 전달한다.
 */
public class HTTPRequest {

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10000;
	private static final String CONTENT_TYPE = "application/fido+uaf; charset=utf-8";

	public static void response(final String url, final String body, final IHTTPCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				// A one-element array lets post fill in the binding from the worker thread; it
				// keeps "{}" for plain http or when the binding can't be built.
				final String[] channel = { "{}" };
				final String responseBody = post(url, body, channel);

				// Posting to the main looper lets the callback touch the UI; it runs once, with a
				// null body on any failure.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callback.onSuccess(responseBody, channel[0]);
					}
				});
			}
		}).start();
	}

	/**
	 * POST 후 2xx 응답 본문을 반환한다. 실패하면 null. https 연결이면 channel[0] 에 ChannelBinding 을 담는다.
	 */
	private static String post(String url, String body, String[] channel) {
		RPLog.i(HTTPRequest.class, "post url : " + url);
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestProperty("Content-Type", CONTENT_TYPE);
			con.setRequestProperty("Accept", CONTENT_TYPE);

			OutputStream out = con.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.flush();
			out.close();

			int resCode = con.getResponseCode();
			RPLog.i(HTTPRequest.class, "post response code : " + resCode);

			// The binding is taken before the status check, so a non-2xx reply still reports it
			// alongside the null body.
			if(con instanceof HttpsURLConnection) {
				channel[0] = getChannelBinding(((HttpsURLConnection) con).getServerCertificates());
			}

			// Any status outside 200 to 299, for example 302 or 500, yields null.
			if(resCode / 100 != 2) {
				return null;
			}

			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return new String(buf.toByteArray(), "UTF-8");

		} catch (Exception e) {
			RPLog.i(HTTPRequest.class, "post exception : " + e.toString());
			return null;
		} finally {
			if(con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * UAF ChannelBinding : tlsServerCertificate = 서버 인증서(DER)의 base64url,
	 * serverEndPoint = 인증서 해시(RFC 5929 tls-server-end-point, MD5/SHA-1 서명이면 SHA-256)의 base64url.
	 */
	private static String getChannelBinding(Certificate[] certs) throws Exception {
		JsonObject binding = new JsonObject();
		// With no certificate, or with one that is not X.509, the binding stays "{}".
		if(certs != null && certs.length > 0 && certs[0] instanceof X509Certificate) {
			X509Certificate cert = (X509Certificate) certs[0];
			byte[] der = cert.getEncoded();

			// Only SHA384 and SHA512 signatures change the hash, so "SHA1WITHRSA" or "MD5WITHRSA"
			// falls through to SHA-256.
			String sigAlg = cert.getSigAlgName().toUpperCase();
			String hashAlg = "SHA-256";
			if(sigAlg.startsWith("SHA384")) {
				hashAlg = "SHA-384";
			} else if(sigAlg.startsWith("SHA512")) {
				hashAlg = "SHA-512";
			}
			byte[] hash = MessageDigest.getInstance(hashAlg).digest(der);

			binding.addProperty("serverEndPoint", Base64URLHelper.encodeToString(hash));
			binding.addProperty("tlsServerCertificate", Base64URLHelper.encodeToString(der));
		}
		return binding.toString();
	}
}
