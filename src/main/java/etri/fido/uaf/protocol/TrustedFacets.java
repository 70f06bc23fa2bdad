package etri.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import etri.fido.uaf.exception.UAFException;

/**
 * The TrustedFacets list the AppID URL serves: {"trustedFacets": [{version, ids}, ...]}.
 */
public class TrustedFacets {

	// 문법 오류는 PROTOCOL_ERROR(6)
	public static TrustedFacets fromJSON(String JSONString) throws UAFException {
		// A null or empty body gives null, and a missing trustedFacets key leaves getTrustedFacets
		// null. Check both.
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(JSONString, TrustedFacets.class);
		} catch (JsonParseException e) {
			throw new UAFException(6);
		}
	}

	private TrustedFacet[] trustedFacets;

	public TrustedFacet[] getTrustedFacets() {
		return trustedFacets;
	}
}
