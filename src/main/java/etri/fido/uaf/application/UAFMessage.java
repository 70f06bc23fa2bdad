package etri.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import etri.fido.uaf.exception.UAFException;

/**
 * UAFMessage {uafProtocolMessage}: the protocol message (a JSON array as text) passed between the
 * RP client and the FIDO client.
 */
public class UAFMessage {

	/*
	 * UAFMessage JSON으로부터 생성한다. 서버가 준 프로토콜 메시지 배열을 그대로 받은 경우에는
	 * 그 배열을 uafProtocolMessage로 감싼다. 메시지가 없거나 문법 오류면 PROTOCOL_ERROR(6)
	 */
	public static UAFMessage fromJSON(String JSONString) throws UAFException {
		UAFMessage data = null;
		// A bare array such as "[{...}]" is kept as text without parsing. Only a leading '[' after
		// trimming is checked.
		if (JSONString != null && JSONString.trim().startsWith("[")) {
			data = new UAFMessage();
			data.setUafProtocolMessage(JSONString);
			return data;
		}
		Gson gson = new GsonBuilder().create();
		try {
			data = gson.fromJson(JSONString, UAFMessage.class);
		} catch (JsonParseException e) {
			// JsonParseException also covers syntax errors, so any malformed object gives code 6.
			throw new UAFException(6);
		}
		// Gson returns null for null or blank input, so a missing message also gives code 6.
		if (data == null) {
			throw new UAFException(6);
		}
		return data;
	}

	private String uafProtocolMessage;

	public UAFMessage() {
	}

	public String getUafProtocolMessage() {
		return uafProtocolMessage;
	}

	public void setUafProtocolMessage(String uafProtocolMessage) {
		this.uafProtocolMessage = uafProtocolMessage;
	}

	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
}
