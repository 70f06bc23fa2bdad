/*
 * Builds the context JSON for a GetUAFRequest. Callers set values on the nested RpContext from
 * getRpContext, then toJSON serializes the whole tree. Gson drops null fields, so setting only the
 * user name "u" yields {"rpContext":{"userName":"u"}}.
 */
package etri.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * GetUAFRequest 의 context. {"rpContext":{"userName","deviceId","authType","authenticator"}}
 */
public class UAFContext {

	/**
	 * Created up front so getRpContext never returns null and callers can set values on it
	 * directly.
	 */
	private RpContext rpContext = new RpContext();

	public UAFContext() {
	}

	public RpContext getRpContext() {
		return rpContext;
	}

	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}

	/**
	 * RP 가 사용자와 인증장치를 식별하는 정보.
	 */
	public static class RpContext {
		private String userName;
		private String deviceId;
		private String authType;
		private String authenticator;

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public void setAuthType(String authType) {
			this.authType = authType;
		}

		public void setAuthenticator(String authenticator) {
			this.authenticator = authenticator;
		}
	}
}
