package etri.fido.client.asm.process;

import android.content.Intent;

import etri.fido.client.asm.protocol.AppRegistration;
import etri.fido.client.com.FIDOLog;
import etri.fido.uaf.protocol.AuthenticatorInfo;

import java.util.Vector;

/**
 * ASM class: ASM information, Authenticator information, Registration
 * information
 * 
 */
public class ASM {
	/**
	 * Index i of authinfolist and index i of reginfolist describe the same authenticator; keep
	 * both lists in the same order.
	 */
	private Intent asmIntent;
	private Vector<AuthenticatorInfo> authinfolist;
	private Vector<AuthenticatorInfo> selectedlist;
	private Vector<AppRegistration[]> reginfolist;

	/**
	 * Constructor: Members are initialized
	 */
	public ASM() {
		authinfolist = new Vector<AuthenticatorInfo>();
		selectedlist = new Vector<AuthenticatorInfo>();
		reginfolist = new Vector<AppRegistration[]>();
	}

	/**
	 * Check if there are registration information in ASM
	 * 
	 * @param aaid
	 *            AAID
	 * @return True or False
	 */
	public boolean isLoadedAppRegistrations(String aaid) {
		boolean ret = false;
		for (int i = 0; i < authinfolist.size(); i++) {
			// 해당 AAID에 대한 AuthenticatorInfo

			if (authinfolist.get(i).getAAID().equals(aaid)) {
				// Throws if initAppRegistration was not called first, and throws on a null slot
				// that no setAppRegistration has filled.
				if (reginfolist.get(i).length > 0) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Get AuthenticatorIndex by AAID
	 * 
	 * @param aaid
	 *            AAID
	 * @return AuthenticatorIndex
	 */
	public Short getAuthenticatorIndexByAAID(String aaid) {
		// -1 means no AAID matched; when several match, the last match wins.
		Short ret = -1;

		for (int i = 0; i < authinfolist.size(); i++) {
			// Matches by substring, so a shorter aaid also matches any longer AAID that contains
			// it.
			if (authinfolist.get(i).getAAID().indexOf(aaid) != -1) {
				ret = authinfolist.get(i).getAuthenticatorIndex();
			}
		}

		return ret;
	}

	/**
	 * Get ASM's intent
	 * 
	 * @return Intent
	 */
	public Intent getAsmIntent() {
		return asmIntent;
	}

	/**
	 * Set ASM's intent
	 * 
	 * @param asmint
	 */
	public void setAsmIntent(Intent asmint) {
		this.asmIntent = asmint;
	}

	/**
	 * Initialize Authenticator information in ASM
	 * 
	 * @param authenticators
	 *            Authenticator Information
	 */
	public void setAuthenticatorInfos(AuthenticatorInfo[] authenticators) {
		for (AuthenticatorInfo ainfo : authenticators) {
			authinfolist.add(ainfo);
		}
	}

	/**
	 * Check if there are authenticator informatin by AAID in ASM's
	 * authenticator information list
	 * 
	 * @param aaid
	 *            AAID
	 * @return True or False
	 */
	public boolean hasAAID(String aaid) {
		for (AuthenticatorInfo info : authinfolist) {
			// Substring match, the same rule getAuthenticatorIndexByAAID uses.
			if (info.getAAID().indexOf(aaid) != -1) { // current asm has
														// authenticator aaid
				return true;
			}
		}
		return false;
	}

	/**
	 * Return ASM's Authenticator information list
	 * 
	 * @return ASM's Authenticator information list
	 */
	public Vector<AuthenticatorInfo> getAuthenticatorInfos() {
		return authinfolist;
	}

	/**
	 * Return ASM's Registration information list
	 * 
	 * @return ASM's Registration information list
	 */
	public Vector<AppRegistration[]> getAppRegistrations() {
		return reginfolist;
	}

	/**
	 * Return specific index's ASM's Registration information
	 * 
	 * @param index
	 *            index in Registration information list
	 * @return Registration information
	 */
	public AppRegistration[] getAppRegistration(int index) {
		// Throws ArrayIndexOutOfBoundsException if index is not below the size set by
		// initAppRegistration.
		FIDOLog.p(ASM.class, toString() + " reginfolist.get : [" + index
				+ "] = " + reginfolist.get(index)
				+ " reginfolist instance is " + reginfolist.toString());

		return reginfolist.get(index);
	}

	/**
	 * Initialize ASM Registration information by Authenticator information size
	 */
	public void initAppRegistration() {
		// one registration slot per authenticator information entry
		reginfolist.setSize(authinfolist.size());
	}

	/**
	 * Registered new Registration information by index
	 * 
	 * @param index
	 *            index of Authenticator information list
	 * @param reginfo
	 *            Registration information list
	 */
	public void setAppRegistration(int index, AppRegistration[] reginfo) {
		FIDOLog.p(ASM.class, toString() + " reginfolist.add : [" + index
				+ "] = " + reginfo + " reginfolist instance is "
				+ reginfolist.toString());

		// set, not add: the slot must already exist from initAppRegistration, so this keeps index
		// alignment with authinfolist.
		reginfolist.set(index, reginfo);
	}

	/**
	 * Add selected Athenticator information
	 * 
	 * @param ainfo
	 *            AuthenticatorInfo
	 */
	public void addSelectedAuthenticator(AuthenticatorInfo ainfo) {
		this.selectedlist.add(ainfo);
	}

	/**
	 * Clear ASM's all members
	 */
	public void clear() {
		asmIntent = null;
		authinfolist.clear();
		selectedlist.clear();
		reginfolist.clear();
	}
}
