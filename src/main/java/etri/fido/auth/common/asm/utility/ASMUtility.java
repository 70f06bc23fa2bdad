package etri.fido.auth.common.asm.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.UserManager;

import com.vp.fido.util.Logger;

import etri.fido.auth.common.uaf.utility.FIDODebug;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * ASM 공통 유틸리티 (UAF ASM 사양의 PersonaID, CallerID, KHAccessToken)
 *
 * PersonaID와 CallerID는 Base64URL로 registerinfotbl에 저장된 뒤 문자열로 다시 비교되므로,
 * 같은 사용자, 같은 앱에서는 호출과 재시작에 관계없이 항상 같은 값이어야 한다.
 */
public class ASMUtility {

	private static final String TAG = ASMUtility.class.getSimpleName();

	/**
	 * PersonaID: 현재 OS 사용자의 일련번호(UserManager serial number)를 문자열 바이트로 반환한다.
	 */
	public static byte[] getPersonaId(Activity activity) {
		UserManager userManager = (UserManager) activity.getSystemService(Context.USER_SERVICE);
		// The serial is stored as decimal text, so serial 10 becomes the two bytes '1','0'.
		long serial = userManager.getSerialNumberForUser(Process.myUserHandle());
		return String.valueOf(serial).getBytes();
	}

	/**
	 * CallerID: 호출한 앱(같은 프로세스의 호스트 앱) 서명 인증서의 SHA-256 해시를 반환한다.
	 * 서명 정보를 읽을 수 없으면 패키지 이름의 SHA-256 해시를 쓴다. null은 반환하지 않는다.
	 */
	public static byte[] getCallerID(Activity activity) {
		String packageName = activity.getPackageName();
		byte[] callerData;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Only the first signing certificate is hashed. A change of that certificate changes
			// CallerID, and with it every KHAccessToken.
			callerData = info.signatures[0].toByteArray();
		} catch (Exception e) {
			if (FIDODebug.Debug) Logger.e(TAG, "getCallerID : 앱 서명 정보를 읽지 못해 패키지 이름을 사용함");
			// This fallback is deterministic, so the ID stays stable. It differs from the
			// certificate-based value, so moving between the two paths changes CallerID.
			callerData = packageName.getBytes();
		}

		try {
			return MessageDigest.getInstance("SHA-256").digest(callerData);
		} catch (NoSuchAlgorithmException e) {
			// SHA-256은 모든 Java 플랫폼이 제공하므로 여기에 오지 않는다.
			return callerData;
		}
	}

	/**
	 * KHAccessToken = SHA-256(AppID | ASMToken | PersonaID | CallerID)
	 *
	 * @return 생성된 KHAccessToken. 입력 값이 null이거나 해시에 실패하면 null을 반환한다.
	 */
	public static byte[] generateKHAccessToken(byte[] appID, byte[] asmToken, byte[] personaId, byte[] callerId) {
		if (appID == null || asmToken == null || personaId == null || callerId == null) {
			if (FIDODebug.Debug) Logger.e(TAG, "generateKHAccessToken : 입력 값 중 null이 있음");
			return null;
		}

		try {
			// The four inputs are joined with no length prefixes. The order of these updates is
			// part of the token, and reordering them changes every token.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(appID);
			md.update(asmToken);
			md.update(personaId);
			md.update(callerId);
			return md.digest();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
