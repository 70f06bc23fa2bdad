package etri.fido.client.asm.ui;

import android.content.Intent;

import com.vp.fido.interfaces.IntentInterfaceClass;
import com.vp.fido.util.ASMUtility;

import etri.fido.client.asm.process.ASMRequester;
import etri.fido.client.com.FIDOLog;
import etri.fido.client.process.UAFProcessor;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.protocol.AuthenticatorInfo;

/**
 * 정책을 만족하는 Authenticator 조합(UAFProcessor.getSelected()) 중 하나를 골라
 * 그 Authenticator 들에 Register / Authenticate 요청을 보낸다.
 * 사용자는 작업 전에 이미 Authenticator 를 골랐으므로(ASMUtility) 화면은 띄우지 않는다:
 * 선택된 AAID 를 포함하는 조합, 없으면 첫 번째 조합을 쓴다.
 */
public class AsmList {

	/**
	 * @param reqClass the UAFClient; ASM replies go to it
	 * @param intent extras "uiUAFType" (Reg / Auth) and "uiUAFAppID"
	 * @throws UAFException 5 if no authenticator satisfies the policy
	 */
	public AsmList( IntentInterfaceClass reqClass, Intent intent ) throws UAFException {
		String type = intent.getStringExtra( "uiUAFType" );
		String appID = intent.getStringExtra( "uiUAFAppID" );
		FIDOLog.p( AsmList.class, "type : " + type + ", appID : " + appID );

		AuthenticatorInfo[][] selected = UAFProcessor.getSelected();
		// Null and empty are treated the same and both raise error 5.
		if ( selected == null || selected.length == 0 ) {
			FIDOLog.p( AsmList.class, "no authenticator satisfies the policy" );
			throw new UAFException( 5 );
		}

		// A null selected AAID matches nothing, so the first combination is used.
		String userAAID = ASMUtility.getInstance().getUserSelectedAAID();
		AuthenticatorInfo[] row = selected[0];
		// The first combination containing the AAID wins, and later ones are not examined.
		for ( AuthenticatorInfo[] candidate : selected ) {
			if ( contains( candidate, userAAID )) {
				row = candidate;
				break;
			}
		}

		// One request goes to each authenticator of the chosen combination, in array order.
		for ( AuthenticatorInfo ai : row ) {
			FIDOLog.p( AsmList.class, "selected AAID : " + ai.getAAID() );
			// Any type other than exactly "Reg", including null, sends Authenticate.
			if ( "Reg".equals( type )) {
				ASMRequester.sendRegisterInToASM( reqClass, appID, ai );
			} else {
				ASMRequester.sendAuthenticatorInToASM( reqClass, appID, ai );
			}
		}
	}

	/**
	 * Matching is exact and case-sensitive.
	 */
	private static boolean contains( AuthenticatorInfo[] row, String aaid ) {
		for ( AuthenticatorInfo ai : row ) {
			if ( ai.getAAID().equals( aaid )) {
				return true;
			}
		}
		return false;
	}
}
