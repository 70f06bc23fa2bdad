/*
 * Reads device and network details from Android system services, such as the line number, the
 * device id and the current IP address, and moves FIDO verification data between Intents. getIP
 * prefers Wi-Fi, and when only mobile data is connected it falls back to scanning the network
 * interfaces. The two Intent copy helpers carry over only String, boolean, int and float extras,
 * writing either into a new Intent or into the request Intent. cancelFIDOOperation hands a cancel
 * result to the shared VerifyResultPublisher, first as the FIDO result and then as the UI result.
 */
package com.vp.fido.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.vp.fido.Constants;
import com.vp.fido.VPClient;
import com.vp.fido.publisher.VerifyResultPublisher;
import com.vp.fido.verify.VerifyResult;

import etri.fido.auth.auth.api.UVConst;
import etri.fido.rpclient.exception.RPLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class UtilitiesForAndroid {

	/**
	 * 휴대폰 번호가 유효한지 체크
	 * @return
	 */
	public static boolean isUsablePhNum(Context context) {
		// A missing or empty line number is unusable.
		if (Utilities.isEmpty(getHpNum(context))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 휴대폰 번호를 리턴
	 * 
	 * @param context
	 * @return
	 */
	public static String getHpNum(Context context) {

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String phoneNumber = tm.getLine1Number();
		RPLog.i(UtilitiesForAndroid.class, "getHpNum tm.getLine1Number() : " + phoneNumber);
		return phoneNumber;
	}

	/**
	 * device id
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {
		// Only a NullPointerException is turned into ""; other failures propagate to the caller,
		// and a null id from the service is returned as null.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			String deviceId = tm.getDeviceId();
			RPLog.i(UtilitiesForAndroid.class, "getHpNum tm.getDeviceId() : " + deviceId);
			return deviceId;
		}

		catch (NullPointerException e) {
			return "";
		}
	}

	/**
	 * IP 번호를 리턴한다. 3g, wifi 에 따라서 IP 를 얻어오는 방법을 달리한다.
	 * 
	 * @param context
	 * @return
	 */
	public static String getIP(Context context) {

		try {

			String ipAddress = "";

			boolean is3gConnet = false;
			boolean isWifiConnet = false;

			ConnectivityManager connetManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// getNetworkInfo can return null, and the catch below then turns that into "".
			NetworkInfo nInfo = connetManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWifiConnet = nInfo.isConnectedOrConnecting();

			// wifi 가 연결되어 있는지 체크해본다.
			if (isWifiConnet) {

				// 현재 연결된 액세스 포인트의 커넥션 정보를 얻어온다.
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// The Wi-Fi address comes from WifiInfo as an int, which Formatter turns into
				// dotted text.
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				// 접속된 ip address 를 읽어와 처리
				int wifiIP = wifiInfo.getIpAddress();

				// format 해주기
				ipAddress = Formatter.formatIpAddress(wifiIP);

				return ipAddress;
			}

			// Mobile is checked only when Wi-Fi is not connected, and "" is
			// returned when neither is connected.
			nInfo = connetManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			is3gConnet = nInfo.isConnectedOrConnecting();

			if (!is3gConnet) {
				return ipAddress;
			}

			// On mobile data the address is found by scanning the network interfaces, since
			// WifiManager only covers Wi-Fi.
			ipAddress = getLocalIpAddress();

			return ipAddress;
		} catch (Exception e) {

			Utilities.ExceptionTrace(e);

		}

		return "";
	}

	/**
	 * 3g 의 경우 네트워크 인터페이스로 ip 를 가져온다.
	 * 
	 * @return
	 */
	private static String getLocalIpAddress() {

		// Returns the first non-loopback IPv4 address in interface order, or "" when there is none
		// or the scan throws.
		try {
			// Interface 를 가져오기
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();

				// Interface 의 Address 를 가져오기
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

					InetAddress inetAddress = enumIpAddr.nextElement();

					// Address 가 loop address 가 아니고, ipV4 일 경우에만 넘겨주기
					if (!inetAddress.isLoopbackAddress()) {

						// ipv6 였다가, ipv4 일 경우만 넘겨주기...
						if (!inetAddress.getHostAddress().toString().contains(":")) {
							// Addresses whose text has no ":" are accepted when their type is
							// Inet4Address; text with ":" is accepted only if InetAddressUtils
							// still reads it as IPv4.
							if (inetAddress instanceof Inet4Address) {
								return inetAddress.getHostAddress().toString();
							}
						} else {
							if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
								return inetAddress.getHostAddress().toString();
							}
						}
					}

				}
			}
		} catch (Exception e) {
			Utilities.ExceptionTrace(e);
		}

		return "";
	}

	public static String getARSTid(Context context) {
		String result = "";
		
		String str = "";
		// Joins the current milliseconds with the device id; with a 13-digit millisecond count,
		// the first 7 characters of the id complete the 20. A null id adds the text "null".
		str += System.currentTimeMillis();
		str += getDeviceId(context);
		// At most 20 characters: shorter when the device id is missing or short.
		result = str.substring(0, Math.min(str.length(), 20));
		
		return result;
	} 
	
	/**
	 * Reads the four result extras into a VerifyResult; missing int extras default to -1 and
	 * missing String extras are null. A null intent is logged and gives null.
	 */
	public static VerifyResult getVerifyResultVO(Intent intent) {
		
		if(intent != null) {
			int reqType = intent.getIntExtra(Constants.BC_KEY_REQUEST_TYPE, -1);
			String opCode = intent.getStringExtra(Constants.BC_KEY_FIDO_OPERATION);
			int result = intent.getIntExtra(Constants.BC_KEY_FIDO_RESULT, -1);
			String postData = intent.getStringExtra(Constants.BC_KEY_FIDO_POSTDATA);
			VerifyResult verifyResult = new VerifyResult(reqType, opCode, result, postData);
			
			return verifyResult;
		} else {
			RPLog.i(UtilitiesForAndroid.class, "getVerifyResultVO() intent is null");
		}
		
		return null;
	}
	
	/**
	 * Logs every extra with its value and runtime class between start and end markers. intent must
	 * not be null; an intent without extras logs nothing.
	 */
	public static void printIntentContent(Class cls, Intent intent) {
		Bundle bundle = intent.getExtras();
		if(bundle != null) {
			RPLog.i(cls, "----------------------- printIntentContent start -----------------------");
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				// This loop runs only when the Bundle is not null. A null value has no class name.
				RPLog.i(cls, String.format("key : %s, value : %s, class name : %s", key, value, value == null ? null : value.getClass().getName()));
			}
			RPLog.i(cls, "----------------------- printIntentContent end -----------------------");
		}
	}
	
	/**
	 * Builds a new Intent holding the extras of req and then those of res, so a key present in
	 * both ends with the value from res. Only String, Boolean, Integer and Float values are
	 * copied; other types and null values are dropped, and neither input Intent is changed.
	 */
	public static Intent addIntentDataToExistIntent(Class cls, Intent req, Intent res) {
		
		Intent intent = new Intent();
		
		Bundle bundle = req.getExtras();
		// An exception while copying req is logged, and copying then goes on with res.
		try {
			if(bundle != null) {
	            for (String key : bundle.keySet()) {
	                Object value = bundle.get(key);
	                RPLog.i(cls, String.format("copyIntent() key : %s, value : %s", key, value));
	                if(value != null) {
	                	if(value instanceof String) {
	                		intent.putExtra(key, (String)value);
	                	}
                		else if(value instanceof Boolean) {
                			intent.putExtra(key, (boolean)(Boolean)value);
                		} else if(value instanceof Integer) {
                			intent.putExtra(key, (int)(Integer)value);
                		} else if(value instanceof Float) {
                			intent.putExtra(key, (float)(Float)value);
                		} 
                	}
	            }
	        }
		} catch (Exception e) {
            RPLog.i(cls, String.format("copyIntent() exception : "+e.toString()));
        } 
        
        bundle = null;
        bundle = res.getExtras();
        try {
	        if(bundle != null) {
	            for (String key : bundle.keySet()) {
	                Object value = bundle.get(key);
	                RPLog.i(cls, String.format("copyIntent() key : %s, value : %s", key, value));
	                
	                if(value != null) {
	                	if(value instanceof String) {
	                		intent.putExtra(key, (String)value);
	                	}
                		else if(value instanceof Boolean) {
                			intent.putExtra(key, (boolean)(Boolean)value);
                		} else if(value instanceof Integer) {
                			intent.putExtra(key, (int)(Integer)value);
                		} else if(value instanceof Float) {
                			intent.putExtra(key, (float)(Float)value);
                		} 
                	}
	            }
	        }
        	
	        return intent;
        } catch (Exception e) {
            RPLog.i(cls, String.format("copyIntent() exception : "+e.toString()));
        } 
        
        return intent;
	}	
	
	/**
	 * Writes the extras of res straight into req and returns req itself, so req changes in place
	 * and keys present in both take the value from res. On an exception, extras already copied
	 * stay in req and res is returned instead.
	 */
	public static Intent copyIntent(Class cls, Intent req, Intent res) {
		
		Bundle bundle = res.getExtras();
        try {
	        if(bundle != null) {
	            for (String key : bundle.keySet()) {
	                Object value = bundle.get(key);
	                RPLog.i(cls, String.format("copyIntent() key : %s, value : %s", key, value));
	                
	                if(value != null) {
	                	if(value instanceof String) {
	                		req.putExtra(key, (String)value);
	                	}
                		else if(value instanceof Boolean) {
                			req.putExtra(key, (boolean)(Boolean)value);
                		} else if(value instanceof Integer) {
                			req.putExtra(key, (int)(Integer)value);
                		} else if(value instanceof Float) {
                			req.putExtra(key, (float)(Float)value);
                		} 
                	}
	            }
	        }
        	
	        return req;
        } catch (Exception e) {
            RPLog.i(cls, String.format("copyIntent() exception : "+e.toString()));
            return res;
        }
        
	}
	
	/**
	 * Builds a cancel result whose UV bundle marks both user cancel and internal error, publishes
	 * it as the FIDO verify result, then publishes the UI result with reqType, cancelCode and
	 * opCode.
	 */
	private void cancelFIDOOperation(int reqType, int cancelCode, String opCode) {
		RPLog.i(VPClient.class, "finishActivityWithCancelFIDOOperation() called, 서버 응답값이 유효하지 않습니다.");
	
		// 각 검증 결과값을 담기 위한 Intent, UI 알림과 FIDO 알림을 담는다.
		Intent responseIntent = new Intent();
		// FIDO 취소 결과값
		Bundle uvResult = new Bundle();
		uvResult.putBoolean(UVConst.Key_UserCancel, true);
		uvResult.putBoolean(UVConst.Key_InternalError, true);
		responseIntent.putExtra(UVConst.Bundle_UVResult, uvResult);
		
		// FIDO 검증 결과값 등록
		VerifyResultPublisher.getInstance().setNewFIDOVerifyResult(responseIntent);
		// UI 검증 결과값 등록		
		VerifyResultPublisher.getInstance().setNewUIVerifyResult(reqType, cancelCode, opCode);
	}
}
