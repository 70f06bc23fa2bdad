/*
 * Collects one UAF authentication response (the request's header, the fcParams string and one sign
 * assertion per authenticator) and serializes it with Gson as a single-element JSON array.
 */
package etri.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * UAF AuthenticationResponse {header, fcParams, assertions}.
 */
public class AuthenticationResponse {
	private OperationHeader header;
	private String fcParams;
	/**
	 * Starts as an empty list, so addAssertion needs no setup and a response without assertions is
	 * written as [].
	 */
	private List<AuthenticatorSignAssertion> assertions = new ArrayList<AuthenticatorSignAssertion>();

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public void setFcParams(String fcParams) {
		this.fcParams = fcParams;
	}

	public void addAssertion(AuthenticatorSignAssertion assertion) {
		assertions.add(assertion);
	}

	// uafProtocolMessage 형식: 응답 하나를 담은 JSON 배열
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(new AuthenticationResponse[] { this });
	}
}
