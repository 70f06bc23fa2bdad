/*
 * Each step of the POST maps its failure to its own TranceMain code. Opening or connecting gives
 * CANNOT_CONNECT, and writing the body gives SEND. A non-200 status or a read failure gives
 * RECEIVE, except a socket timeout after the connect, which gives TIMEOUT.
 */
package com.vp.fido.communication;

import etri.fido.rpclient.exception.RPLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 암호화 없는 HTTP 전송 (Trance.sendHttpData 에서 사용).
 * 오류 시 응답 대신 TranceMain.TRANCE_ERROR_* 문자열을 돌려준다.
 */
public class HttpURLCon {

	/**
	 * Milliseconds, used as both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * msg 를 url 로 POST 하고 응답 본문을 반환한다.
	 */
	public static String HttpURLConnection(String url, String msg) {
		HttpURLConnection con = null;
		try {
			// A connect timeout is an IOException here too, so it returns CANNOT_CONNECT, not
			// TIMEOUT.
			try {
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setConnectTimeout(TIMEOUT);
				con.setReadTimeout(TIMEOUT);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				con.connect();
			} catch (IOException e) {
				RPLog.i(HttpURLCon.class, "connect : " + e.toString());
				return TranceMain.TRANCE_ERROR_CANNOT_CONNECT;
			}

			try {
				OutputStream out = con.getOutputStream();
				out.write(msg.getBytes("UTF-8"));
				out.flush();
				out.close();
			} catch (IOException e) {
				RPLog.i(HttpURLCon.class, "send : " + e.toString());
				return TranceMain.TRANCE_ERROR_SEND;
			}

			int resCode = con.getResponseCode();
			RPLog.i(HttpURLCon.class, "response code : " + resCode);
			// Any status but 200, including other 2xx codes such as 204, returns RECEIVE without
			// reading the body.
			if(resCode != HttpURLConnection.HTTP_OK) {
				return TranceMain.TRANCE_ERROR_RECEIVE;
			}

			StringBuffer response = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			String line = null;
			while((line = reader.readLine()) != null) {
				// readLine strips line terminators, so each line gets "\n" back: a body "a\r\nb"
				// returns "a\nb\n".
				response.append(line + "\n");
			}
			reader.close();
			return response.toString();

		} catch (SocketTimeoutException e) {
			RPLog.i(HttpURLCon.class, "timeout : " + e.toString());
			return TranceMain.TRANCE_ERROR_TIMEOUT;
		} catch (IOException e) {
			RPLog.i(HttpURLCon.class, "receive : " + e.toString());
			return TranceMain.TRANCE_ERROR_RECEIVE;
		} finally {
			// Runs on every return, including the early error returns, since they are inside the
			// outer try.
			if(con != null) {
				con.disconnect();
			}
		}
	}
}
