package etri.fido.client.https;

import etri.fido.client.com.FIDOLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * https AppID 에서 Trusted Facet 목록을 가져온다 (FIDO AppID and Facet Specification).
 * 인증정보 없이 GET 하며, redirect 는 "FIDO-AppID-Redirect-Authorized: true" 일 때만 따른다.
 */
public class HTTPRequest {

	private static final int TIMEOUT = 10000;
	private static final int MAX_REDIRECTS = 5;

	private HTTPRequest() { }

	/**
	 * 작업 thread 에서 url 을 GET 하고, 그 thread 에서 callback 을 부른다.
	 * 실패하면 onSuccess( null ) 을 부른다.
	 * @param url the https AppID
	 * @param callback receives the body, or null on failure
	 */
	public static void response( final String url, final IHTTPCallback callback ) {
		// Each call starts a new thread. The callback runs on that thread, not the main thread.
		new Thread( new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					body = get( url );
				} catch ( Exception e ) {
					FIDOLog.p( HTTPRequest.class, "trusted facets request failed : " + e.toString() );
				}
				// Called exactly once, with null after any failure or refusal.
				callback.onSuccess( body );
			}
		}, "TrustedFacetsRequest" ).start();
	}

	private static String get( String url ) throws Exception {
		// i runs from 0 to MAX_REDIRECTS, so at most 6 requests are made and 5 redirects are
		// followed. A further redirect returns null.
		for ( int i = 0; i <= MAX_REDIRECTS; i++ ) {
			URL u = new URL( url );
			// Checked on every hop, so a redirect to http is refused as well.
			if ( !"https".equalsIgnoreCase( u.getProtocol() )) {
				FIDOLog.p( HTTPRequest.class, "not https : " + url );
				return null;
			}

			HttpURLConnection con = ( HttpURLConnection ) u.openConnection();
			try {
				// Redirects are handled here so the authorization header can be checked before
				// following one.
				con.setInstanceFollowRedirects( false );
				con.setUseCaches( false );
				con.setConnectTimeout( TIMEOUT );
				con.setReadTimeout( TIMEOUT );
				con.setRequestMethod( "GET" );

				int code = con.getResponseCode();
				FIDOLog.p( HTTPRequest.class, "GET " + url + " : " + code );
				if ( code >= 300 && code < 400 ) {
					// Both the exact, case-sensitive value "true" and a Location header are
					// required.
					if ( !"true".equals( con.getHeaderField( "FIDO-AppID-Redirect-Authorized" ))
							|| con.getHeaderField( "Location" ) == null ) {
						return null;
					}
					// Location is resolved against the current URL, so relative targets work.
					url = new URL( u, con.getHeaderField( "Location" )).toString();
					continue;
				}
				// Only 200 is accepted. Other 2xx codes fail.
				if ( code != HttpURLConnection.HTTP_OK ) {
					return null;
				}

				InputStream in = con.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[ 1024 ];
				int n;
				while (( n = in.read( buf )) != -1 ) {
					out.write( buf, 0, n );
				}
				in.close();
				// The body is always decoded as UTF-8, whatever Content-Type says.
				return out.toString( "UTF-8" );
			} finally {
				// Runs on every hop, including the continue after a redirect.
				con.disconnect();
			}
		}
		return null;
	}
}
