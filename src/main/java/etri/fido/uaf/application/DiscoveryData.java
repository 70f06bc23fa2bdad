/*
 * Carries the discovery result of the FIDO client and converts it to and from JSON with Gson.
 * fromJSON parses into a temporary instance and then copies that instance's four fields into this
 * one, so an existing object is refilled in place.
 */
package etri.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import etri.fido.uaf.protocol.Version;

/**
 * UAF DiscoveryData {supportedUAFVersions, clientVendor, clientVersion, availableAuthenticators}:
 * the FIDO client's DISCOVER result.
 */
public class DiscoveryData {
	private Version[] supportedUAFVersions;
	private String clientVendor;
	private Version clientVersion;
	private Authenticator[] availableAuthenticators;

	public DiscoveryData() {
	}

	// JSON 문자열의 내용으로 이 객체를 채운다
	public void fromJSON(String JSONString) {
		Gson gson = new GsonBuilder().create();
		DiscoveryData data = gson.fromJson(JSONString, DiscoveryData.class);
		// A key absent from the input JSON leaves its field null after this copy, replacing any
		// earlier value.
		supportedUAFVersions = data.supportedUAFVersions;
		clientVendor = data.clientVendor;
		clientVersion = data.clientVersion;
		availableAuthenticators = data.availableAuthenticators;
	}

	public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}

	public void setClientVendor(String clientVendor) {
		this.clientVendor = clientVendor;
	}

	public void setClientVersion(Version clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setAvailableAuthenticators(Authenticator[] availableAuthenticators) {
		this.availableAuthenticators = availableAuthenticators;
	}

	public Authenticator[] getAvailableAuthenticators() {
		return availableAuthenticators;
	}

	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		// Gson skips null fields by default, so an unset field produces no key at all.
		return gson.toJson(this);
	}
}
