package etri.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import etri.fido.uaf.exception.UAFException;

/**
 * UAF DeregistrationRequest {header, authenticators}: one entry of the protocol message array.
 */
public class DeregistrationRequest {

	// JSON 객체 하나로부터 요청을 만든다. 문법 오류는 PROTOCOL_ERROR(6)
	public static DeregistrationRequest fromJSON(String JSONString) throws UAFException {
		// Only syntax errors become 6. Null or empty input returns null, and a missing key leaves
		// its field null, so callers must check header and authenticators.
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(JSONString, DeregistrationRequest.class);
		} catch (JsonParseException e) {
			throw new UAFException(6);
		}
	}

	private OperationHeader header;
	private DeregisterAuthenticator[] authenticators;

	public OperationHeader getHeader() {
		return header;
	}

	public DeregisterAuthenticator[] getAuthenticators() {
		return authenticators;
	}
}
