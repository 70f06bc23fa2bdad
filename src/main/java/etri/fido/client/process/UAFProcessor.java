package etri.fido.client.process;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.vp.fido.VPCManager;
import com.vp.fido.interfaces.IntentInterfaceClass;

import etri.fido.client.asm.process.ASMManager;
import etri.fido.client.asm.process.ASMRequester;
import etri.fido.client.asm.process.ASMResponder;
import etri.fido.client.asm.ui.AsmList;
import etri.fido.client.com.FIDOLog;
import etri.fido.client.https.HTTPRequest;
import etri.fido.client.https.IHTTPCallback;
import etri.fido.rpclient.exception.RPLog;
import etri.fido.uaf.application.Authenticator;
import etri.fido.uaf.application.DiscoveryData;
import etri.fido.uaf.application.UAFMessage;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.processor.AuthReq;
import etri.fido.uaf.processor.DeregReq;
import etri.fido.uaf.processor.RegReq;
import etri.fido.uaf.protocol.AuthenticationRequest;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.DeregisterAuthenticator;
import etri.fido.uaf.protocol.RegistrationRequest;
import etri.fido.uaf.protocol.Version;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/** The Class UAFProcessor. This process UAF operations.
 */
public class UAFProcessor {
	
	/**
	 * Request state shared by the registration and authentication steps. processRegReq or
	 * processAuthReq fills it, later steps read it through the getters, and clear() resets it.
	 * Being static, it holds one operation at a time: a second request overwrites the first.
	 */
	private static RegistrationRequest regReq = null;
	private static AuthenticationRequest authReq = null;
	private static String finalChallenge = null;
	private static AuthenticatorInfo[][] selected = null;
	
	/**
	 * Instantiates a new UAF processor.
	 */
	private UAFProcessor() { }
	
	/**
	 * Process request.
	 *
	 * @param reqClass the request class
	 * @param inIntent the in intent
	 * @throws UAFException the UAF exception
	 * @throws Exception the exception
	 */
	public static void ProcessRequest( IntentInterfaceClass reqClass, Intent inIntent ) throws UAFException, Exception {
		
	    // Double quotes are stripped, so a JSON-quoted value such as "\"DISCOVER\"" compares equal
	    // to DISCOVER below.
	    String uafType = inIntent.getExtras().getString("UAFIntentType").replace("\"", "");
	    
	    FIDOLog.p(UAFProcessor.class, "ProcessRequestcall uafType : " + uafType );
  
		if ( "DISCOVER".equals( uafType )) {
			
			doDiscovery( reqClass );
			
	    } else if ( "CHECK_POLICY".equals( uafType )) {
	    	
	    	String uafmsg = inIntent.getExtras().getString("message");
	    	String origin = inIntent.getExtras().getString("origin");
	    	checkPolicy( reqClass, uafmsg, origin );
			
	    } else if ( "UAF_OPERATION".equals( uafType )) {
	    
	    	FIDOLog.p(UAFProcessor.class, uafType + " in..");
	    	String uafmsg = reqClass.getRequestIntent().getExtras().getString("message");
	    	FIDOLog.p(UAFProcessor.class, "uafmsg = " + uafmsg);
	    	String channel = reqClass.getRequestIntent().getExtras().getString("channelBindings");
	    	FIDOLog.p(UAFProcessor.class, "channel = " + channel);
	    	String origin = reqClass.getRequestIntent().getExtras().getString("origin");
	    	FIDOLog.p(UAFProcessor.class, "origin = " + origin);
	    	doOperation( reqClass, uafmsg, channel, origin );
	    	
			
	    } else if ( "UAF_OPERATION_COMPLETION_STATUS".equals( uafType )) {
	    	
	    	String uafmsg = inIntent.getExtras().getString("message");
	    	// Bundle.getShort gives 0 when "responseCode" is absent. The value is then boxed into
	    	// a Short.
	    	Short statusCode = inIntent.getExtras().getShort("responseCode");
	    	doOperationCompletion( reqClass, uafmsg, statusCode );
			
	    } else {
			
			FIDOLog.p(UAFProcessor.class, "UAFIntentType is not match..");
			// Any intent type outside the four above is rejected with status 6.
			throw new UAFException( 6 );
	    }
	    
	}
	
	/**
	 * Process response.
	 *
	 * @param reqClass the request class
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param intent the intent
	 * @throws UAFException the UAF exception
	 */
	public static void ProcessResponse( IntentInterfaceClass reqClass, int requestCode, int resultCode, Intent intent ) throws UAFException {

		FIDOLog.p(UAFProcessor.class, "ProcessResponse reqClass : " + reqClass.getClass().getSimpleName());
	    FIDOLog.p(UAFProcessor.class, "ProcessResponse call..RequestCode = " + Integer.toHexString( requestCode ));
	    FIDOLog.p(UAFProcessor.class, "ProcessResponse requestCode : " + requestCode );
		String asmMsg = intent.getExtras().getString( "message" );
		FIDOLog.p(UAFProcessor.class, "ProcessResponse asmMsg : " + asmMsg );
		
		// Every ASM reply must carry a "message" extra. Without one, no branch runs and status 255
		// is thrown.
		if ( asmMsg == null ) {
			FIDOLog.p(UAFProcessor.class, "message from asm is null..");
			throw new UAFException( 255 );
		}

	    // Request codes are tested as bit masks, in this order. A code containing the bits of more
	    // than one ASM request code is taken by the first branch that matches. Reordering the
	    // branches changes which handler runs.
	    if ( (requestCode & ASMManager.ASMGetInfoReqCode) ==  ASMManager.ASMGetInfoReqCode ) {
			FIDOLog.p(UAFProcessor.class, "ProcessResponse ..... ASMGetInfoReqCode .....");
			ASMResponder.receiveGetInfoOut( requestCode, asmMsg );
			// GetInfo is chained straight into GetRegistrations, so authenticator info and
			// registrations are gathered in one pass.
			ASMRequester.sendGetRegistrationsToASM( reqClass );
			
		} else if ( (requestCode & ASMManager.ASMGetRegistrationReqCode) == ASMManager.ASMGetRegistrationReqCode ) {
			FIDOLog.p(UAFProcessor.class, "ProcessResponse ..... ASMGetRegistrationReqCode .....");
			ASMResponder.receiveGetRegistrationsOut( reqClass, requestCode, asmMsg, intent );
			
		} else if ( (requestCode & ASMManager.ASMRegisterReqCode) == ASMManager.ASMRegisterReqCode ) {
			FIDOLog.p(UAFProcessor.class, "ProcessResponse ..... ASMRegisterReqCode .....");
			ASMResponder.receiveRegisterOut( reqClass, asmMsg );
			
		} else if ( (requestCode & ASMManager.ASMAuthenticateReqCode) ==  ASMManager.ASMAuthenticateReqCode ) {
			FIDOLog.p(UAFProcessor.class, "ProcessResponse ..... ASMAuthenticateReqCode .....");
			
			ASMResponder.receiveAuthenticateOut( reqClass, asmMsg );
			
		} else if ( (requestCode & ASMManager.ASMDeRegisterReqCode) == ASMManager.ASMDeRegisterReqCode ) {
			FIDOLog.p(UAFProcessor.class, "ProcessResponse ..... ASMDeRegisterReqCode .....");
			ASMResponder.receiveDeregistrationOut( reqClass, asmMsg );
			
		} else {
			FIDOLog.p(UAFProcessor.class, "[ProcessResponse] requestcode mismatch..");
			throw new UAFException( 255 );
		}
	}

	/**
	 * Do discovery.
	 *
	 * @param reqClass the request class
	 */
	public static void doDiscovery( IntentInterfaceClass reqClass ) {
	
	    FIDOLog.p(UAFProcessor.class, "doDiscovery in" );
	    
	    // intentType이 DISCOVERY인 경우 -> 지원하는 UAF Version
	    Version supportedver[] = new Version[1];
	    supportedver[0] = new Version();
		Version clientver = new Version();
		
	    try {
	    	// Without the NameNotFoundException, clientver keeps its default Version values.
	    	String verinfo = VPCManager.getActivity().getPackageManager().getPackageInfo(VPCManager.getActivity().getPackageName(), 0).versionName;

		    // clientVersion은 Major.Minor 타입으로 보내야 함
		    int cnt = 0;
			for (int i=0; i < verinfo.length(); i++) {
				char c = verinfo.charAt(i);
				if ( c == 46 ) cnt++;
				if ( cnt == 2 ) {
					verinfo = verinfo.substring(0,i);
					RPLog.i(UAFProcessor.class, "verinfo : " + verinfo);
					break;
				 }
			}
	
			// indexOf(46) > 0 needs a dot after at least one character. A name starting with '.'
			// goes to the else branch. Both parts must parse as short values. Only
			// NameNotFoundException is caught here, so a parse failure leaves this method.
			if ( verinfo.indexOf(46) > 0 ) {
				clientver.setMajor( Short.parseShort( verinfo.substring(0, verinfo.indexOf(46) ) ) );
				clientver.setMinor( Short.parseShort( verinfo.substring(verinfo.indexOf(46) + 1 ) ) );
			} else {
				clientver.setMajor( Short.parseShort( verinfo ) );
				clientver.setMinor( Short.parseShort( "0" ) );			
			}

	    } catch ( PackageManager.NameNotFoundException e ) {
	    	e.printStackTrace();
	    }
	    
	    DiscoveryData disRes = new DiscoveryData();
	    disRes.setClientVendor( "SampleVendor" );
	    disRes.setClientVersion( clientver );
	    disRes.setSupportedUAFVersions( supportedver );
	    
	    // copy authinfo to authenticator
	    Authenticator authlists[] = copyAuthInfoToAuth( ASMManager.getAuthenticatorInfos() );
	    disRes.setAvailableAuthenticators( authlists );
	
	    // UAF_CLIENT 로 전달할 INTENT - DISCOVERY_RESULT 값 설정
	    Intent intent = new Intent();
	    FIDOLog.p(UAFProcessor.class, "intent = " + intent.toString() );
	    intent.putExtra( "UAFIntentType", "DISCOVER_RESULT" );
	
	    // FIDO Client(UAF Client) 정보 - component Name 설정
	    ComponentName name = new ComponentName( VPCManager.getActivity().getPackageName(),
	    		UAFClient.class.getName());
	    intent.setComponent( name );
	    intent.putExtra( "componentName", name.flattenToString() );
	    FIDOLog.p(UAFProcessor.class, "commoponentName = " + name.flattenToString() );
	    
	    // Discovery Data 설정
	    intent.putExtra( "discoveryData", disRes.toJSON() );
	    FIDOLog.p(UAFProcessor.class, "UAFDiscoveryData = " + disRes.toJSON() );
	    
	    // 응답 처리
	    intent.putExtra( "errorCode", ( short ) 0x0000 );
	    FIDOLog.p(UAFProcessor.class, "setResult" );
	    FIDOLog.p(UAFProcessor.class, "finish" );
	    FIDOLog.p(UAFProcessor.class, "doDiscovery() reqClass.getRequestCode() : " + reqClass.getRequestCode() );
	    FIDOLog.p(UAFProcessor.class, "doDiscovery() reqClass.getRequestClass() : " + reqClass.getRequestClass().getClass().getSimpleName() );
	    reqClass.getRequestClass().resResultIntent( reqClass.getRequestCode(), Activity.RESULT_OK, intent );
	    
	}
	
	/** ASM 에서 받은 AuthenticatorInfo 를 Discovery Data의 Authenticator에 설정
	 * @param srclist the authenticator infos from the ASM
	 * @return the authenticators, or null if srclist is null
	 */
	private static Authenticator[] copyAuthInfoToAuth( AuthenticatorInfo[] srclist ) {
		
		// A null source gives null, an empty source gives an empty array, and otherwise there is
		// one Authenticator per AuthenticatorInfo, in the same order.
		Authenticator destlist[] = null;
		if ( srclist != null ) {
			destlist = new Authenticator[ srclist.length ];
			int index = 0;
			for( AuthenticatorInfo authinfo : srclist ) {
				destlist[ index ] = new Authenticator();
				destlist[ index ].setTitle( authinfo.getTitle() );
				destlist[ index ].setAaid( authinfo.getAAID() );
				destlist[ index ].setDescription( authinfo.getDescription() );
				destlist[ index ].setSupportedUAFVersions( authinfo.getAsmVersions() );
				destlist[ index ].setAssertionScheme( authinfo.getAssertionScheme() );
				destlist[ index ].setAuthenticationAlgorithm( authinfo.getAuthenticationAlgorithm() );
				destlist[ index ].setAttestationTypes( authinfo.getAttestationTypes() );
				destlist[ index ].setUserVerification( authinfo.getUserVerification() );
				destlist[ index ].setKeyProtection( authinfo.getKeyProtection() );
				destlist[ index ].setMatcherProtection( authinfo.getMatcherProtection() );
				destlist[ index ].setAttachmentHint( authinfo.getAttachmentHint() );
				destlist[ index ].setIsSecondFactorOnly( authinfo.isSecondFactorOnly() );
				destlist[ index ].setTcDisplay( authinfo.getTcDisplay() );
				destlist[ index ].setTcDisplayContentType( authinfo.getTcDisplayContentType() );
				destlist[ index ].setTcDisplayPNGCharacteristics( authinfo.getTcDisplayPNGCharacteristics() );
				destlist[ index ].setIcon( authinfo.getIcon() );
				// index advances only here, on the last setter, so every field above is written to
				// the same element.
				destlist[ index ++ ].setSupportedExtensionIDs( authinfo.getSupportedExtensionIDs() );
			}
			return destlist;
		} else {
			return destlist;
		}
	}
	
	/**
	 * Check policy.
	 *
	 * @param reqClass the request class
	 * @param uafMsg the uaf msg
	 * @param origin the origin
	 * @throws UAFException the UAF exception
	 * @throws Exception the exception
	 */
	public static void checkPolicy( IntentInterfaceClass reqClass, String uafMsg, String origin ) throws UAFException, Exception {

		FIDOLog.p(UAFProcessor.class, "checkPolicy in");
		UAFMessage uaftemp = UAFMessage.fromJSON( uafMsg );
		// Only the header is read here. A missing "op" is status 6, before any appID or facet
		// lookup.
		HashMap<String, String> hmap = UAFProcessor.getHeaderInfo( uaftemp.getUafProtocolMessage() );
		String type = hmap.get( "op" );
		if ( type == null ) {
			throw new UAFException( 6 );
		}

		FIDOLog.p(UAFProcessor.class, "checkPolicy() appID = " + hmap.get( "appID" ) );
		// The appID is resolved against the caller's origin, and the facet ID against this
		// activity. Both are passed on to the policy check.
		String appid = UAFFacetID.getAppid( VPCManager.getActivity(), hmap.get( "appID" ), origin );
		String facetid = UAFFacetID.getFacetID( VPCManager.getActivity() );

		UAFProcessor.inCheckPolicy( reqClass, type, uaftemp.getUafProtocolMessage(), appid, facetid );
	}
	
	/**
	 * Do operation completion.
	 *
	 * @param reqClass the request class
	 * @param uafMsg the uaf msg
	 * @param statusCode the status code
	 * @throws Exception the exception
	 */
	public static void doOperationCompletion( IntentInterfaceClass reqClass, String uafMsg, Short statusCode ) throws Exception {

		FIDOLog.p(UAFProcessor.class, "doOperationCompletion in");
	    FIDOLog.p(UAFProcessor.class, "response code is " + statusCode);
	    
	    // A null message is accepted without error. Otherwise only the presence of "op" is
	    // checked, and statusCode is just logged.
	    if ( uafMsg != null ) {
			// parsing uafMsg to RegReq, AuthReq, DeregReq
			HashMap<String, String> hmap = UAFProcessor.getHeaderInfo( uafMsg );
			String type = hmap.get( "op" );
			if ( type == null ) {
				throw new UAFException( 6 );
			}
			
	    }
		
	}
	
	/**
	 * Do operation.
	 *
	 * @param reqClass the request class
	 * @param uafMsg the uaf msg
	 * @param channel the channel
	 * @param origin the origin
	 * @throws UAFException the UAF exception
	 * @throws Exception the exception
	 */
	public static void doOperation( final IntentInterfaceClass reqClass, final String uafMsg, final String channel, final String origin ) throws UAFException, Exception {
		
	    FIDOLog.p(UAFProcessor.class, "operateRequest in");
	    
		// parsing uafMsg to RegReq, AuthReq, DeregReq 
		final UAFMessage uaftemp = UAFMessage.fromJSON( uafMsg );
		final HashMap<String, String> hmap = UAFProcessor.getHeaderInfo( uaftemp.getUafProtocolMessage() );
		final String type = hmap.get( "op" );
		if ( type == null ) {
			throw new UAFException( 6 );
		}
		
	    FIDOLog.p(UAFProcessor.class, "retrive type : " + type );
	    FIDOLog.p(UAFProcessor.class, "uafMsg = " + uafMsg );
	    
		FIDOLog.p(UAFProcessor.class, "doOperation() appID = " + hmap.get( "appID" ) );
		String appid = UAFFacetID.getAppid( VPCManager.getActivity(), hmap.get( "appID" ), origin );
		
		FIDOLog.p(UAFProcessor.class, "appid = " + appid ); 
		// An appID containing "https" means the trusted facet list is fetched from that URL first.
		// inOperation then runs in the callback with the response body. Otherwise it runs at once
		// with no trusted facets.
		if ( appid.contains( "https" )) {

			// the trusted facets are fetched from the appid URL before processing
			FIDOLog.p(UAFProcessor.class, "before inOperation..." );		    
			HTTPRequest.response( appid, new IHTTPCallback() {
				
				@Override
				public void onSuccess(String ResponseBody) {
					// Exceptions thrown in the callback cannot reach doOperation's caller. They
					// are reported instead as a UAF_OPERATION_RESULT with RESULT_CANCELED, after
					// the ASM and processor state is cleared so the next request starts empty.
					try {
						FIDOLog.p(UAFProcessor.class, "ResponseBody is " + ResponseBody);
						UAFProcessor.inOperation( reqClass, type, uaftemp.getUafProtocolMessage(), channel, UAFFacetID.getFacetID( VPCManager.getActivity() ), ResponseBody );
						
					} catch ( UAFException e ) {
						ASMManager.clear();
						UAFProcessor.clear();

						Intent intent = new Intent();
				        intent.putExtra( "UAFIntentType", "UAF_OPERATION_RESULT" );
						
				        ComponentName name = new ComponentName( VPCManager.getActivity().getPackageName(),
				        		UAFClient.class.getName());
				        intent.setComponent( name );
				        intent.putExtra( "componentName", name.flattenToString() );
				        
				        // A UAFException passes its own status code through. Any other exception
				        // is reported as 255.
				        intent.putExtra( "errorCode", ( short ) e.getStatusCode() );
				        
				        reqClass.resResultIntent( reqClass.getRequestCode(), Activity.RESULT_CANCELED, intent );
				        e.printStackTrace();
						
					} catch ( Exception e ) {
						ASMManager.clear();
						UAFProcessor.clear();

						Intent intent = new Intent();
				        intent.putExtra( "UAFIntentType", "UAF_OPERATION_RESULT" );
						
				        ComponentName name = new ComponentName( VPCManager.getActivity().getPackageName(),
				        		UAFClient.class.getName());
				        intent.setComponent( name );
				        intent.putExtra( "componentName", name.flattenToString() );
				        
				        intent.putExtra( "errorCode", ( short ) 255 );
				        
				        reqClass.resResultIntent( reqClass.getRequestCode(), Activity.RESULT_CANCELED, intent );
					    e.printStackTrace();
						
					}	
				}
			});
			
		} else {
			
			FIDOLog.p(UAFProcessor.class, "before inOperation..." );		    
			UAFProcessor.inOperation( reqClass, type, uaftemp.getUafProtocolMessage(), channel, UAFFacetID.getFacetID( VPCManager.getActivity() ), null );
			
		}
	}

	/**
	 * In check policy.
	 *
	 * @param reqClass the request class
	 * @param type the type
	 * @param uafMsg the uaf msg
	 * @param appid the appid
	 * @param facetId the facet id
	 * @throws UAFException the UAF exception
	 * @throws InvalidException the invalid exception
	 */
	private static void inCheckPolicy( IntentInterfaceClass reqClass, String type, String uafMsg, String appid, String facetId ) throws UAFException, InvalidException {

		// The type is matched by substring, Reg before Auth. A policy check only knows these two,
		// so a deregistration type ends in status 6.
		if ( type.indexOf( "Reg" ) != -1 ) { // Registration
			UAFProcessor.inCheckRegistration( reqClass, type, uafMsg, appid, facetId );
			
		} else if ( type.indexOf( "Auth" ) != -1 ) { // Authentication
			UAFProcessor.inCheckAuthentication( reqClass, type, uafMsg, appid, facetId );
			
		} else {
			FIDOLog.p(UAFProcessor.class, "type is mismatch.. type : [" + type + "]");
			throw new UAFException( 6 );
		}

		// A policy check leaves no state behind. On success both managers are cleared before the
		// result is sent. On failure the exception propagates and no result intent is built here.
		ASMManager.clear();
		clear();

		Intent intent = new Intent();
		intent.putExtra( "UAFIntentType", "CHECK_POLICY_RESULT" );

		// FIDO Client(UAF Client) 정보 - component Name 설정
		ComponentName name = new ComponentName( VPCManager.getActivity().getPackageName(),
				UAFClient.class.getName() );
		intent.setComponent( name );
		intent.putExtra( "componentName", name.flattenToString() );

		// 응답 처리
		intent.putExtra( "errorCode", (short) 0 );
		reqClass.resResultIntent( reqClass.getRequestCode(), Activity.RESULT_OK, intent );
	}
	
	/**
	 * In operation.
	 *
	 * @param reqClass the request class
	 * @param type the type
	 * @param uafMsg the uaf msg
	 * @param channel the channel
	 * @param facetId the facet id
	 * @param trustedfacets the trustedfacets
	 * @throws UAFException the UAF exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws InvalidException the invalid exception
	 */
	private static void inOperation( final IntentInterfaceClass reqClass, String type, String uafMsg, String channel, String facetId, String trustedfacets ) throws UAFException, UnsupportedEncodingException, InvalidException {
		
		FIDOLog.p(UAFProcessor.class, "inOperation in... type is " + type );
		FIDOLog.p(UAFProcessor.class, "inOperation in... uafMsg is " + uafMsg );
		
		// Substring order matters here too: any type containing "Reg" is treated as registration
		// before "Auth" or "Dereg" are tried.
		if ( type.indexOf( "Reg" ) != -1 ) {// Registration
			
			FIDOLog.p(UAFProcessor.class, "Reg" );
			UAFProcessor.processRegReq( reqClass, uafMsg, channel, facetId, trustedfacets );

		} else if ( type.indexOf( "Auth" ) != -1 ) { // Authentication
			
			FIDOLog.p(UAFProcessor.class, "Auth" );
			UAFProcessor.processAuthReq( reqClass, uafMsg, channel, facetId, trustedfacets );
			
		} else if ( type.indexOf( "Dereg" ) != -1 ) { // DeRegistration
			
			UAFProcessor.processDeregReq( reqClass, uafMsg );
			
		} else {
			
			FIDOLog.p(UAFProcessor.class, "type is mismatch.. type : [" + type + "]");
			throw new UAFException( 6 );
			
		}
	}
	
	/**
	 * Process reg req.
	 *
	 * @param reqClass the request class
	 * @param uafMsg the uaf msg
	 * @param channel the channel
	 * @param facetId the facet id
	 * @param trustedfacets the trustedfacets
	 * @throws UAFException the UAF exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 * @throws InvalidException the invalid exception
	 */
	private static void processRegReq( IntentInterfaceClass reqClass, String uafMsg, String channel, String facetId, String trustedfacets ) throws UAFException, UnsupportedEncodingException, InvalidException {
		FIDOLog.p(UAFProcessor.class, "inRegistration in" );
		FIDOLog.p(UAFProcessor.class, "facetId : " + facetId );
		FIDOLog.p(UAFProcessor.class, "uafMsg : " + uafMsg );
		FIDOLog.p(UAFProcessor.class, "trustedfacets : " + trustedfacets );
		FIDOLog.p(UAFProcessor.class, "channel : " + channel );
		
		// Registration needs authenticator info already gathered from the ASM. Without it, status
		// 5 is thrown before the message is parsed.
		if ( ASMManager.getAuthenticatorInfos() == null ) {
			FIDOLog.p(UAFProcessor.class, "ASMManager.getAuthenticatorInfos(appid) is null" );
			throw new UAFException( 5 );
		}

		RegReq regreq = new RegReq();
		regreq.parseMessage( uafMsg );
		
		regreq.setAuthenticatorInfos( ASMManager.getAuthenticatorInfos() );
	    FIDOLog.p(UAFProcessor.class, "ASMManager.getAuthenticatorInfos() length : " + ASMManager.getAuthenticatorInfos().length );
		
		FIDOLog.p(UAFProcessor.class, "regreq.getPolicy().getAAIDs() : " + regreq.getPolicy().getAAIDs() );
		FIDOLog.p(UAFProcessor.class, "regreq.getPolicy().toJSON() : " + regreq.getPolicy().toJSON() );
		// Trusted facets are set only when the https fetch produced them.
		if ( trustedfacets != null ) {
			regreq.setTrustedFacets( trustedfacets );
		}
		
		// selected, finalChallenge and regReq are kept in the static fields so that later steps
		// can read them through the getters. They stay until clear() runs.
		UAFProcessor.selected = regreq.process( facetId, channel );
		if ( selected != null ) {
			FIDOLog.p(UAFProcessor.class, "selected.length = " + selected.length );
		} else {
			FIDOLog.p(UAFProcessor.class, "selected is null" );
		}
		UAFProcessor.finalChallenge = regreq.getFinalChallengeParams();
		FIDOLog.p(UAFProcessor.class, "finalChallenge : " + UAFProcessor.getFinalChallenge() );
		UAFProcessor.regReq = regreq.getRegisterRequest();
		
		Intent intent = new Intent();
		intent.putExtra( "uiUAFType", regreq.getOperation() );
		intent.putExtra( "uiUAFAppID", regreq.getAppID() );
		// The operation and appID are handed to AsmList with reqClass, and processing continues
		// from there.
		new AsmList( reqClass, intent );
		FIDOLog.p(UAFProcessor.class, "inRegistration send intent..." );
		
	}

	/**
	 * Process auth req.
	 *
	 * @param reqClass the request class
	 * @param uafMsg the uaf msg
	 * @param channel the channel
	 * @param facetId the facet id
	 * @param trustedfacets the trustedfacets
	 * @throws UAFException the UAF exception
	 * @throws InvalidException the invalid exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	private static void processAuthReq( IntentInterfaceClass reqClass, String uafMsg, String channel, String facetId, String trustedfacets ) throws UAFException, InvalidException, UnsupportedEncodingException {
		AuthReq areq = new AuthReq();
		areq.parseMessage( uafMsg );
		
		// 요청의 appID에 알맞는 AuthenticatorInfos를 얻어온다
		AuthenticatorInfo[] authInfos = ASMManager.selectAuthenticatorInfos( areq.getAppID() );
		if ( authInfos == null ) {
			FIDOLog.p(UAFProcessor.class, "ASMManager.getAuthenticatorInfos(appid) is null" );
			throw new UAFException( 5 );
		}
		
		areq.setAuthenticatorInfos( authInfos );
		if ( trustedfacets != null ) {
			areq.setTrustedFacets( trustedfacets );
		}
		
	    FIDOLog.p(UAFProcessor.class, "before areq.process" );
	    FIDOLog.p(UAFProcessor.class, "uafMsg : " + uafMsg );
		UAFProcessor.selected = areq.process( facetId, channel );
		UAFProcessor.finalChallenge = areq.getFinalChallengeParams();
		UAFProcessor.authReq = areq.getAuthReq();

		Intent intent = new Intent();
		intent.putExtra( "uiUAFType", areq.getOperation() );
		intent.putExtra( "uiUAFAppID", areq.getAppID() );
		new AsmList( reqClass, intent );
		
	}

	/**
	 * Process dereg req.
	 *
	 * @param reqClass the request class
	 * @param uafMsg the uaf msg
	 * @throws UAFException the UAF exception
	 * @throws InvalidException the invalid exception
	 */
	private static void processDeregReq( IntentInterfaceClass reqClass, String uafMsg ) throws UAFException, InvalidException {
		DeregReq dReq = new DeregReq();
		dReq.parseMessage( uafMsg );
		
		// Deregister에 대한 메시지를 처리
		DeregisterAuthenticator[] deauths = dReq.process();
		// A null result from process() is status 6. Otherwise one ASM deregister request is sent
		// per AAID and KeyID pair.
		if ( deauths != null ) {
			// AAID, KeyID 별 Deregister 를 처리한다.
			for ( DeregisterAuthenticator degReg : deauths ) {
				ASMRequester.sendDeregisterInToASM( reqClass, dReq.getAppID(), degReg.getAAID(), degReg.getKeyID() );
			}
		} else {
			throw new UAFException( 6 );
		}
		
	}

	/**
	 * In check registration.
	 *
	 * @param reqClass the request class
	 * @param type the type
	 * @param uafMsg the uaf msg
	 * @param appid the appid
	 * @param facetId the facet id
	 * @throws UAFException the UAF exception
	 * @throws InvalidException the invalid exception
	 */
	private static void inCheckRegistration( IntentInterfaceClass reqClass, String type, String uafMsg, String appid, String facetId ) throws UAFException, InvalidException {
		
		// The same precondition as processRegReq: no gathered authenticator info means status 5.
		if ( ASMManager.getAuthenticatorInfos() == null ) {
			FIDOLog.p(UAFProcessor.class, "ASMManager.getAuthenticatorInfos(appid) is null" );
			throw new UAFException( 5 );
		}

		RegReq regreq = new RegReq();
		regreq.parseMessage( uafMsg );
		
		regreq.setAuthenticatorInfos( ASMManager.getAuthenticatorInfos() );
		
		// A policy check passes no channel bindings. A null or empty match means no authenticator
		// satisfies the policy, which is status 5.
		AuthenticatorInfo[][] pol = regreq.process( facetId, null );
		if ( pol == null || pol.length == 0 ) {
			throw new UAFException( 5 );
		} else {
			return;
		}
		
	}
	
	/**
	 * In check authentication.
	 *
	 * @param reqClass the request class
	 * @param type the type
	 * @param uafMsg the uaf msg
	 * @param appid the appid
	 * @param facetId the facet id
	 * @throws UAFException the UAF exception
	 * @throws InvalidException the invalid exception
	 */
	private static void inCheckAuthentication( IntentInterfaceClass reqClass, String type, String uafMsg, String appid, String facetId ) throws UAFException, InvalidException {
		AuthReq areq = new AuthReq();
		areq.parseMessage( uafMsg );
		
		areq.setAuthenticatorInfos( ASMManager.getAuthenticatorInfos( appid ) );
		
		// As with registration, an empty or null match is status 5, and any match counts as
		// passing.
		AuthenticatorInfo[][] pol = areq.process( facetId, null );

		if ( pol == null || pol.length == 0 ) {
			throw new UAFException( 5 );
		} else {
			return;
		}
		
	}

	/**
	 * Gets the selected.
	 *
	 * @return the selected
	 */
	public static AuthenticatorInfo[][] getSelected() {
		return selected;
	}

	/**
	 * Sets the selected.
	 *
	 * @param selected the new selected
	 */
	public static void setSelected( AuthenticatorInfo[][] selected ) {
		UAFProcessor.selected = selected;
	}
	
	/**
	 * Gets the header info.
	 *
	 * @param uafMsg the uaf msg
	 * @return the header info
	 * @throws UAFException 6 if the message can't be parsed
	 */
	public static HashMap<String, String> getHeaderInfo( String uafMsg ) throws UAFException {
		// The header is parsed with RegReq whatever the operation is, and only "op" and "appID"
		// are kept. Either value may be null, which callers check for "op".
		RegReq reg = new RegReq();
		reg.parseMessage( uafMsg );

		HashMap<String, String> hmap = new HashMap<String, String>();
		hmap.put( "op", reg.getOperation() );
		hmap.put( "appID", reg.getAppID() );
		return hmap;
	}

	/**
	 * @return the regReq
	 */
	public static RegistrationRequest getRegReq() {
		return regReq;
	}

	/**
	 * @param regReq the regReq to set
	 */
	public static void setRegReq(RegistrationRequest regReq) {
		UAFProcessor.regReq = regReq;
	}

	/**
	 * @return the authReq
	 */
	public static AuthenticationRequest getAuthReq() {
		return authReq;
	}

	/**
	 * @param authReq the authReq to set
	 */
	public static void setAuthReq(AuthenticationRequest authReq) {
		UAFProcessor.authReq = authReq;
	}

	/**
	 * @return the finalChallenge
	 */
	public static String getFinalChallenge() {
		return finalChallenge;
	}

	/**
	 * @param finalChallenge the finalChallenge to set
	 */
	public static void setFinalChallenge(String finalChallenge) {
		UAFProcessor.finalChallenge = finalChallenge;
	}
	
	/**
	 * Clear.
	 */
	public static void clear(){
		// This resets all four fields together. doOperation's error paths and inCheckPolicy call
		// it alongside ASMManager.clear().
		FIDOLog.p(UAFProcessor.class, "clear called...");
		regReq = null;
		authReq = null;
		finalChallenge = null;
		selected = null;
	}
}
