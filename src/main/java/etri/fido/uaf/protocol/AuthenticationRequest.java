package etri.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import etri.fido.uaf.exception.UAFException;

/**
 * UAF AuthenticationRequest {header, challenge, transaction, policy}: one entry of the protocol message array.
 */
public class AuthenticationRequest {

	// JSON 객체 하나로부터 요청을 만든다. 문법 오류는 PROTOCOL_ERROR(6)
	public static AuthenticationRequest fromJSON(String JSONString) throws UAFException {
		// Only JsonParseException becomes 6. Gson's JsonSyntaxException extends it, so a member of
		// the wrong type is also 6. Null or empty input returns null rather than throwing.
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(JSONString, AuthenticationRequest.class);
		} catch (JsonParseException e) {
			throw new UAFException(6);
		}
	}

	private OperationHeader header;
	private String challenge;
	/**
	 * Null when the request has no transaction key, since Gson leaves absent fields unset.
	 */
	private Transaction[] transaction;
	private Policy policy;

	public OperationHeader getHeader() {
		return header;
	}

	public String getChallenge() {
		return challenge;
	}

	public Transaction[] getTransaction() {
		return transaction;
	}

	public Policy getPolicy() {
		return policy;
	}
}
