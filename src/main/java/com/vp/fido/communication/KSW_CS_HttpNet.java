/*
 * Sends one URL-encoded form field by HTTP POST through an Apache HttpClient and returns the
 * response body as text. The constructor creates the client, and every send call reuses it until
 * close shuts down its connection manager. Both send overloads write to the shared httpPost,
 * response and htmlContent fields, so one instance is not meant for concurrent calls. Encoding and
 * transport failures are logged and rethrown as KSW_NetException. A non-200 status or a missing
 * entity throws nothing and returns htmlContent unchanged, which is the empty string on a new
 * instance.
 */
package com.vp.fido.communication;

import com.raonsecure.kswireless2.Exception.KSW_NetException;

import etri.fido.rpclient.exception.RPLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class KSW_CS_HttpNet {

	public static int KSW_ERROR_URLENCODEDFORMENTITY = 500;
	public static int KSW_ERROR_NETCLOSE = 501;
	public static int KSW_ERROR_NETREAD = 502;
	public static int KSW_ERROR_NETWRITE = 503;
	
	HttpClient httpClient = null;
	HttpPost httpPost = null;
	HttpResponse response = null;
	
	/**
	 * Holds the body of the last 200 response that had an entity, and it persists across send
	 * calls on the same instance.
	 */
	String htmlContent = "";
	
	//////////////////////////////////////Constructor////////////////////////////////////////
	public KSW_CS_HttpNet() {
		super();
		// Field initializers run before this body, so httpClient is null at this point and a new
		// DefaultHttpClient is always created.
		if(httpClient == null)
			httpClient = new DefaultHttpClient();
	}
	//////////////////////////////////////Constructor////////////////////////////////////////
	
	public String send(String targetURL, String param_name, String param_value) throws KSW_NetException{
		// Each call replaces the shared httpPost, so only the most recent request is kept on the
		// instance.
		httpPost = new HttpPost(targetURL);
		InputStream content = null;
		
		// Add data.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		nvps.add( new BasicNameValuePair(param_name, param_value) );
		
		try{
			// UnsupportedEncodingException from building the entity is turned into
			// KSW_NetException, so callers handle a single exception type.
			httpPost.setEntity( new UrlEncodedFormEntity(nvps) );	
		}catch (UnsupportedEncodingException e) {
			RPLog.i(KSW_CS_HttpNet.class, e.toString());
			throw new KSW_NetException(e.getMessage());
		}
	
		HttpParams httpParams = httpClient.getParams();
		// Connect and socket-read timeouts of 10000 ms each are written into the client's shared
		// params, so they also apply to every later request on this client.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		try{

			response = httpClient.execute(httpPost);

			// The body is read only for HTTP 200, and any other status falls through to return the
			// old htmlContent.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {	
				HttpEntity entity = response.getEntity();

				if(entity != null) {
					content = entity.getContent();
					htmlContent = convertToString(content);
				}
			}			

		} catch(ClientProtocolException e) {
			RPLog.i(KSW_CS_HttpNet.class, e.toString());
			// ClientProtocolException is a subclass of IOException, so it must be caught first or
			// the more general catch would hide it.
			throw new KSW_NetException(e.getMessage());
		} catch(IOException e) {
			RPLog.i(KSW_CS_HttpNet.class, e.toString());
			throw new KSW_NetException(e.getMessage());
		} finally {
			try{

				// content is non-null only after the entity stream was opened, so the stream is
				// closed even when reading fails; close errors are only logged.
				if(content != null)
					content.close();
			}catch (IOException ie) {
				RPLog.i(KSW_CS_HttpNet.class, ie.toString());
			}
		}
		return htmlContent;
	}

	/**
	 * Same flow as the three-argument send, except that the session ID also goes out in the
	 * KSBIZ_SID request header.
	 */
	public String send(String targetURL, String param_name, String param_value, String sID) throws KSW_NetException{
		httpPost = new HttpPost(targetURL);
		InputStream content = null;
		
		// Add data.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		nvps.add( new BasicNameValuePair(param_name, param_value ) );
		
		try{
			httpPost.setEntity( new UrlEncodedFormEntity(nvps) );	
			// setHeader replaces any earlier KSBIZ_SID header on this post, so the request carries
			// one such header.
			httpPost.setHeader("KSBIZ_SID", sID);
		}catch (UnsupportedEncodingException e) {
			RPLog.i(KSW_CS_HttpNet.class, e.toString());
			throw new KSW_NetException(e.getMessage());
		}
	
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);

		try{

			response = httpClient.execute(httpPost);

			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {	
				HttpEntity entity = response.getEntity();

				if(entity != null) {
					content = entity.getContent();
					htmlContent = convertToString(content);
				}
			}			

		} catch(ClientProtocolException e) {
			RPLog.i(KSW_CS_HttpNet.class, e.toString());
			throw new KSW_NetException(e.getMessage());
		} catch(IOException e) {
			RPLog.i(KSW_CS_HttpNet.class, e.toString());
			throw new KSW_NetException(e.getMessage());
		} finally {
			try{

				if(content != null)
					content.close();
			}catch (IOException ie) {
				RPLog.i(KSW_CS_HttpNet.class, ie.toString());
			}
		}
		return htmlContent;
			 	
	}		
	
	//////////////////////////////////////StringConvert////////////////////////////////////////
	
	public String convertToString(InputStream content){
		BufferedReader reader = null;
		StringBuffer response = new StringBuffer();
		// InputStreamReader is created without a charset, so the body is decoded with the platform
		// default encoding.
		reader = new BufferedReader(new InputStreamReader(content));
		String line = null;

		try{
			while((line = reader.readLine()) != null){
				// readLine drops each line ending and one "\n" is appended per line, so CRLF
				// becomes LF and a trailing newline is always added; for example "a\r\nb" becomes
				// "a\nb\n".
				response.append(line+ "\n");
			}
		}catch (IOException e) {
			// A read error is logged only, and whatever text was read before the error is still
			// returned.
			RPLog.i(KSW_CS_HttpNet.class, e.toString());
		}finally {
			try{
				if(reader != null)
					reader.close();
			}catch (IOException e2) {
				RPLog.i(KSW_CS_HttpNet.class, e2.toString());
			}
		}
		return response.toString();
	}
	//////////////////////////////////////StringConvert////////////////////////////////////////
	
	public void close(){
		if(httpClient != null){
			// Shutting down releases the pooled connections, and the null means that send must not
			// be called on this instance after close.
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}
	
}
