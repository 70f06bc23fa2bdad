package etri.fido.client.asm.process;

import android.content.Intent;

import com.vp.fido.interfaces.IntentInterfaceClass;
import com.vp.fido.util.Logger;

import etri.fido.client.asm.protocol.AppRegistration;
import etri.fido.client.com.FIDOLog;
import etri.fido.uaf.protocol.AuthenticatorInfo;

import java.util.Vector;

/**
 * <pre>
 * Authenticator Specific Module Manager class
 * make indexing and initialize process between UAF server and UAF client
 */
public class ASMManager {
	public static int availableASMCount, availableAppRegisterCount;
	public static int currentASMCount, currentAppRegisterCount;
	public static int authenticatorCount;
	
	private static Vector<ASM> asmlist;
	static ASM selectedASM;
	
	/**
	 * Request codes are single bits, so they can be told apart when combined with an ASM index.
	 */
	public static final int ASMGetInfoReqCode= 1<<27; // 0x8000000
	public static final int ASMGetRegistrationReqCode= 1<<15; // 0x8000
	public static final int ASMRegisterReqCode= 1<<14; // 0x4000
	public static final int ASMAuthenticateReqCode= 1<<13; // 0x2000
	public static final int ASMDeRegisterReqCode= 1<<12; // 0x1000
	
	/**
	 * Combines the DeRegister bit with bit 4, so this code also has the DeRegister bit set.
	 */
	public static final int ASMOpenSettingReqCode= 1<<12 | 1<<4;
	
	/**
	 * find asm who has authenticator aaid, but it only first one
	 * @param ainfo AuthenticatorInfo
	 * @return ASM Instance
	 */
	public static ASM getASMByAuthenticatorInfo(AuthenticatorInfo ainfo) {
		// Throws if called before init, because asmlist is still null.
		for(ASM asm:asmlist) {
			if(asm.hasAAID(ainfo.getAAID())) {
				return asm;
			}
		}
		return null;
	}
	
	/**
	 * find asm who has authenticator aaid, but it only first one
	 * @param aaid AAID
	 * @return ASM Instance
	 */
	public static ASM getASMByAAID(String aaid){
		FIDOLog.p(ASMManager.class, "getASMByAAID in..");
		for(ASM asm:asmlist) {
			if(asm.hasAAID(aaid)) {
				FIDOLog.p(ASMManager.class, "matching aaid : "+aaid);
				return asm;
			}
		}
		FIDOLog.p(ASMManager.class, "not matched : "+aaid);
		return null;
	}
	
	/**
	 * check if all asm's running and get authenticator information is done
	 * @return True or False
	 */
	public static boolean	isInitialized() {
		Logger.e("etri", "currentASMCount : "+currentASMCount +" , availableASMCount : "+availableASMCount);
		// Returns true when no ASM is expected, since both counters start at 0 after clear.
		if(currentASMCount >=availableASMCount) {
			return true;
		}
		return false;
	}
	
	/**
	 * check if getting registration information from all asm's is done
	 * @return True or False
	 */
	public static boolean isGetAppRegistration() {
		Logger.e("etri", "currentAppRegisterCount : "+currentAppRegisterCount +" , availableAppRegisterCount : "+availableAppRegisterCount);
		if(currentAppRegisterCount >= availableAppRegisterCount) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check if there is no ASM's
	 * @return True or False
	 */
	public static boolean isempty() {
		if(asmlist.size() ==0 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Select specific index ASM
	 * @param idx index
	 */
	public static void selectASM(int idx) {
		// Indexes outside the list are ignored, and the previous selection is kept.
		if(idx < 0 || idx >= asmlist.size()) return;
		selectedASM = asmlist.get(idx);
	}
	
	/**
	 * Return ASM's list
	 * @return ASM's list
	 */
	public static Vector<ASM> getASMList() {
		return asmlist;
	}
	
	/**
	 * initialize ASMList and send discovery to ASM's
	 * @param intReq IntentInterfaceClass
	 */
	public static void init(IntentInterfaceClass intReq) {
		// Replaces the old list, so ASMs from an earlier init are dropped, not cleared.
		asmlist = new Vector<ASM>();
		
		ASMRequester.sendDiscoveryToASM(intReq);
	}
	
	/**
	 * Add ASM to asmlist for indexing
	 * @param reqcode request code (Index)
	 * @param asmIntent ASM's intent
	 */
	public static void addASM(int reqcode, Intent asmIntent) {
		// Removes the GetInfo request bit to recover the ASM's index; e.g. reqcode 134217730 gives
		// index 2.
		int index = reqcode-ASMGetInfoReqCode;
		ASM asm = new ASM();
		asm.setAsmIntent(asmIntent);
		FIDOLog.p(ASMManager.class, "addASM reqcode(index) = " + index);
		// Inserting at an index beyond size throws, so responses must arrive with indexes no
		// greater than the current count.
		asmlist.add(index,asm);
	}
	
	/**
	 * Get AuthenticatorInfos from all ASM's Authenticator information list
	 * @return ASMList's Authenticator list
	 */
	public static AuthenticatorInfo[] getAuthenticatorInfos() {
		// The first pass sizes the array exactly; the second pass fills it in ASM order.
		int tsize =0;
		for(ASM asm:asmlist) {
			tsize+= asm.getAuthenticatorInfos().size();
		}
		AuthenticatorInfo[] authlists = new AuthenticatorInfo[tsize];
		int i=0;
		for(ASM asm:asmlist) {
			for(AuthenticatorInfo ainfo: asm.getAuthenticatorInfos()) {
				authlists[i++] = ainfo;
			}
		}
		
		// debug start
		for(AuthenticatorInfo authi : authlists) {
			FIDOLog.p(ASMManager.class, "authinfo's AAID := "+authi.getAAID());
		}
		// debug end
		
		return authlists;
	}
	
	/**
	 * Collect Authenticator information registered for the AppID, with its keyids set
	 * @param appid AppID
	 * @return matching Authenticator information (empty if none)
	 */
	public static AuthenticatorInfo[] selectAuthenticatorInfos(final String appid) {
		FIDOLog.p(ASMManager.class, "appid : "+appid);
		
		Vector<AuthenticatorInfo> selected = new Vector<AuthenticatorInfo>();
		
		for(ASM asm : asmlist) {
			if(asm == null) continue;
			
			Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos(); 
			
			for(int i = 0 ; i < authinfos.size() ; i++) {
				// Each slot is read through getAppRegistration, which throws unless
				// initAppRegistration has sized the list.
				if(asm.getAppRegistration(i) != null) {
					for(AppRegistration appReg : asm.getAppRegistration(i)) {
						if(appReg.getAppID().equals(appid)) {
							FIDOLog.p(ASMManager.class, "authinfo assign..");
							
							// Modifies the shared AuthenticatorInfo in place, so its key IDs stay
							// set after this call.
							authinfos.get(i).setKeyID(appReg.getKeyIDs());
							// An authenticator is added once for every registration matching the
							// appid, so it can appear more than once.
							selected.add(authinfos.get(i));
						}
					}
				}					
			}
		}
		
		return selected.toArray(new AuthenticatorInfo[selected.size()]);
	}
	
	/**
	 * Get Same AppID and regshtration keyid list Authenticator information.
	 * 같은 appid를 가진 authenticator info 가져오기
	 * @param appid AppID
	 * @return Authenticator information registered for the AppID, or null if none
	 */
	public static AuthenticatorInfo[] getAuthenticatorInfos(final String appid) {
			
		FIDOLog.p(ASMManager.class, "appid : "+appid);
		
		int tsize = 0;
		for(ASM asm:asmlist) {
			if(asm == null) continue;
			
			Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos();
			FIDOLog.p(ASMManager.class, "authinfos.size() = "+authinfos.size());
			for(int i = 0 ; i < authinfos.size() ; i++) {
				FIDOLog.p(ASMManager.class, "asm.getAppRegistration("+i+")= "+asm.getAppRegistration(i));
				if(asm.getAppRegistration(i) != null) {
					for(AppRegistration appReg : asm.getAppRegistration(i)) {
						FIDOLog.p(ASMManager.class, "appReg.getAppID : "+appReg.getAppID());
						
						if(appReg.getAppID().equals(appid)) {
							FIDOLog.p(ASMManager.class, "match point...");
							tsize++;
						}
					}
				}					
			}
		}
		
		// Returns null rather than an empty array when nothing matches, unlike
		// selectAuthenticatorInfos.
		AuthenticatorInfo[] retainfo = null;
		if(tsize>0) {
			retainfo = new AuthenticatorInfo[tsize];
			int p=0;
			// The second pass must use exactly the same match rule as the counting pass, or p will
			// overrun or underfill the array.
			for(ASM asm:asmlist) {
				if(asm == null) continue;
				Vector<AuthenticatorInfo> authinfos = asm.getAuthenticatorInfos();
				for(int i = 0 ; i < authinfos.size() ; i++) {
					if(asm.getAppRegistration(i) != null) {
						for(AppRegistration appReg : asm.getAppRegistration(i)) {
							if(appReg.getAppID().equals(appid)) {
								FIDOLog.p(ASMManager.class, "authinfo assign..");
								
								authinfos.get(i).setKeyID(appReg.getKeyIDs());
								retainfo[p++] = authinfos.get(i);
							}
						}
					}					
				}
			}
		}
		
		return retainfo;
	}
	
	/**
	 * Select asm who has same authenticator aaid
	 * @param authenticatorInfo AuthenticatorInfo
	 * @return ASM
	 */
	public static ASM selectASMByAuthenticatorInfo(AuthenticatorInfo authenticatorInfo) {
		ASM asm = getASMByAuthenticatorInfo(authenticatorInfo);
		// Sets selectedASM to null when no ASM matches.
		selectedASM = asm;
		return asm;
	}
	
	/**
	 * Clear ASMManager's all members
	 */
	public static void clear() {
		FIDOLog.p(ASMManager.class, "clear called...");
		
		availableASMCount  = 0;
		availableAppRegisterCount = 0;
		currentASMCount = 0;
		currentAppRegisterCount = 0;
		authenticatorCount = 0;
		selectedASM = null;
		
		if(asmlist != null) {
			// Each ASM is emptied, but asmlist keeps its entries until the next init.
			for(ASM as : asmlist ) {
				as.clear();
			}
		}
		
		// initialize other asm's info
		
		ASMRequester.clear();
		ASMResponder.clear();
	}
}
