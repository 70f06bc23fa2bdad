/*
 * Runs one outbound request at a time on a background thread, through either RaonHttpClient with
 * an optional crypto flag or HttpURLCon, and hands the reply to a TranceCallback on the thread
 * that built this object. Each send stops any running worker, starts a shared 120-second
 * CountDownTimer, starts the new worker and then calls getRequestData. When the worker finishes
 * first, it stores its reply in responseData, cancels the timer and posts to tranceHandler. When
 * the timer finishes first, it stores the timeout marker and posts instead. The handler passes
 * responseData, together with the code and transport type of the latest send, to the callback. The
 * class also builds a 20-character device identifier from the phone number or from a stored random
 * ID.
 */
package com.vp.fido.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.vp.fido.util.Utilities;
import com.vp.fido.util.UtilitiesForAndroid;

import etri.fido.rpclient.exception.RPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * @ClassName 	: Trance.java 
 * @Description : 인증 서버와 데이터를 주고받을 수 있는 클래스 
 */
public class Trance
{
	private Activity mActivity;
	public static final int TRANCE_TYPE_SOCKET=0;
	public static final int TRANCE_TYPE_RAONHTTP=1;
	public static final int TRANCE_TYPE_HTTP=2;
	
	public static final int GETPHONENUMBER_PLAIN = 0;
	public static final int GETPHONENUMBER_MAKE_010 = 1;
		
	private boolean isTranceTimeOut = false;
	private String responseData;
	private String raonHttpSID = "";
	private String raonHttpServerCert = "";
	private int tranceCode;
	private int tranceType;
	
	/**
	 * Replaced on every send, and each worker compares it with itself so that only the newest
	 * worker may publish a result.
	 */
	private volatile Thread trance_Thread;
	private TranceCallback callback;
	private RaonHttpClient raonHttp;
	
	public RaonHttpClient getRaonHttpClient()
	{
		return raonHttp;
	}
	
	public Trance(Activity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Must be set before any send, since each send calls getRequestData on it at once.
	 */
	public void setCallback(TranceCallback aCallback)
	{
		callback = aCallback;
	}
	
	public interface TranceCallback
	{
		public void getResponseData(String aResponseData, int aTranceCode, int aTranceType);
		public void getRequestData();
	}
	
	public void setRaonHttpCert(String sid, String servercert)
	{
		raonHttpSID = sid;
		raonHttpServerCert = servercert;
	}
	
	public void sendHttpData(final String url, final String msg, int code, int progressType)
	{	
		RPLog.i(Trance.class, "sendHttpData activity : "+mActivity.getClass().getName());
		RPLog.i(Trance.class, "sendHttpData url : "+url);
		RPLog.i(Trance.class, "sendHttpData msg : "+msg);
		RPLog.i(Trance.class, "sendHttpData code : "+code);
		RPLog.i(Trance.class, "sendHttpData progressType : "+progressType);
		
		// These are stored as fields so that the eventual callback reports the code and type of
		// the most recent send.
		tranceCode = code;
		tranceType = TRANCE_TYPE_HTTP;
		if(trance_Thread != null)
		{
			try
			{
				trance_Thread.interrupt();
			}
			catch (Exception e)
			{
				RPLog.i(Trance.class, e.toString());
				RPLog.i(Trance.class, e.toString());
			}
			trance_Thread = null;
		}
		
		// Assigns trance_Thread, so it has to run before trance_Thread.start().
		startHttpThread(url, msg);
		// Reset before the timer starts, so a timeout from an earlier request does not stop this
		// worker from posting.
		isTranceTimeOut = false;
		trance_Timer.start();
		trance_Thread.start();
		
		callback.getRequestData();
	}
	
	public void sendRaonHttpData(String url, String msg, int code, boolean cryptoType)
	{
		sendRaonHttpData(url, msg, code, cryptoType, "");
	}
	
	public void sendRaonHttpData(String url, String msg, int code, boolean cryptoType, String issuerCode)
	{
		RPLog.i(Trance.class, "sendHttpData activity : "+mActivity.getClass().getName());
		RPLog.i(Trance.class, "sendHttpData url : "+url);
		RPLog.i(Trance.class, "sendHttpData msg length : "+msg.length());
		RPLog.i(Trance.class, "sendHttpData code : "+code);
		RPLog.i(Trance.class, "sendHttpData cryptoType : "+cryptoType);
		
		tranceCode = code;
		tranceType = TRANCE_TYPE_RAONHTTP;
		if(trance_Thread != null)
		{
			try
			{
				trance_Thread.interrupt();
			}
			catch (Exception e)
			{
				RPLog.i(Trance.class, e.toString());
			}
			trance_Thread = null;
		}
		
        // Creates the worker but does not start it, so trance_Thread must be assigned before it is
        // started below.
        startRaonHttpThread(url, msg, cryptoType);
		isTranceTimeOut = false;
		trance_Timer.start();
		trance_Thread.start();
		
		callback.getRequestData();
	}
	
	
	private void startRaonHttpThread(final String url, final String msg, final boolean cryptoType)
	{
		trance_Thread = new Thread(new Runnable()
		{
			public void run()
			{
				// A new client is built for each request from the SID and server certificate last
				// passed to setRaonHttpCert, and getRaonHttpClient exposes it afterwards.
				raonHttp = new RaonHttpClient(mActivity, raonHttpSID, raonHttpServerCert);
				
				RPLog.i(Trance.class, "raonHttp requrl : "+url);
				RPLog.i(Trance.class, "raonHttp reqmsg length : "+msg.length());
				RPLog.i(Trance.class, "raonHttp cryptoType : "+cryptoType);
				
				String response = raonHttp.requestMsg(url, msg, cryptoType);
				RPLog.i(Trance.class, "raonHttp response : "+response);
				// A worker that a later send replaced drops its reply.
				if(trance_Thread != Thread.currentThread())
					return;
				responseData = response;
				RPLog.i(Trance.class, "receiveMessage : "+responseData);
				// If the timer has already fired, the timeout marker has been posted, and posting
				// again would call the callback twice.
				if(!isTranceTimeOut)
				{
					trance_Timer.cancel();
					tranceHandler.sendMessage(Message.obtain(tranceHandler));
				}
			}
		});
	}
	
	private void startHttpThread(final String url, final String msg)
	{
		trance_Thread = new Thread(new Runnable()
		{
			public void run()
			{
				RPLog.i(Trance.class, "raonHttp requrl : "+url);
				RPLog.i(Trance.class, "raonHttp reqmsg : "+msg);
				
				String response = HttpURLCon.HttpURLConnection(url, msg);
				RPLog.i(Trance.class, "response : "+response);
				// Checked before writing responseData, so a superseded request cannot overwrite
				// the result of the request that replaced it.
				if(trance_Thread != Thread.currentThread())
					return;
				responseData = response;
				RPLog.i(Trance.class, "responseData : "+responseData);
				if(!isTranceTimeOut)
				{
					trance_Timer.cancel();
					tranceHandler.sendMessage(Message.obtain(tranceHandler));
				}
			}
		});
	}
	
	/**
	 * Counts 120000 ms in 1000 ms steps, and each step only logs. The timer object is shared by
	 * every send.
	 */
	private CountDownTimer trance_Timer = new CountDownTimer(120000, 1000) {
		public void onTick(long millisUntilFinished) {
			RPLog.i(Trance.class, "trance_Timer onTick : "+ millisUntilFinished);
		}
		public void onFinish() {
			RPLog.i(Trance.class, "trance_Timer onFinish");
			isTranceTimeOut = true;
			
			
			try
			{
				trance_Thread.interrupt();
			}
			catch (Exception e)
			{
				RPLog.i(Trance.class, e.toString());
			}
			
			// The callback receives this marker in place of a server reply, and
			// checkErrorResponseData reports it as an error.
			responseData = TranceMain.TRANCE_ERROR_TIMEOUT;
			tranceHandler.sendMessage(Message.obtain(tranceHandler));
		}
	};
	
	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructed this
	 * Trance, and the callbacks run on that thread.
	 */
	private Handler tranceHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{ 
			super.handleMessage(msg);
			getResponseData();
		}
	};
	
	private void getResponseData()
	{
		callback.getResponseData(responseData, tranceCode, tranceType);
	}
	
	/**
	 * OK publishes the cancel marker through the same handler path as a normal reply. Cancel only
	 * calls getRequestData again.
	 */
	private void Popup_AlertDialog() 
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
			
		alert.setTitle("알림");
		alert.setMessage("서버와 통신중입니다. 중지하시겠습니까?");
		alert.setCancelable(false);
		alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				responseData = TranceMain.TRANCE_ERROR_CANCEL;
				tranceHandler.sendMessage(Message.obtain(tranceHandler));
			}
		}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				callback.getRequestData();
			}
		});
		
		try
		{
			alert.show();
		}
		catch(Exception e)
		{
			RPLog.i(Trance.class, e.toString());
		}
	}
	
	/**
	 * Returns true only when the string equals one of the RaonHttpClient or TranceMain error
	 * markers, so callers can tell a failure from a real reply.
	 */
	public boolean checkErrorResponseData(String response)
	{
		if(RaonHttpClient.ERROR_REQUEST_SID.equals(response) || RaonHttpClient.ERROR_REQUEST_SERVERCERT.equals(response) || RaonHttpClient.ERROR_REQUEST_MSG.equals(response) || RaonHttpClient.ERROR_MAKE_ENCRYPTDATA.equals(response))
		{
			return true;
		}
		else if(RaonHttpClient.ERROR_MAKE_DECODEDATA.equals(response) || RaonHttpClient.ERROR_MAKE_DECRYPTDATA.equals(response) || TranceMain.TRANCE_ERROR_CANCEL.equals(response) || TranceMain.TRANCE_ERROR_TIMEOUT.equals(response))
		{
			return true;
		}
		else if(TranceMain.TRANCE_ERROR_CANNOT_CONNECT.equals(response) || TranceMain.TRANCE_ERROR_HANDSHAKE.equals(response))
		{
			return true;
		}
		else if(TranceMain.TRANCE_ERROR_SEND.equals(response) || TranceMain.TRANCE_ERROR_RECEIVE.equals(response))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 트렌스 코드를 구하는 함수이다. 
	 * 010 형식 전화번호가 있으면 그 번호를, 없으면 UUID를 사용한다.
	 * @return 전화번호 또는 UUID를 스페이스로 20자리에 맞춘 값
	 */
	public String getTrancePhoneNumber()
	{
		// A null result means no phone number was available or it could not be converted.
		String hpNum = getPhoneNumber(GETPHONENUMBER_MAKE_010);
		// The UUID from getUUID is at most 20 characters long, so both branches pad to the same
		// fixed width.
		if(Utilities.isEmpty(hpNum))
		{
			//전화번호가 없다. UUID로 대신한다.
			return Utilities.paddingSpace(getUUID(), 20, ' ', Utilities.REAR);
		}
		else
		{
			//전화번호를 20자리 사이즈에 맞춘다.
			return Utilities.paddingSpace(hpNum, 20, ' ', Utilities.REAR);
		}
	}
	
	/**
	 * 전화번호를 가져오는 함수, 국제번호를 전부 다 맞추는 것은 아니다.
	 * @param type : GETPHONENUMBER_PLAIN 이면 그대로, 그 외에는 0으로 시작하는 번호로 만든다.
	 * @return 전화번호, 없거나 실패하면 null
	 */
	public String getPhoneNumber(int type)
	{
		String pNum = "";
		String getPNum = null;
		
		//전화번호 얻어오고
		getPNum = UtilitiesForAndroid.getHpNum(mActivity);
		
		//만약 없으면 null을 돌려준다.
		if(Utilities.isEmpty(getPNum))
			return null;
		
		// Any other type value goes through the leading-zero conversion below.
		if(type==GETPHONENUMBER_PLAIN)
			return getPNum;

		
		try
		{
			// Example: "+821012345678" gives "0" plus "1012345678", which is "01012345678".
			// Without the plus sign, "01012345678" drops its first character and ends up the same.
			pNum += "0";
			if("+".equals(getPNum.substring(0, 1)))
			{
				// +82 국제번호 형식이면 앞 3자리를 뺀다.
				pNum += getPNum.substring(3,getPNum.length());
			}
			else
			{
				pNum += getPNum.substring(1,getPNum.length());
			}
		}catch(Exception e){e.printStackTrace();return null;};
		
		
		return pNum;
	}
	
	/**
	 * Stored in the app's private files directory, so the ID lasts until app data is cleared.
	 */
	private final String UUIDFileName = "UUID";
	
	// 처음 호출 시 생성한 ID를 파일에 저장해 두고 이후 같은 값을 읽어 쓴다.
	public String getUUID()
	{
		String uuid = "";
		try 
		{
			File installation = new File(mActivity.getFilesDir(), UUIDFileName);
		
		    // The file is written only when it is absent, so each later call reads back the same
		    // ID.
		    if (!installation.exists())
		    	writeInstallationFile(installation);
		    
		    uuid = readInstallationFile(installation);
		} 
		catch (Exception e)
		{
			Utilities.ExceptionTrace(e);
		}
	    
	    // Stays "" when creating or reading the file throws.
	    return uuid;
	}
	
	private String readInstallationFile(File installation) throws IOException 
	{
		RandomAccessFile file = null;
		byte[] bytes = null;
		try
		{
			file = new RandomAccessFile(installation, "r");
		    // The buffer is the size of the whole file, so the entire stored ID is read in one
		    // call.
		    bytes = new byte[(int) file.length()];
		    file.readFully(bytes);
		    file.close();
		}
		catch(IOException e)
		{
			Utilities.ExceptionTrace(e);
		}
		finally
		{
			if(file != null)
				file.close();
		}
	    
	    // Decoded with the platform default charset, the same one used by getBytes when the file
	    // was written.
	    return new String(bytes);
	}
	
	private void writeInstallationFile(File installation) throws IOException 
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(installation);
		    // The random UUID has 36 characters. Removing the four dashes leaves 32 hex digits,
		    // and the cut keeps the first 20.
		    String id = UUID.randomUUID().toString();
		    id = id.replaceAll("-", "");
		    if(id.length() > 20)
		    	id = id.substring(0, 20);
		    out.write(id.getBytes());
		    out.close();
		}
		catch(IOException e)
		{
			Utilities.ExceptionTrace(e);
		}
		finally
		{
		    if(out != null)
		    	out.close();
		}
	}
}
