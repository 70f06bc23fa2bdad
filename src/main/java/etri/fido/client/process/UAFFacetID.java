package etri.fido.client.process;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import etri.fido.client.com.FIDOLog;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 호출한 앱의 FacetID 와 요청의 실제 AppID 를 구한다 (FIDO AppID and Facet Specification).
 */
public class UAFFacetID {

	private UAFFacetID() { }

	/**
	 * 요청의 AppID 를 구한다. AppID 가 비어 있으면 호출한 앱의 FacetID 가 AppID 가 된다.
	 * 이 클라이언트는 앱 자신만을 호출자로 받으므로 FacetID 는 항상 앱의 apk-key-hash 이고,
	 * origin 은 (웹 호출자가 아니므로) 쓰지 않는다.
	 * @param ctx the context of the calling app
	 * @param appID the appID of the request header
	 * @param origin the caller's origin (unused)
	 * @return the effective AppID
	 * @throws Exception if the facet ID can't be computed
	 */
	static String getAppid( Context ctx, String appID, String origin ) throws Exception {
		// Null and empty both fall back to the facet ID. Any other value is returned unchanged,
		// and origin never affects the result.
		if ( appID == null || appID.length() == 0 ) {
			return getFacetID( ctx );
		}
		return appID;
	}

	/**
	 * "android:apk-key-hash:" + Base64(SHA-1(서명 인증서)) (padding 과 줄바꿈 없이)
	 * @param ctx the context of the calling app
	 * @return the facet ID of the app
	 * @throws Exception if the signing certificate can't be read
	 */
	static String getFacetID( Context ctx ) throws Exception {
		PackageInfo info = ctx.getPackageManager().getPackageInfo( ctx.getPackageName(), PackageManager.GET_SIGNATURES );
		// Only the first signing certificate is hashed. Other signers are ignored.
		byte[] cert = info.signatures[0].toByteArray();

		CertificateFactory cf = CertificateFactory.getInstance( "X509" );
		// The certificate is parsed and then re-encoded, so the hash covers the DER form from
		// getEncoded.
		X509Certificate c = ( X509Certificate ) cf.generateCertificate( new ByteArrayInputStream( cert ));
		// SHA-1 gives 20 bytes. Base64 without padding turns them into 27 characters instead of 28
		// with one "=".
		MessageDigest md = MessageDigest.getInstance( "SHA1" );

		// These flags keep the standard alphabet with + and /, not the URL-safe one.
		String facetID = "android:apk-key-hash:" + Base64.encodeToString( md.digest( c.getEncoded() ), Base64.NO_PADDING | Base64.NO_WRAP );
		FIDOLog.p( UAFFacetID.class, "facetID : " + facetID );
		return facetID;
	}
}
