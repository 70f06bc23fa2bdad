/*
 * Parses an ASM reply into statusCode and, when a type name was given, into a responseData object
 * of that class, resolved in this same package. Any parse failure becomes UAFException 255.
 */
package etri.fido.client.asm.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import etri.fido.client.com.FIDOLog;
import etri.fido.uaf.exception.UAFException;

/*
 * ASM 응답 메시지 {statusCode, responseData}
 * responseData는 생성할 때 준 이름의 클래스 (GetInfoOut, GetRegistrationOut, RegisterOut, AuthenticateOut)로 읽는다.
 * 이름이 null이면 statusCode만 읽는다.
 */
public class ASMResponse {

	/**
	 * A simple class name such as "RegisterOut"; with null, only statusCode is read.
	 */
	private String type;
	private short statusCode;
	private Object responseData;

	public ASMResponse(String type) {
		this.type = type;
	}

	// ASM이 보낸 JSON 문자열로 이 객체를 채운다
	public void fromJSON(String JSONString) throws UAFException {
		try {
			JsonObject obj = JsonParser.parseString(JSONString).getAsJsonObject();
			JsonElement status = obj.get("statusCode");
			// A missing or JSON-null statusCode counts as 0.
			statusCode = (status == null || status.isJsonNull()) ? 0 : status.getAsShort();

			JsonElement data = obj.get("responseData");
			// Cleared first so that a reused object does not keep data from an earlier reply.
			responseData = null;
			if (type != null && data != null && data.isJsonObject()) {
				Gson gson = new GsonBuilder().create();
				// For type "GetInfoOut" this loads etri.fido.client.asm.protocol.GetInfoOut; an
				// unknown name throws ClassNotFoundException, which the catch turns into
				// UAFException 255.
				responseData = gson.fromJson(data, Class.forName(ASMResponse.class.getPackage().getName() + "." + type));
			}
		} catch (Exception e) {
			FIDOLog.p(ASMResponse.class, "ASM response parse error : " + e.toString());
			throw new UAFException(255);
		}
	}

	public short getStatusCode() {
		return statusCode;
	}

	public Object getResponseData() {
		return responseData;
	}
}
