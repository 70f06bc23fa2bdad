/*
 * Handles the JSON replies an ASM sends for each request type: each reply is parsed into an
 * ASMResponse, and a nonzero status becomes a UAFException through throwASMException. GetInfo and
 * GetRegistrations replies store authenticator data on ASM objects held by ASMManager and advance
 * its shared counters; the GetRegistrations path resumes the UAFClient once the expected number of
 * replies has arrived. Register and Authenticate replies collect assertions in static lists until
 * the number received equals ASMRequester's send count. At that point a single UAF response
 * message is built, wrapped in a result Intent and handed back up the UAFClient request chain.
 * Deregistration replies produce a result Intent straight away, with no message. All state is
 * static and shared across calls, and after each completed response it is reset through clear
 * together with ASMRequester.clear.
 */
package etri.fido.client.asm.process;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.vp.fido.VPCManager;
import com.vp.fido.interfaces.IntentInterfaceClass;

import etri.fido.client.asm.protocol.ASMResponse;
import etri.fido.client.asm.protocol.AuthenticateOut;
import etri.fido.client.asm.protocol.GetInfoOut;
import etri.fido.client.asm.protocol.GetRegistrationOut;
import etri.fido.client.asm.protocol.RegisterOut;
import etri.fido.client.com.FIDOLog;
import etri.fido.client.process.UAFClient;
import etri.fido.client.process.UAFProcessor;
import etri.fido.uaf.application.UAFMessage;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.protocol.AuthenticationResponse;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import etri.fido.uaf.protocol.AuthenticatorSignAssertion;
import etri.fido.uaf.protocol.RegistrationResponse;

import java.util.ArrayList;

public class ASMResponder {
	/**
	 * Collects one assertion per successful RegisterOut reply, in arrival order, which becomes the
	 * order used in the RegistrationResponse; emptied only by clear.
	 */
	static private ArrayList<AuthenticatorRegistrationAssertion> regAssertion = new ArrayList<AuthenticatorRegistrationAssertion>();
	static private ArrayList<AuthenticatorSignAssertion> authAssertion = new ArrayList<AuthenticatorSignAssertion>();
	
	/**
	 * Counts successful replies per operation and is compared with ASMRequester's send counts to
	 * decide when the full response can be built; reset to 0 only by clear.
	 */
	static private int regRecvCount = 0;
	static private int authRecvCount = 0;
	
	/**
	 * GetInfo request codes are offset by ASMManager.ASMGetInfoReqCode, so the reply's position in
	 * ASMManager's ASM list is recovered from its code.
	 */
	public static void receiveGetInfoOut(int reqcode, String asmRes) 
			throws UAFException
	{
		FIDOLog.p(ASMResponder.class, 
				"receiveGetInfoOut in===================================");
		
		// For example, a reqcode of ASMGetInfoReqCode + 2 selects the ASM at index 2.
		reqcode = reqcode - ASMManager.ASMGetInfoReqCode;
		ASM asm = ASMManager.getASMList().elementAt(reqcode); 
		
		ASMResponse asmres = new ASMResponse("GetInfoOut");
		asmres.fromJSON(asmRes);
		short status = asmres.getStatusCode();
		
		// A nonzero status throws before the payload is read, so a failed reply neither stores
		// infos nor advances currentASMCount.
		if(status != 0){
			throwASMException(status);
		}	
		
		GetInfoOut gInfos = (GetInfoOut)asmres.getResponseData();
		AuthenticatorInfo[] ainfos = gInfos.getAuthenticators();
		// An ASM reply listing no authenticators is rejected with UAFException(5), and that ASM's
		// infos are left unset.
		if(ainfos == null || ainfos.length == 0)
		{
			FIDOLog.p(ASMResponder.class, 
			"Authenticators is required field");
			throw new UAFException(5);
		}	
		asm.setAuthenticatorInfos(ainfos);
		
		// Advanced only after the infos are stored, so this count reflects successful GetInfo
		// replies alone.
		ASMManager.currentASMCount++;
		
		FIDOLog.p(ASMResponder.class, 
				"receiveGetInfoOut end [currentASMCount] = " +
						ASMManager.currentASMCount);
	}
	
	public static void receiveGetRegistrationsOut(IntentInterfaceClass reqClass,
			int reqcode, String asmRes, Intent intent) 
			throws UAFException
	{
		FIDOLog.p(ASMResponder.class, 
				"receiveGetRegistrationsOut in===================================");
		// The unsigned shift and mask keep bits 16 to 23 as the ASM index; for example, reqcode
		// 0x00028003 gives asmindex 2.
		int asmindex = (reqcode>>> 16)&0x000000FF;
		FIDOLog.p(ASMResponder.class, 
				"***asmindex = " + asmindex);
		// The low 16 bits hold the GetRegistrations flag plus the authenticator index. For example,
		// low bits 0x8003 give index 3.
		int authindex =(reqcode & 0x0000FFFF) - ASMManager.ASMGetRegistrationReqCode;
		FIDOLog.p(ASMResponder.class, 
				"***authindex = " + authindex);
		
		FIDOLog.p(ASMResponder.class, 
				"receiveGetRegistrationsOut = " + asmRes);
		
		ASMResponse asmres = new ASMResponse("GetRegistrationOut");
		asmres.fromJSON(asmRes);
		short status = asmres.getStatusCode();
		
		if(status != 0){
			throwASMException(status);
		}
			
		GetRegistrationOut regsOut = (GetRegistrationOut)asmres.getResponseData();
		// A reply without app registrations leaves the ASM untouched, yet it still advances
		// currentAppRegisterCount below.
		if(regsOut != null && regsOut.getAppRegs() != null){
			FIDOLog.p(ASMResponder.class, "AppRegistration is seted..");
			ASM asm = ASMManager.getASMList().get(asmindex);
			asm.setAppRegistration(authindex, regsOut.getAppRegs());
		}
		
		ASMManager.currentAppRegisterCount++;
		
		FIDOLog.p(ASMResponder.class, 
				"receiveGetRegistrationsOut out " 
						+ "ASMManager.currentAppRegisterCount : "
						+ ASMManager.currentAppRegisterCount);
		
		// Resumes with the original intent only when reqClass is itself the UAFClient and the
		// expected count has been reached. If availableAppRegisterCount is 0, this never fires.
		if(ASMManager.currentAppRegisterCount > 0 
				&& ASMManager.availableAppRegisterCount > 0
				&& ASMManager.currentAppRegisterCount 
					>= ASMManager.availableAppRegisterCount
				&& reqClass instanceof UAFClient)
		{
			FIDOLog.p(ASMResponder.class, 
					"ASMManager.currentAppRegisterCount >= ASMManager.availableAppRegisterCount");
			((UAFClient)reqClass).onResume(intent);
		}
	}
	
	public static void receiveRegisterOut(IntentInterfaceClass reqClass, String asmRes) 
			throws UAFException
	{
		FIDOLog.p(ASMResponder.class, 
				"receiveRegisterOut in===================================");
		FIDOLog.p(ASMResponse.class, 
				"receiveRegisterOut = " + asmRes);

		ASMResponse asmres = new ASMResponse("RegisterOut");
		asmres.fromJSON(asmRes);
		short status = asmres.getStatusCode();
		
		if(status != 0){
			throwASMException(status);
		}
		
		RegisterOut regout = (RegisterOut)asmres.getResponseData();
		// Only the assertion scheme and the assertion from RegisterOut are copied into the stored
		// assertion.
		AuthenticatorRegistrationAssertion tassertion= new AuthenticatorRegistrationAssertion();
		
		tassertion.setAssertionScheme(regout.getAssertionScheme());
		tassertion.setAssertion(regout.getAssertion());
		regAssertion.add(tassertion);
		
		regRecvCount++;
		
		FIDOLog.p(ASMResponder.class, 
				"ASMRequester.getRegSendCount() : "+ ASMRequester.getRegSendCount());
		FIDOLog.p(ASMResponder.class, "regRecvCount " + regRecvCount);
		
		// The response is built only on an exact match. For example, with 2 requests sent, the
		// first reply leaves regRecvCount at 1 and returns, and the second reaches 2 and builds
		// the response.
		if(ASMRequester.getRegSendCount() == regRecvCount)
		{
			RegistrationResponse tregres = new RegistrationResponse();
			// The header comes from the pending registration request, and the final challenge
			// parameters from UAFProcessor, so both must still be set when the last reply arrives.
			tregres.setHeader(UAFProcessor.getRegReq().getHeader());
			tregres.setFCParams(UAFProcessor.getFinalChallenge());
			
			for (int i=0; i<regAssertion.size(); i++) {
				tregres.addAssertion(regAssertion.get(i));
			}
			
			UAFMessage uafres= new UAFMessage();
			
			String strRegResp = tregres.toJSON();
			uafres.setUafProtocolMessage(strRegResp);
			FIDOLog.p(ASMResponder.class, "RegistrationResponse : "+strRegResp);

			// The result Intent is addressed to UAFClient in the host activity's own package and
			// carries the UAF message JSON with errorCode 0.
			Intent intent = new Intent();
			intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
			
			ComponentName name = 
				new ComponentName(VPCManager.getActivity().getPackageName(), 
							UAFClient.class.getName());
			intent.setComponent(name);
			intent.putExtra("componentName", name.flattenToString());
			intent.putExtra("message", uafres.toJSON());
			intent.putExtra("errorCode", (short)0);	
			
			// Both requester and responder state are reset after the assertions have been copied
			// into the response, so the next operation starts with empty lists and zero counts.
			ASMRequester.clear();
			clear();
			
			FIDOLog.p(ASMResponder.class, "all received regAssertions.. from ASM...");
			
			// When reqClass is the UAFClient, the result goes to its request class with reqClass's
			// request code. Otherwise it goes one level further up, and only if reqClass's request
			// class is the UAFClient; if neither holds, nothing is delivered. Delivery exceptions
			// are logged and not rethrown.
			try{
				if(reqClass instanceof UAFClient){
					FIDOLog.p(ASMResponder.class, 
							"receiveRegisterOut() reqClass instanceof UAFClient");
					reqClass.getRequestClass().resResultIntent(
							reqClass.getRequestCode(), Activity.RESULT_OK, intent);
				}else{
					if(reqClass.getRequestClass() instanceof UAFClient){
						FIDOLog.p(ASMResponder.class, 
								"receiveRegisterOut() "
								+ "reqClass.getRequestClass() instanceof UAFClient");
						reqClass.getRequestClass().getRequestClass().resResultIntent(
								reqClass.getRequestClass().getRequestCode(), Activity.RESULT_OK, intent);
					}
				}
			}catch(Exception e){
				FIDOLog.p(ASMResponder.class, 
						"reqClass.getRequestClass() exception  : " 
								+ e.toString());
			}
		}
	}
	
	public static void receiveAuthenticateOut(IntentInterfaceClass reqClass, String asmRes)
			throws UAFException
	{
		FIDOLog.p(ASMResponder.class, 
				"receiveAuthenticateOut in===================================");
		FIDOLog.p(ASMResponder.class, 
				"receiveAuthenticateOut = " + asmRes);

		ASMResponse asmres = new ASMResponse("AuthenticateOut");
		asmres.fromJSON(asmRes);
		short status = asmres.getStatusCode();
		
		if(status != 0){
			throwASMException(status);
		}
		
		// Mirrors the register path: the scheme and assertion are copied and kept until
		// ASMRequester.getAuthSendCount() replies have arrived.
		AuthenticateOut authout = (AuthenticateOut)asmres.getResponseData();
		AuthenticatorSignAssertion tassertion= new AuthenticatorSignAssertion();
		
		tassertion.setAssertionScheme(authout.getAssertionScheme());
		tassertion.setAssertion(authout.getAssertion());
		authAssertion.add(tassertion);
		
		authRecvCount++; 
		
		FIDOLog.p(ASMResponder.class, "authRecvCount " + authRecvCount);
	
		// For example, with 3 authenticate requests sent, only the third successful reply builds
		// the response; a failing reply throws before authRecvCount is advanced.
		if(ASMRequester.getAuthSendCount() == authRecvCount)
		{
			AuthenticationResponse tauthres = new AuthenticationResponse();
			// Uses the pending authentication request's header and the same UAFProcessor final
			// challenge as the register path.
			tauthres.setHeader(UAFProcessor.getAuthReq().getHeader());
			tauthres.setFcParams(UAFProcessor.getFinalChallenge());
			
			for (int i=0; i<authAssertion.size(); i++) {
				tauthres.addAssertion(authAssertion.get(i));
			}
			
			UAFMessage uafres= new UAFMessage();
			
			String strAuthResp = tauthres.toJSON();
			uafres.setUafProtocolMessage(strAuthResp);
			FIDOLog.p(ASMResponder.class, "AuthenticateResponse : "+strAuthResp);
			
			Intent intent = new Intent();
			intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
			
			ComponentName name = 
					new ComponentName(VPCManager.getActivity().getPackageName(), 
							UAFClient.class.getName());
			intent.setComponent(name);
			intent.putExtra("componentName", name.flattenToString());
			intent.putExtra("message", uafres.toJSON());
			intent.putExtra("errorCode", (short)0);	
		
			// The reset happens after the intent has been fully built, because the assertions are
			// read from authAssertion above.
			ASMRequester.clear();
			clear();
			FIDOLog.p(ASMResponder.class, "all received authAssertion..from ASM...");
			FIDOLog.p(ASMResponder.class, 
					"receiveAuthenticateOut() reqClass.getClass().getSimpleName() : "
							+ reqClass.getClass().getSimpleName() );
			
			// The delivery rules match the register path: either directly to reqClass's request
			// class, or to the class two levels up when the middle one is the UAFClient.
			try{
				if(reqClass instanceof UAFClient){
					FIDOLog.p(ASMResponder.class, 
							"receiveAuthenticateOut() "
							+ "reqClass instanceof UAFClient");
					reqClass.getRequestClass().resResultIntent(
							reqClass.getRequestCode(), Activity.RESULT_OK, intent);
				}else{
					if(reqClass.getRequestClass() instanceof UAFClient){
						FIDOLog.p(ASMResponder.class, 
								"receiveAuthenticateOut() "
								+ "reqClass.getRequestClass() instanceof UAFClient");
						reqClass.getRequestClass().getRequestClass().resResultIntent(
								reqClass.getRequestClass().getRequestCode(), Activity.RESULT_OK, intent);
					}
				}		
			}catch(Exception e){
				FIDOLog.p(ASMResponder.class, 
						"reqClass.getRequestClass() exception  : " 
								+ e.toString());
			}
		}
	}
	
	/**
	 * Keeps no count and no list, so every successful reply produces its own result right away.
	 */
	public static void receiveDeregistrationOut(IntentInterfaceClass reqClass, String asmRes)
			throws UAFException
	{
		FIDOLog.p(ASMResponder.class, 
				"receiveDeregistrationOut in===================================");
		FIDOLog.p(ASMResponse.class, 
				"receiveDeregistrationOut = " + asmRes);

		// With a null response type, only the status code from the reply is used.
		ASMResponse asmres = new ASMResponse(null);
		asmres.fromJSON(asmRes);
		short status = asmres.getStatusCode();
		
		if(status != 0){
			throwASMException(status);
		}
		
		// Unlike the register and authenticate results, this Intent has no "message" extra, only
		// the type, component name and errorCode 0.
		Intent intent = new Intent();
		intent.putExtra("UAFIntentType", "UAF_OPERATION_RESULT");
		
		ComponentName name = 
			new ComponentName(VPCManager.getActivity().getPackageName(), 
					UAFClient.class.getName());
		intent.setComponent(name);
		intent.putExtra("componentName", name.flattenToString());
		intent.putExtra("errorCode", (short)0);	
		
		try{
			if(reqClass instanceof UAFClient){
				FIDOLog.p(ASMResponder.class, 
						"receiveRegisterOut() reqClass instanceof UAFClient");
				reqClass.getRequestClass().resResultIntent(
						reqClass.getRequestCode(), Activity.RESULT_OK, intent);
			}else{
				if(reqClass.getRequestClass() instanceof UAFClient){
					FIDOLog.p(ASMResponder.class, 
							"reqClass.getRequestClass() "
							+ "instanceof UAFClient");
					reqClass.getRequestClass().getRequestClass().resResultIntent(
							reqClass.getRequestClass().getRequestCode(), Activity.RESULT_OK, intent);
				}
			}		
		}catch(Exception e){
			FIDOLog.p(ASMResponder.class, 
					"reqClass.getRequestClass() exception  : " 
							+ e.toString());
		}
	}
	
	// Maps a nonzero ASM status code to the matching UAF error code; unknown codes to 255
	public static void throwASMException(int status) throws UAFException{
		// For example, status 2 throws UAFException(1), and status 3 throws UAFException(3).
		if(status == 1){
			throw new UAFException(255);

		}else if(status == 2){
			throw new UAFException(1);
		}else if(status == 3){
			throw new UAFException(3);
		}else{
			throw new UAFException(255);
		}
	}
	
	/**
	 * Resets only this class's lists and counters; after a completed response it is called right
	 * after ASMRequester.clear.
	 */
	public static void clear()
	{
		regAssertion.clear();
		authAssertion.clear();
		authRecvCount = 0;
		regRecvCount = 0;
	}
}
