/*
 * Collects one UAF registration response (the request's header, the fcParams string and one
 * registration assertion per authenticator) and serializes it with Gson as a single-element JSON
 * array.
 */
package etri.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * UAF RegistrationResponse {header, fcParams, assertions}.
 */
public class RegistrationResponse {
	private OperationHeader header;
	private String fcParams;
	/**
	 * Starts as an empty list, so addAssertion needs no setup and a response without assertions is
	 * written as [].
	 */
	private List<AuthenticatorRegistrationAssertion> assertions = new ArrayList<AuthenticatorRegistrationAssertion>();

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public void setFCParams(String fcParams) {
		this.fcParams = fcParams;
	}

	public void addAssertion(AuthenticatorRegistrationAssertion assertion) {
		assertions.add(assertion);
	}

	// uafProtocolMessage 형식: 응답 하나를 담은 JSON 배열
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(new RegistrationResponse[] { this });
	}
}
