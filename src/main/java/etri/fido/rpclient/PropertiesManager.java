/*
 * Holds the RP client settings in static fields that load() fills from one classpath properties
 * file, picked by the test flag. Each getter only returns its field, so every getter reads false
 * or null until load runs. A later load call overwrites every field. A key missing from the file
 * gives a null URL or a false flag, because Boolean.parseBoolean returns false for null and for
 * any text other than "true" in any letter case.
 */
package etri.fido.rpclient;

import etri.fido.rpclient.exception.RPLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * RP 클라이언트 설정. 라이브러리에 포함된 properties 파일(실서버용 rpclient.properties,
 * 테스트용 rpclient_test.properties)을 읽는다. load 전에는 false / null 이다.
 */
public class PropertiesManager {

	private static final String PROPERTIES_FILE = "rpclient.properties";
	private static final String PROPERTIES_FILE_TEST = "rpclient_test.properties";

	private static String mReqUrl = null;
	private static String mResUrl = null;
	private static boolean mSupportNoPhoneNumber = false;
	private static boolean mTestARSSMSServer = false;
	private static boolean mTestTranceServer = false;
	private static boolean mFIDOForNonBIO = false;
	private static boolean mShowToast = false;
	private static boolean mLogable = false;

	/**
	 * @param isTest : true 이면 테스트 설정을 읽는다.
	 */
	public static void load(boolean isTest) {
		String file = isTest ? PROPERTIES_FILE_TEST : PROPERTIES_FILE;
		Properties props = new Properties();
		// The relative name is resolved against this class's package, so the file has to sit
		// beside this class on the classpath, under etri/fido/rpclient.
		InputStream in = PropertiesManager.class.getResourceAsStream(file);
		try {
			props.load(in);
		} catch (IOException e) {
			RPLog.i(PropertiesManager.class, "load " + file + " failed : " + e.toString());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				RPLog.i(PropertiesManager.class, e.toString());
			}
		}

		mReqUrl = props.getProperty("reqUrl");
		mResUrl = props.getProperty("resUrl");
		// For example "TRUE" parses to true, while "yes" or "1" parse to false.
		mSupportNoPhoneNumber = Boolean.parseBoolean(props.getProperty("supportNoPhoneNumber"));
		mTestARSSMSServer = Boolean.parseBoolean(props.getProperty("testARSSMSServer"));
		mTestTranceServer = Boolean.parseBoolean(props.getProperty("testTranceServer"));
		mFIDOForNonBIO = Boolean.parseBoolean(props.getProperty("FIDOForNonBIO"));
		mShowToast = Boolean.parseBoolean(props.getProperty("showToast"));
		mLogable = Boolean.parseBoolean(props.getProperty("logable"));
	}

	public static String getReqUrl() {
		return mReqUrl;
	}

	public static String getResUrl() {
		return mResUrl;
	}

	public static boolean isSupportNoPhoneNumber() {
		return mSupportNoPhoneNumber;
	}

	public static boolean isTestARSSMSServer() {
		return mTestARSSMSServer;
	}

	public static boolean isTestTranceServer() {
		return mTestTranceServer;
	}

	public static boolean isFIDOForNonBIO() {
		return mFIDOForNonBIO;
	}

	public static boolean isShowToast() {
		return mShowToast;
	}

	public static boolean getLogalble() {
		return mLogable;
	}
}
