package etri.fido.client.process;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.vp.fido.VPCManager;
import com.vp.fido.interfaces.IntentInterfaceClass;

import etri.fido.client.asm.process.ASMManager;
import etri.fido.client.com.FIDOLog;
import etri.fido.uaf.exception.UAFException;

/**
 * FIDO UAF Client: 요청자(VPClient)의 UAF Intent 를 받아 처리한다.
 * ASM Discovery(GetInfo, GetRegistrations)가 끝나면 ASMResponder 가 onResume 을 불러
 * 요청을 처리하고, 결과와 오류는 요청자에게 short 형 errorCode 와 함께 전달한다.
 * ASM 응답은 ASM HandlerThread 에서 도착한다.
 */
public class UAFClient extends IntentInterfaceClass {

	/**
	 * onCreate runs inside the constructor, so discovery starts as soon as the object exists.
	 */
	public UAFClient( IntentInterfaceClass reqClass, int requestCode, Intent intent ) {
		super( reqClass, requestCode, intent );
		onCreate();
	}

	/**
	 * Completion status 는 ASM 정보가 필요 없으므로 바로 처리하고,
	 * 그 외의 요청은 ASM Discovery 를 먼저 시작한다.
	 */
	protected void onCreate() {
		FIDOLog.p( UAFClient.class, "onCreate uafType : " + getUAFType() );

		// Completion status is handled immediately with the original request intent, and no ASM
		// state is touched.
		if ( "UAF_OPERATION_COMPLETION_STATUS".equals( getUAFType() )) {
			onResume( reqIntent );
			return;
		}

		try {
			// Cleared before init so ASM state from an earlier request does not leak into this
			// one.
			ASMManager.clear();
			ASMManager.init( this );
		} catch ( Exception e ) {
			e.printStackTrace();
			// Any failure starting discovery is reported as 255.
			returnError( 255 );
		}
	}

	/**
	 * ASM Discovery 가 끝난 뒤 불린다. 받은 intent 는 ASM 응답이므로 쓰지 않고,
	 * 요청자가 보낸 원래의 request intent 로 요청을 처리한다.
	 * @param intent ASM 의 마지막 GetRegistrations 응답 (사용하지 않음)
	 */
	public void onResume( Intent intent ) {
		FIDOLog.p( UAFClient.class, "onResume in.." );
		try {
			// Uses the requester's intent. The intent argument is the ASM reply and is ignored.
			UAFProcessor.ProcessRequest( this, getRequestIntent() );
		} catch ( UAFException e ) {
			e.printStackTrace();
			// A UAFException keeps its own status code. Anything else is reported as 255.
			returnError( e.getStatusCode() );
		} catch ( Exception e ) {
			e.printStackTrace();
			returnError( 255 );
		}
	}

	@Override
	public void resResultIntent( int requestCode, int resultCode, Intent intent ) {
		String uafType = intent.getStringExtra( "UAFIntentType" );
		FIDOLog.p( UAFClient.class, "resResultIntent requestCode : " + Integer.toHexString( requestCode ) + ", UAFIntentType : " + uafType );

		// UAFProcessor 가 자신의 request code 로 보낸 결과(*_RESULT)는 그대로 요청자에게 전달
		if ( requestCode == getRequestCode() && uafType != null && uafType.endsWith( "_RESULT" )) {
			getRequestClass().resResultIntent( requestCode, resultCode, intent );
			return;
		}

		// ASM 응답
		try {
			// Everything that is not this client's own *_RESULT intent is treated as an ASM reply.
			UAFProcessor.ProcessResponse( this, requestCode, resultCode, intent );
		} catch ( UAFException e ) {
			e.printStackTrace();
			returnError( e.getStatusCode() );
		} catch ( Exception e ) {
			e.printStackTrace();
			returnError( 255 );
		}
	}

	private String getUAFType() {
		// Surrounding JSON quotes are removed, so "\"DISCOVER\"" becomes DISCOVER. A missing extra
		// throws NullPointerException.
		return getRequestIntent().getStringExtra( "UAFIntentType" ).replace( "\"", "" );
	}

	/**
	 * 오류를 요청 유형의 결과(DISCOVER_RESULT, CHECK_POLICY_RESULT, UAF_OPERATION_RESULT)로
	 * RESULT_CANCELED 와 함께 요청자에게 알린다. Completion status 에는 결과 유형이 없다.
	 * @param errorCode UAF error code
	 */
	private void returnError( int errorCode ) {
		FIDOLog.p( UAFClient.class, "returnError errorCode : " + errorCode );
		// Both managers are cleared before reporting, so the next request starts without leftover
		// state.
		ASMManager.clear();
		UAFProcessor.clear();

		String uafType = getUAFType();
		// Completion status has no result type. The error is only logged and state is cleared.
		if ( "UAF_OPERATION_COMPLETION_STATUS".equals( uafType )) {
			return;
		}

		Intent intent = new Intent();
		// For example, "UAF_OPERATION" becomes "UAF_OPERATION_RESULT".
		intent.putExtra( "UAFIntentType", uafType + "_RESULT" );

		// The component names this class inside the host app's package. Its flattened form is also
		// sent as the "componentName" extra.
		ComponentName name = new ComponentName( VPCManager.getActivity().getPackageName(), UAFClient.class.getName() );
		intent.setComponent( name );
		intent.putExtra( "componentName", name.flattenToString() );
		// Sent as a short. Values outside the short range wrap, while 255 fits.
		intent.putExtra( "errorCode", ( short ) errorCode );

		// Errors are always delivered with RESULT_CANCELED under the original request code.
		getRequestClass().resResultIntent( getRequestCode(), Activity.RESULT_CANCELED, intent );
	}
}
