/*
 * Turns a metadata statement, plus a user-verification value, title and description from the
 * caller, into an ASMAuthenticator row and stores it through the ASMDBHelper singleton. install
 * builds the record, takes the next authenticator index from the database, inserts the record and
 * then stores that index plus one as the next index. uninstall deletes a record by AAID. Each
 * database step reports failure as false, and install stops at the first one that fails.
 */
package etri.fido.auth.common.asm.utility;

import android.content.Context;

import com.google.gson.Gson;

import etri.fido.auth.common.asm.db.ASMAuthenticator;
import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import etri.fido.auth.common.uaf.metadata.MetadataStatement;
import etri.fido.auth.common.uaf.metadata.Version;

public class ASMInstaller {
	


	/**
	 * Copies the AAID, algorithm, key and matcher protection, attachment hint,
	 * transaction-confirmation display fields and icon from the metadata. The remaining flags get
	 * fixed values: enrolled, no settings, not second-factor-only, not roaming and no extensions.
	 * Gson turns the array-valued fields into JSON strings so that each fits one text column.
	 */
	static ASMAuthenticator createAuthenticatorInfo(MetadataStatement metadata
			,int userVerification, String title, String description) {
		
		ASMAuthenticator authenticator = new ASMAuthenticator();
		authenticator.setAAID(metadata.getAaid());


		//AuthenticatorInfo.AsmVersions[]
		Version[] asmVersions = new Version[]{new Version((short) 1, (short) 0)};
		Gson gson = new Gson();
		String strVersion = gson.toJson(asmVersions);		
		authenticator.setAsmVersions(strVersion);
		
		// authenticatorInfo.isUserEnrolled
		authenticator.setUserEnrolled(true);
		
		// authenticatorInfo.hasSettings
		authenticator.setHasSettings(false);
		
		// authenticatorInfo.assertionscheme
		authenticator.setAssertionscheme("UAFV1TLV");
		
		// authenticatorInfo.authenticationAlg
		authenticator.setAuthenticationAlg(metadata.getAuthenticationAlgorithm());


		// authenticatorInfo.attestationTypes
		short[] attestationTypes = metadata.getAttestationTypes();
		String strAttestationTypes = gson.toJson(attestationTypes);
		authenticator.setAttestationTypes(strAttestationTypes);

		// authenticatorInfo.userVerification
		authenticator.setUserVerification(userVerification);
		
		// authenticatorInfo.keyProtection
		authenticator.setKeyProtection(metadata.getKeyProtection());

		// authenticatorInfo.matcherProtection
		authenticator.setMatcherProtection(metadata.getMatcherProtection());
		
		// authenticatorInfo.attachmentHint
		authenticator.setAttachmentHint(metadata.getAttachmentHint());
		
		// authenticatorInfo.isSecondFactorOnly
		authenticator.setSecondFactorOnly(false);
		
		// authenticatorInfo.isRoamingAuthenticator
		authenticator.setRoamingAuthenticator(false);
		
		// authenticatorInfo.supportedExtension
		authenticator.setSupportedExtensionIds("[]");
		
		// authenticatorInfo.tcDisplay
		authenticator.setTCDisplay(metadata.getTcDisplay());

		// authenticatorInfo.tcDisplayContentType
		authenticator.setTCContentType(metadata.getTcDisplayContentType());
		
		// authenticatorInfo.tcDisplayPNGCharacteristic
		DisplayPNGCharacteristicsDescriptor[] pngs= metadata.getTcDisplayPNGCharacteristics();
		String strPngs = gson.toJson(pngs);
		authenticator.setTCPNGs(strPngs);
		
		// authenticatorInfo.title
		authenticator.setTitle(title);
		
		// authenticatorInfo.description
		authenticator.setDescription(description);

		// authenticatorInfo.icon
		authenticator.setIcon(metadata.getIcon());
		
		return authenticator;
	}
	
	public static boolean install(Context _context, MetadataStatement metadata,int userVerification, String title, String description) {

		
		// Populate ASMAuthenticator
		ASMAuthenticator newAuthenticator = createAuthenticatorInfo(metadata
				,userVerification,title,description);

		if(newAuthenticator==null) {
			return false;
		}
		
		// DB open
		ASMDBHelper dbHelper = ASMDBHelper.getInstance(_context);
		
		// AuthenticatorIndex assign
		short authenticatorIndex = dbHelper.getAuthIndex();
		newAuthenticator.setAuthenticatorIndex(authenticatorIndex);

		
		if(!dbHelper.insertASMAuthenticator(newAuthenticator)){
			return false;
		}

		// nextAuthIndex increase
		if(!dbHelper.updateNextAuthIndex((short)(authenticatorIndex+1))) {
			return false;
		}
		
		return true;
	}
	
	public static boolean uninstall(Context _context,String AAID) {
		ASMDBHelper dbHelper = ASMDBHelper.getInstance(_context);
		
		// Returns the helper's result; no other cleanup is done here.
		if(!dbHelper.deleteAuthenticator(AAID)) {
			return false;
		}
		return true;
	}




}
