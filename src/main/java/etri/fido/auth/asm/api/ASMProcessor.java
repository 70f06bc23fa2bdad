/*
 * Handles one ASM request intent from start to reply. Each constructor calls onCreate, which
 * registers this object for verification results, opens the two database helpers, and checks that
 * an authenticator entry exists for the selected AAID. If none exists it installs one in the
 * background first. It then parses the JSON in the "message" extra and gives it to a request-type
 * handler on its own HandlerThread. That handler is kept in m_handler, and dialogs and
 * verification callbacks post stage messages back to it. Replies go to reqClass, and finish() ends
 * the publisher registration.
 */
package etri.fido.auth.asm.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.vp.fido.Constants;
import com.vp.fido.VPCManager;
import com.vp.fido.VPClient;
import com.vp.fido.communication.VPCommunication;
import com.vp.fido.interfaces.IntentInterfaceClass;
import com.vp.fido.interfaces.VerifyObserver;
import com.vp.fido.publisher.VerifyResultPublisher;
import com.vp.fido.util.ASMUtility;
import com.vp.fido.util.Logger;
import com.vp.fido.util.UtilitiesForAndroid;

import etri.fido.auth.auth.api.UVConst;
import etri.fido.auth.common.asm.authinfo.ASM_RSASSA_RAW;
import etri.fido.auth.common.asm.authinfo.ASM_SECP256K1_DER;
import etri.fido.auth.common.asm.authinfo.ASM_SECP256K1_RAW;
import etri.fido.auth.common.asm.authinfo.ASM_SECP256R1_DER;
import etri.fido.auth.common.asm.authinfo.ASM_SECP256R1_RAW;
import etri.fido.auth.common.asm.authinfo.ASM_SECP256R1_RAW2;
import etri.fido.auth.common.asm.command.ASMRequest;
import etri.fido.auth.common.asm.command.ASMResponse;
import etri.fido.auth.common.asm.command.Request;
import etri.fido.auth.common.asm.command.StatusCode;
import etri.fido.auth.common.asm.db.ASMDBHelper;
import etri.fido.auth.common.auth.command.UserNameKeyHandle;
import etri.fido.auth.common.auth.db.AuthDBHelper;
import etri.fido.auth.common.auth.utility.AndroidFileHelper;
import etri.fido.auth.common.auth.utility.FidoBulkTest;
import etri.fido.auth.common.uaf.utility.FIDODebug;
import etri.fido.client.com.FIDOLog;
import etri.fido.client.process.UAFClient;
import etri.fido.rpclient.exception.RPLog;

import java.util.ArrayList;

/**
 * Processing starts inside the constructor, so reqIntent must already carry the "message" extra.
 * The request is dispatched either at once or after the install task finishes.
 */
public class ASMProcessor extends IntentInterfaceClass implements
		VerifyObserver {

	private static final String TAG = ASMProcessor.class.getSimpleName();

	/**
	 * Static and overwritten by every instance's onCreate, so all instances share it. The install
	 * task passes it to each authenticator-info installer.
	 */
	private static Context mContext;

	private int mRequestCode;

	/**
	 * Set only by the four-argument constructor; otherwise it stays 0.
	 */
	private int mReqCount;

	/**
	 * Each constructor passes its arguments to the superclass and then calls onCreate, so
	 * reqClass, requestCode and reqIntent are set before onCreate reads them.
	 */
	public ASMProcessor(Intent reqIntent) {
		super(reqIntent);
		onCreate();
	}

	public ASMProcessor(int requestCode, Intent reqIntent) {
		super(requestCode, reqIntent);
		onCreate();
	}

	public ASMProcessor(IntentInterfaceClass reqClass, int requestCode,
			Intent reqIntent) {
		super(reqClass, requestCode, reqIntent);
		onCreate();
	}

	public ASMProcessor(IntentInterfaceClass reqClass, int requestCode,
			int reqCount, Intent reqIntent) {
		// mReqCount is assigned before onCreate, so it is already set when onCreate starts
		// processing.
		super(reqClass, requestCode, reqIntent);
		mReqCount = reqCount;
		onCreate();
	}

	public int getReqCount() {
		return mReqCount;
	}

	/**
	 * Decodes the whole byte array at full size, since inSampleSize 1 means no downsampling. image
	 * must be non-null because its length is read. BitmapFactory returns null for data it cannot
	 * decode, and that null is wrapped as it is.
	 */
	public static BitmapDrawable toBitmapDrawable(final Resources res,
			final byte[] image) {
		BitmapFactory.Options bo = new BitmapFactory.Options();
		bo.inSampleSize = 1;
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length,
				bo);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(res, bitmap);
		return bitmapDrawable;
	}

	/**
	 * Null until dispatchRequest creates a handler. Each dispatch replaces it, and the dialogs and
	 * onVerifyResult always post to whichever handler is held here.
	 */
	Handler m_handler;

	String m_requestType;

	private int m_wrongPasscodeCnt = 0;

	private Dialog m_dlg_input_passcode;

	/**
	 * Holds the row picked in the user-name dialog. It is reset to 0 on each open to match the
	 * item shown as preselected.
	 */
	private int m_selected_UserName;

	/**
	 * The text and image confirm dialogs both store themselves here, so their buttons dismiss
	 * whichever one was opened last.
	 */
	private AlertDialog m_dlg_confirm_tc = null;

	private TextView m_txt_tc;

	private ImageView m_image_tc;


	private EditText m_etxt_passcode;

	/**
	 * Static and assigned in initASM. They are shared by all instances and handed to the handler
	 * threads.
	 */
	public static ASMDBHelper m_asmDbHelper;

	public static AuthDBHelper m_authDbHelper;

	/**
	 * The AAIDs usable by this package. The install task installs only AAIDs found in this list.
	 */
	private ArrayList<String> mAAIDs;

	/**
	 * Parses the "message" extra and starts one HandlerThread for the matching ASM request type,
	 * compared case-insensitively. The handler is kept in m_handler so that dialogs and
	 * onVerifyResult can post back to it. Each handler is started with its first stage. An unparsable
	 * request or an unknown type ends with an error response.
	 */
	private void dispatchRequest() {
		String strRequest = reqIntent.getStringExtra("message");

		String strReqType = getRequestType(strRequest);
		if (strReqType == null) {
			if (FIDODebug.Debug) {
				Logger.d(TAG, "ASM 요청 메시지: " + strRequest);
				Logger.d(TAG, "요청메시지가 잘못 구성되었거나, ASMRequest Type이 null임");
			}
			returnErrorResponse();
			return;
		}



		if (strReqType.equalsIgnoreCase(Request.GetInfo)) {
			if (FIDODebug.Debug)
				Logger.d(TAG, "ASM GetInfo 요청 메시지: " + strRequest);

			// In bulk-test mode the raw request is appended to a file before processing.
			if(FidoBulkTest.isBulkTest) {
				AndroidFileHelper.appendSDFile("bulk.txt", "AsmGetInfoReq:"+strRequest);
			}

			// A Handler needs a running looper, so the thread is started before the handler is
			// built from it.
			HandlerThread ht = new HandlerThread("ASMGetInfoHandler");
			ht.start();
			m_handler = new ASMGetInfoHandlerThread(ht, this,
					VPCManager.getActivity(), strRequest, m_asmDbHelper);
			m_handler.sendEmptyMessage(ASMGetInfoHandlerThread.Stage1_Start);
		}



		else if (strReqType.equalsIgnoreCase(Request.Register)) {
			if (FIDODebug.Debug)
				Logger.d(TAG, "ASM Register 요청 메시지: " + strRequest);

			if(FidoBulkTest.isBulkTest) {
				AndroidFileHelper.appendSDFile("bulk.txt", "AsmRegReq:"+strRequest);
			}

			HandlerThread ht = new HandlerThread("ASMRegisterHandler");
			ht.start();
			m_handler = new ASMRegisterHandlerThread(ht, this,
					VPCManager.getActivity(), strRequest, m_asmDbHelper,m_authDbHelper);
			m_handler.sendEmptyMessage(ASMRegisterHandlerThread.Stage1_Start);

		} else if (strReqType
				.equalsIgnoreCase(Request.Authenticate)) {
			if (FIDODebug.Debug)
				Logger.d(TAG, "ASM Authenticate 요청 메시지: " + strRequest);

			if(FidoBulkTest.isBulkTest) {
				AndroidFileHelper.appendSDFile("bulk.txt", "AsmAuthReq:"+strRequest);
			}

			HandlerThread ht = new HandlerThread("ASMAuthenticateHandler");
			ht.start();
			m_handler = new ASMAuthenticateHandlerThread(ht, this,
					VPCManager.getActivity(), strRequest, m_asmDbHelper,m_authDbHelper);
			m_handler.sendEmptyMessage(ASMAuthenticateHandlerThread.Stage01_Start);

		} else if (strReqType
				.equalsIgnoreCase(Request.Deregister)) {
			if (FIDODebug.Debug)
				Logger.d(TAG, "ASM Deregister 요청 메시지: " + strRequest);

			if(FidoBulkTest.isBulkTest) {
				AndroidFileHelper.appendSDFile("bulk.txt", "AsmDeregReq:"+strRequest);
			}

			HandlerThread ht = new HandlerThread("ASMAuthenticateHandler");
			ht.start();
			m_handler = new ASMDeregisterHandlerThread(ht, this,
					VPCManager.getActivity(), strRequest, m_asmDbHelper,m_authDbHelper);
			m_handler.sendEmptyMessage(ASMDeregisterHandlerThread.Stage1_Start);

		} else if (strReqType
				.equalsIgnoreCase(Request.GetRegistrations)) {
			if (FIDODebug.Debug)
				Logger.d(TAG, "ASM GetRegistrations 요청 메시지: " + strRequest);

			if(FidoBulkTest.isBulkTest) {
				AndroidFileHelper.appendSDFile("bulk.txt", "AsmGetRegsReq:"+strRequest);
			}

			HandlerThread ht = new HandlerThread("ASMAuthenticateHandler");
			ht.start();
			m_handler = new ASMGetRegistrationsHandlerThread(ht, this,
					VPCManager.getActivity(), strRequest, m_asmDbHelper);
			m_handler.sendEmptyMessage(ASMGetRegistrationsHandlerThread.Stage1_Start);

		} else if (strReqType
				.equalsIgnoreCase(Request.OpenSettings)) {
			if (FIDODebug.Debug)
				Logger.d(TAG, "ASM OpenSettings 요청 메시지: " + strRequest);

			if(FidoBulkTest.isBulkTest) {
				AndroidFileHelper.appendSDFile("bulk.txt", "AsmOpenSettingsReq:"+strRequest);
			}

			HandlerThread ht = new HandlerThread("ASMAuthenticateHandler");
			ht.start();
			m_handler = new ASMOpenSettingsHandlerThread(ht, this,
					VPCManager.getActivity(), strRequest, m_asmDbHelper);
			m_handler.sendEmptyMessage(ASMOpenSettingsHandlerThread.Stage1_Start);

		} else {
			if (FIDODebug.Debug) {
				Logger.d(TAG, "ASM 요청 메시지: " + strRequest);
				Logger.d(TAG, "ASMRequest Type이 틀림");
			}
			returnErrorResponse();
			return;
		}



	}

	/**
	 * A parse exception and a null parse result both give null, so the caller handles both through
	 * one error path.
	 */
	private String getRequestType(String strRequest) {

		ASMRequest asmRequest = null;
		try {
			asmRequest = ASMRequest.fromJSON(strRequest);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (asmRequest == null) {
			return null;
		} else {
			String strRequestType = asmRequest.getRequestType();
			return strRequestType;
		}
	}

	/**
	 * Must run before installAuthenticatorIfNot, which reads m_authDbHelper.
	 */
	private void initASM() {
		m_asmDbHelper = ASMDBHelper.getInstance(VPCManager.getActivity());
		m_authDbHelper = AuthDBHelper.getInstance(VPCManager.getActivity());
	}

	/**
	 * There are three paths. If no authenticators are stored, it installs one. If some are stored
	 * but the selected AAID is not in the usable list, it also installs. Otherwise it dispatches
	 * at once. On the install paths, dispatch happens only after the async task succeeds.
	 */
	private void installAuthenticatorIfNot(Context context) {
		// Fetched before any install, because the install task filters its AAIDs against this
		// list.
		mAAIDs = VPCommunication.getInstance(context).getUsableAAIDs( context.getPackageName());
		if (m_authDbHelper.getAllAuthenticators() != null) {
			Logger.d(TAG, "installAuthenticatorIfNot() aleady installed");
			if (!isInstalledAAID()) {
				installAuthenticator();
			} else {
				dispatchRequest();
			}

		} else {
			Logger.d(TAG, "installAuthenticatorIfNot() not installed");
			installAuthenticator();
		}
	}

	/**
	 * Order matters here. The publisher registration comes before any request can start a
	 * verification, and initASM comes before the install check that reads the helpers.
	 */
	protected void onCreate() {

		FIDOLog.i(ASMProcessor.class,
				"=============================== ASMProcessorActivity onCreate() =============================== ");
		if (reqClass != null) {
			Logger.d(TAG, "reqClass name : " + reqClass.getClass().getSimpleName());
		}
		Logger.d(TAG, "requestCode : " + requestCode);
		Logger.d(TAG, "reqIntent : " + reqIntent.toString());

		mContext = VPCManager.getActivity();

		// Lets onVerifyResult receive results until finish() removes this instance.
		VerifyResultPublisher.getInstance().addFIDO(this);

		initASM();

		installAuthenticatorIfNot(VPCManager.getActivity());
	}

	/**
	 * Lists the user name of each key handle and reports the choice to the authenticate handler.
	 * The dialog is not cancelable, so only Yes or No closes it. For example, with three handles,
	 * tapping the second row and then Yes sends index 1.
	 */
	void openSelectUserNameDialog(final UserNameKeyHandle[] authIdArr) {
		String[] pArr_UserName = new String[authIdArr.length];
		for (int nAuthID = 0; nAuthID < authIdArr.length; nAuthID++) {
			pArr_UserName[nAuthID] = new String(
					authIdArr[nAuthID].getUserName());
		}
		m_selected_UserName = 0;
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(
				VPCManager.getActivity());
		alt_bld.setTitle("Select User Name");
		alt_bld.setCancelable(false);
		alt_bld.setSingleChoiceItems(pArr_UserName, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						m_selected_UserName = item;
					}

				});
		alt_bld.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The cast assumes the active handler is the authenticate handler; this
						// dialog is opened only from that flow. The message carries either
						// "userconfirm" with the chosen index or "usercancel".
						ASMAuthenticateHandlerThread authenticateHandler = (ASMAuthenticateHandlerThread) m_handler;
						Message msg = m_handler.obtainMessage();
						msg.what = ASMAuthenticateHandlerThread.Stage11_CheckKeyHandleSelection;
						Bundle bundle = new Bundle();
						bundle.putBoolean(UVConst.Key_UserConfirm, true);
						bundle.putInt("usernameindex", m_selected_UserName);
						msg.setData(bundle);
						authenticateHandler.sendMessage(msg);
					}
				});
		alt_bld.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ASMAuthenticateHandlerThread authenticateHandler = (ASMAuthenticateHandlerThread) m_handler;
						Message msg = m_handler.obtainMessage();
						msg.what = ASMAuthenticateHandlerThread.Stage11_CheckKeyHandleSelection;
						Bundle bundle = new Bundle();
						bundle.putBoolean(UVConst.Key_UserCancel, true);
						msg.setData(bundle);
						authenticateHandler.sendMessage(msg);
					}
				});
		AlertDialog alert = alt_bld.create();

		alert.show();
	}

	/**
	 * Shows the transaction text and reports the user's decision to the authenticate handler at
	 * stage Stage06_CheckUserConfirmTC. Because setCancelable(false) is used, only the two buttons
	 * close it.
	 */
	void openTransactionContentConfirmDialog(String strContent) {


		AlertDialog.Builder adb = new AlertDialog.Builder(
				VPCManager.getActivity());
		adb.setTitle("Transaction Content");
		adb.setMessage(strContent);
		adb.setCancelable(false);
		adb.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ASMAuthenticateHandlerThread authenticateHandler = (ASMAuthenticateHandlerThread) m_handler;
				Message msg = m_handler.obtainMessage();
				// The message carries the confirm result: "userconfirm" is true for OK and false
				// for Cancel. The dialog is dismissed after the message is posted.
				msg.what = ASMAuthenticateHandlerThread.Stage06_CheckUserConfirmTC;
				Bundle bundle = new Bundle();
				bundle.putBoolean(UVConst.Key_UserConfirm, true);
				msg.setData(bundle);
				authenticateHandler.sendMessage(msg);

				setDismiss(m_dlg_confirm_tc);
			}
		});
		adb.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				ASMAuthenticateHandlerThread authenticateHandler = (ASMAuthenticateHandlerThread) m_handler;
				Message msg = m_handler.obtainMessage();
				msg.what = ASMAuthenticateHandlerThread.Stage06_CheckUserConfirmTC;
				Bundle bundle = new Bundle();
				bundle.putBoolean(UVConst.Key_UserConfirm, false);
				msg.setData(bundle);
				authenticateHandler.sendMessage(msg);
				setDismiss(m_dlg_confirm_tc);

			}
		});
		m_dlg_confirm_tc = adb.create();

		m_dlg_confirm_tc.show();
	}

	/**
	 * Works like the text confirm dialog, but the byte array is decoded into an image and shown as
	 * the dialog icon instead of a message.
	 */
	void openTransactionImageConfirmDialog(byte[] strContent) {


		AlertDialog.Builder adb = new AlertDialog.Builder(
				VPCManager.getActivity());
		adb.setTitle("Transaction Content");
		// The image is decoded on the calling thread with toBitmapDrawable, so undecodable bytes
		// give an icon with no bitmap.
		adb.setIcon(toBitmapDrawable(VPCManager.getActivity().getResources(), strContent));
		adb.setCancelable(false);
		adb.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ASMAuthenticateHandlerThread authenticateHandler = (ASMAuthenticateHandlerThread) m_handler;
				Message msg = m_handler.obtainMessage();
				msg.what = ASMAuthenticateHandlerThread.Stage06_CheckUserConfirmTC;
				Bundle bundle = new Bundle();
				bundle.putBoolean(UVConst.Key_UserConfirm, true);
				msg.setData(bundle);
				authenticateHandler.sendMessage(msg);

				setDismiss(m_dlg_confirm_tc);

			}
		});
		adb.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				ASMAuthenticateHandlerThread authenticateHandler = (ASMAuthenticateHandlerThread) m_handler;
				Message msg = m_handler.obtainMessage();
				msg.what = ASMAuthenticateHandlerThread.Stage06_CheckUserConfirmTC;
				Bundle bundle = new Bundle();
				bundle.putBoolean(UVConst.Key_UserConfirm, false);
				msg.setData(bundle);
				authenticateHandler.sendMessage(msg);

				setDismiss(m_dlg_confirm_tc);

			}
		});
		m_dlg_confirm_tc = adb.create();

		m_dlg_confirm_tc.show();
	}

	/**
	 * Replies with an error status and RESULT_OK to the requesting class, if there is one, and
	 * then unregisters from the publisher.
	 */
	public void returnErrorResponse() { // Error Response
		FIDOLog.d(ASMProcessor.class, "returnErrorResponse() called");

		ASMResponse response = new ASMResponse();
		response.setStatusCode(StatusCode.UAF_ASM_Status_Error);

		String strResponse = response.toJSON();

		Intent responseIntent = new Intent();
		responseIntent.putExtra("message", strResponse);
		if(reqClass != null) {
			reqClass.resResultIntent(reqClass.getRequestCode(), Activity.RESULT_OK, responseIntent);
		}

		finish();
	}

	/**
	 * Builds the same error-status, RESULT_OK reply as returnErrorResponse.
	 */
	public void returnNormalResponse() { // Normal Response
		FIDOLog.d(ASMProcessor.class, "returnNormalResponse() called");

		ASMResponse response = new ASMResponse();
		response.setStatusCode(StatusCode.UAF_ASM_Status_Error);

		String strResponse = response.toJSON();

		Intent responseIntent = new Intent();
		responseIntent.putExtra("message", strResponse);
		if(reqClass != null) {
			reqClass.resResultIntent(reqClass.getRequestCode(), Activity.RESULT_OK, responseIntent);
		}

		finish();
	}

	/**
	 * Skips dismissal when the dialog is null or already hidden, so a button may call it without
	 * knowing the dialog's state.
	 */
	private void setDismiss(final Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}


	/**
	 * Installs only the user-selected AAID. A null selection falls back to the default listed
	 * below. Success then dispatches the request from onPostExecute.
	 */
	private void installAuthenticator() {
		Logger.i(TAG, "installAuthenticator() called");

		InstallAAIDsAsyncTask task = new InstallAAIDsAsyncTask();
		String aaID = ASMUtility.getInstance().getUserSelectedAAID();
		Logger.i(TAG, "installAuthenticator() selectedAAID : " + aaID);
		// "2216#0105" RSA
		// "2216#0103" EC256K1
		// "2216#0102" EC256R1
		// "2216#0104", EC256K1 Raw
		// "2216#3101", EC256R1 Raw (default)
		if(aaID == null) aaID = "2216#3101";
		task.execute(aaID);
	}

	/**
	 * Merges the reply extras into the original request intent and forwards the result. For a
	 * VPClient or UAFClient requester it uses this instance's requestCode instead of the one
	 * passed in. finish() runs even when there is no reqClass.
	 */
	@Override
	public void resResultIntent(int requestCode, int resultCode, Intent intent) {
		FIDOLog.d(ASMProcessor.class, "resResultIntent requestCode : " + requestCode);
		FIDOLog.d(ASMProcessor.class, "resResultIntent resultCode : " + resultCode);
		FIDOLog.d(ASMProcessor.class, "resResultIntent intent UAFIntentType : " + intent.getStringExtra("UAFIntentType"));
		FIDOLog.d(ASMProcessor.class, "resResultIntent reqIntent UAFIntentType : " + reqIntent.getStringExtra("UAFIntentType"));
		if(reqClass != null) {
			FIDOLog.d(ASMProcessor.class, "resResultIntent reqClass : " + reqClass.getClass().getSimpleName());


			Intent sumIntent = UtilitiesForAndroid.addIntentDataToExistIntent(ASMProcessor.class, reqIntent, intent);
			if(reqClass instanceof VPClient || reqClass instanceof UAFClient) {
				reqClass.resResultIntent(this.requestCode, resultCode, sumIntent);
			}else {
				reqClass.resResultIntent(requestCode, resultCode, sumIntent);
			}
		}
		finish();
	}

	/**
	 * Only removes this instance from the publisher, so later verification results no longer reach
	 * onVerifyResult.
	 */
	private void finish() {
		FIDOLog.d(ASMProcessor.class, "finish() called");

		VerifyResultPublisher.getInstance().deleteFIDO(this);
	}

	@Override
	public void onVerifyResult(Intent intent) {
		String action = intent.getAction();
		FIDOLog.d(ASMProcessor.class, "onVerifyResult action : " + action);
		FIDOLog.d(ASMProcessor.class, "onVerifyResult reqIntent.getAction() : " + reqIntent.getAction());
		// Verification results are routed by the type of the active handler, as that handler's
		// Stage3_1_VerifyUserResult with the intent extras as data. For any other handler type, or
		// when m_handler is still null, the result is dropped.
		if (m_handler instanceof ASMRegisterHandlerThread) {
			Message msg = m_handler.obtainMessage();
			msg.what = ASMRegisterHandlerThread.Stage3_1_VerifyUserResult;
			msg.setData(intent.getExtras());
			m_handler.sendMessage(msg);
		} else if (m_handler instanceof ASMAuthenticateHandlerThread) {
			Message msg = m_handler.obtainMessage();
			msg.what = ASMAuthenticateHandlerThread.Stage3_1_VerifyUserResult;
			msg.setData(intent.getExtras());
			m_handler.sendMessage(msg);
		}
	}

	/**
	 * doInBackground runs off the UI thread. onPostExecute runs on it, which is where
	 * dispatchRequest and the dialogs it can lead to are started.
	 */
	private class InstallAAIDsAsyncTask extends AsyncTask<String, Void, Boolean> {



		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Starts as true, so an AAID missing from mAAIDs, or matching none of the six
			// installers, is skipped and still counts as success. For example, params of one
			// unusable AAID gives true and the request is dispatched.
			boolean ret = true;
			for(String aaid : params) {
				if(mAAIDs.indexOf(aaid) != -1) {
					RPLog.i(ASMProcessor.class, "InstallAAIDsAsyncTask processing aaid : " + aaid);
					if(ASM_SECP256R1_DER.AAID.equals(aaid)) {
						ret = ASM_SECP256R1_DER.installAuthenticatorInfo(mContext);
						// The first failed install stops the loop with ret false, so any later
						// AAIDs are not tried.
						if(!ret) {
							RPLog.i(ASMProcessor.class, String.format("InstallAAIDsAsyncTask processing aaid %s failed", aaid));
							break;
						}
					}
					else if(ASM_SECP256K1_DER.AAID.equals(aaid)) {
						ret = ASM_SECP256K1_DER.installAuthenticatorInfo(mContext);
						if(!ret) {
							RPLog.i(ASMProcessor.class, String.format("InstallAAIDsAsyncTask processing aaid %s failed", aaid));
							break;
						}
					}
					else if(ASM_SECP256K1_RAW.AAID.equals(aaid)) {
						ret = ASM_SECP256K1_RAW.installAuthenticatorInfo(mContext);
						if(!ret) {
							RPLog.i(ASMProcessor.class, String.format("InstallAAIDsAsyncTask processing aaid %s failed", aaid));
							break;
						}
					}

					else if(ASM_RSASSA_RAW.AAID.equals(aaid)) {
						ret = ASM_RSASSA_RAW.installAuthenticatorInfo(mContext);
						if(!ret) {
							RPLog.i(ASMProcessor.class, String.format("InstallAAIDsAsyncTask processing aaid %s failed", aaid));
							break;
						}
					}
					else if(ASM_SECP256R1_RAW.AAID.equals(aaid)) {
						ret = ASM_SECP256R1_RAW.installAuthenticatorInfo(mContext);
						if(!ret) {
							RPLog.i(ASMProcessor.class, String.format("InstallAAIDsAsyncTask processing aaid %s failed", aaid));
							break;
						}
					}
					else if(ASM_SECP256R1_RAW2.AAID.equals(aaid)) {
						ret = ASM_SECP256R1_RAW2.installAuthenticatorInfo(mContext);
						if(!ret) {
							RPLog.i(ASMProcessor.class, String.format("InstallAAIDsAsyncTask processing aaid %s failed", aaid));
							break;
						}
					}
				}
			}


			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the request is never dispatched. Instead, a cancel result and a
			// settings-request UI result are published.
			if(result) {
				dispatchRequest();
			}
			else {
				VerifyResultPublisher.getInstance().onVerifyResult(Constants.RESULT_CANCEL);



				VerifyResultPublisher.getInstance().setNewUIVerifyResult(Constants.BC_CODE_REQ_SETTING, 3, null);
			}
		}
	}

	/**
	 * Does an exact, case-sensitive match of the user-selected AAID against the
	 * usable-authenticator strings. A null selection matches nothing and returns false, which
	 * leads installAuthenticator to the default AAID. This list comes from ASMUtility, not from
	 * mAAIDs.
	 */
	private boolean isInstalledAAID() {
		String usrAAID = ASMUtility.getInstance().getUserSelectedAAID();
		ArrayList<String> arAAid = ASMUtility.getInstance().getUsableAuthListStrData();
		boolean isInstalledAAID = false;
		for(int i = 0; i < arAAid.size(); i++) {
			String strAAID = arAAid.get(i);
			if(strAAID.equals(usrAAID)) {
				isInstalledAAID = true;
				break;
			}
		}
		if(isInstalledAAID) {
			Logger.i(TAG, "isInstalledAAID() true");
			return true;
		}
		Logger.i(TAG, "isInstalledAAID() false");
		return false;
	}


}
