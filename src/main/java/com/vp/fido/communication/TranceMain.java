/*
 * Sends one string over TCP after a KSClient key exchange, and returns the decrypted reply or one
 * of the TRANCE_ERROR_* markers. Send opens a fresh socket to the test or production host, chosen
 * by PropertiesManager. It then runs handshake, writes the encrypted message and reads one frame.
 * Finally it decrypts that frame and strips the 4-digit length prefix from the plaintext. Frames
 * carry a 1-byte type, a 2-byte big-endian length and then the payload. readToken and writeToken
 * close the connection when they fail. Trance_Run calls Send once more if the first result is a
 * marker. The socket and streams are fields, so an instance handles one exchange at a time.
 */
package com.vp.fido.communication;

import android.content.Context;

import com.lumensoft.ks.KSClient;
import com.vp.fido.util.Logger;

import etri.fido.rpclient.PropertiesManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TranceMain {

	private final String TAG = TranceMain.class.getSimpleName();

	public static final String TRANCE_ERROR_CANCEL = "trance_cancel";
	public static final String TRANCE_ERROR_TIMEOUT = "trance_timeout";
	public static final String TRANCE_ERROR_CANNOT_CONNECT = "trance_can_not_connect";
	public static final String TRANCE_ERROR_HANDSHAKE = "trance_handshake_error";
	public static final String TRANCE_ERROR_SEND = "trance_send_error";
	public static final String TRANCE_ERROR_RECEIVE = "trance_receive_error";

	/**
	 * When this equals 5, Send connects to newServerPort instead of the regular port.
	 */
	private int msgLenSize = 4;
	private String ServerIP;
	private int ServerPort;
	private int newServerPort;
	private String testServerIP;
	private int testServerPort;
	
	private String sendMsg = "";
	private String receiveMsg = "";

	/**
	 * These type bytes mark a frame as key-exchange data or as an encrypted message.
	 */
	public byte KEY_V20__ = 0x03;
	public byte MESSAGE_V20__ = 0x04;
	
    DataInputStream inBound = null;
    DataOutputStream outBound = null;
    Socket cs = null;
    /**
     * One client is kept for the life of the instance, and Send runs a new handshake with it on
     * every connection.
     */
    KSClient ksc = new KSClient();
    
    protected byte type;
	
	boolean isFinish = false;
	
    public final int AUTH_TYPE_CHIP = 4;
    public final int AUTH_TYPE_OTHER = 0;
    
	public TranceMain(Context context) {

		setServerSetting(AUTH_TYPE_CHIP);
	}
	public TranceMain(Context context, String aSendMsg) {

		sendMsg = aSendMsg;
		setServerSetting(AUTH_TYPE_CHIP);
	}
	public TranceMain(Context context, String aSendMsg, String serverIP, int serverPort) {

		sendMsg = aSendMsg;
		// Runs before the assignments below, because it would otherwise overwrite the given host
		// and port.
		setServerSetting(AUTH_TYPE_CHIP);
		ServerIP = serverIP;
		ServerPort = serverPort;
	}
	
	private void setServerSetting(int type) {
		if(type == AUTH_TYPE_CHIP) {
			
			ServerIP = "app.server.example";
			ServerPort = 50030;
			newServerPort = 50041;
			testServerIP = "203.0.113.10";
			testServerPort = 50033;
		}
		else {
			
			ServerIP = "ai.server.example";
			ServerPort = 50030;
			testServerIP = "ai-test.server.example";
			testServerPort = 50033;
		}
	}

	public String getServerIP() {
		return ServerIP;
	}
	
	public void setServerIP(String serverIP) {
		ServerIP = serverIP;
	}
	
	public int getServerPort() {
		return ServerPort;
	}
	
	public void setServerPort(int serverPort) {
		ServerPort = serverPort;
	}
	
	public void setSendMsg(String aSendMsg) {
		Logger.d(TAG, "setSendMsg() sendMsg : "+aSendMsg);
		sendMsg = aSendMsg;
	}
	
	public String Trance_Run() 
	{
		Logger.d(TAG, "Trance_Run()");
		receiveMsg = "";
		// Retries exactly once. If the first call returns TRANCE_ERROR_CANNOT_CONNECT, the second
		// call's result is returned whatever it is.
		receiveMsg = Send();
		if(checkErrorResponseData(receiveMsg))
		{
			receiveMsg = Send();
		}
		return receiveMsg;
	}
	
	// 헤더 3바이트(타입 1바이트 + 길이 2바이트) 뒤에 데이터가 온다.
	public byte[] readToken() throws Exception {

		int len;
		byte head[] = new byte[3];
		
		try 
		{
            inBound.readFully(head);
		
			type = head[0];        
			// The mask stops bytes of 0x80 and above from sign-extending. Example: head bytes 0x01
			// and 0x2C give 256 + 44 = 300.
			len = (head[1]&0xff)*256;
			len += (head[2]&0xff);
			
			// A length of zero is rejected. The throw is caught just below, which closes the
			// connection and rethrows.
			if (len <= 0 || len > 65536)
				throw new Exception("Invalid data length : " + len);

			byte token[] = new byte[len];
			
            inBound.readFully(token);
			
			return token;
		} catch (IOException e) {
			sClose();
			throw new Exception("readToken IOException");
		} catch (Exception e) {
			sClose();			
			throw new Exception("readToken Exception");
		}
	}

	public void writeToken(byte token[], byte sendType) throws Exception {

		try {
	        byte[] sendData = new byte[token.length+3];

            sendData[0]= sendType;
            // Example: a 300-byte token writes 0x01 and then 0x2C. Only the low 16 bits of the
            // length are written.
            sendData[1]= (byte)(token.length>>8&0xff);
            sendData[2]= (byte)(token.length&0xff);
            System.arraycopy(token,0,sendData,3,token.length);
            outBound.write(sendData);
            outBound.flush();
		} catch (IOException e) {
			sClose();
			throw new Exception("writeToken IOException");
		} catch (Exception e) {	
			sClose();
			throw new Exception("writeToken Exception");
		}
	}

	/*
	* 핸드 쉐이킹 
	*/
	public int handshake(KSClient c) throws Exception {

		// The key-init frame is sent first and the server's reply is then read. The KSClient's
		// result is returned as is, and Send treats a negative value as failure.
		int ret = -1;
		byte[] keyInit = c.keyInit();
        writeToken(keyInit, KEY_V20__);
		byte[] fromServer = readToken();
		ret = c.keyFinal(fromServer);
		return ret;
	}
	
	public String Send() {	
		Logger.d(TAG, "Send()");
		byte[] encSendMsg;
		String tData = "";
		byte recvMsg[];

		// Drops any connection left over from an earlier call, so that every exchange starts on a
		// new socket.
		sClose();
		try {
			// ServerIP와 Port를 설정한다.
			
			Logger.d(TAG, "Send() msgLenSize : "+msgLenSize);
			
			Logger.d(TAG, "Send() PropertiesManager.isTestTranceServer() : "+PropertiesManager.isTestTranceServer());
			if(PropertiesManager.isTestTranceServer())
			{
				if(msgLenSize == 5) {
					cs = new Socket(testServerIP, newServerPort);
				}
				else {
					cs = new Socket(testServerIP, testServerPort);
				}
			}
			else
			{
				if(msgLenSize == 5) {
					cs = new Socket(ServerIP, newServerPort);
				}
				else {
					cs = new Socket(ServerIP, ServerPort);
				}
			}
			//해당 서버/포트에 소켓을 연다.
			outBound = new DataOutputStream(cs.getOutputStream());
			//outbound라는 변수가 소켓에서 보내는 데이터에 대한 객체이다.
			inBound = new DataInputStream(cs.getInputStream());
			//inbound라는 변수가 소켓에서 받아오는 데이터의 대한 객체이다.
			if(!cs.isConnected())
			{
				sClose();		
				return TRANCE_ERROR_CANNOT_CONNECT;
			}
		} catch (Exception e) {
			sClose();
			return TRANCE_ERROR_CANNOT_CONNECT;
		}
		// handshaking
		try {
			int ret = handshake(ksc);
			//결과 값이 0보다 작으면 실패이다. -100 이면 한 번 더 시도한다.
			if (ret < 0) {
				if (ret == -100) {
					ret = handshake(ksc);
					if (ret < 0) {
						try {
							sClose();
						} catch (Exception e) {
						};
						return TRANCE_ERROR_HANDSHAKE;
						
					}
				} else {
					try {
						sClose();
					} catch (Exception e) {
					};
					return TRANCE_ERROR_HANDSHAKE;
					
				}
			}
		} catch (Exception e) {
			sClose();
			return TRANCE_ERROR_HANDSHAKE;
		}

		// 데이터 전송
		try 
		{
			// Encodes the message with the platform default charset before encrypting it.
			encSendMsg = ksc.encrypt(sendMsg.getBytes());
			//보내는 데이터를 암호화 

	        writeToken( encSendMsg, MESSAGE_V20__);
	        //암호화한 데이터를 전송한다.
		} 
		catch (Exception e) 
		{
			sClose();
			return TRANCE_ERROR_SEND;
		}
		// 데이터 수신
		try {
			
			// Reads exactly one frame. A bad length, a decrypt failure, a non-numeric prefix or
			// short plaintext all lead to TRANCE_ERROR_RECEIVE.
			recvMsg = readToken();
			byte[] plain = ksc.decrypt(recvMsg);
			//수신한 데이터를 복호화한다.

			int msglen= Integer.parseInt(new String(plain, 0, 4));
			//앞 4자리는 메시지 길이

			tData = new String(plain, 4, msglen);
			//길이 부분을 잘라낸 메시지 부분만 남긴다.

			
			sClose();
		} 
		catch (Exception e) 
		{
			Logger.d(TAG, "Send() exception : "+e.toString());
			sClose();
			return TRANCE_ERROR_RECEIVE;
		}
		
		Logger.d(TAG, "Send() tData : "+tData);
		return tData;
	}

	/**
	 * Each close has its own try block so that a failure on one does not skip the others. The
	 * fields are nulled, so a repeated call does nothing.
	 */
	public void sClose() {
		try{if (inBound != null) {inBound.close();inBound = null;}	    
		} catch (Exception e) {}
		try{ if (outBound != null) {outBound.close();outBound = null;}	    
		} catch (Exception e) {}
		try{ if (cs != null) {cs.close();cs = null;}
		} catch (Exception e) {}
	}
	
	/**
	 * Covers only the four socket-stage markers that Send can return, and that is the check
	 * Trance_Run uses to decide on its retry. The argument must not be null. Send never returns
	 * null.
	 */
	public boolean checkErrorResponseData(String response)
	{
		if(response.equals(TRANCE_ERROR_CANNOT_CONNECT) || response.equals(TRANCE_ERROR_HANDSHAKE))
		{
			return true;
		}
		else if(response.equals(TRANCE_ERROR_SEND) || response.equals(TRANCE_ERROR_RECEIVE))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
