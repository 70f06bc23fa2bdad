/*
 * Parses a channel binding JSON object with Gson into four string fields that have no accessors,
 * so their values leave this object only when Gson writes it out again, as inside
 * FinalChallengeParams.
 */
package etri.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import etri.fido.uaf.exception.UAFException;

/**
 * UAF ChannelBinding {serverEndPoint, tlsServerCertificate, tlsUnique, cid_pubkey}.
 */
public class ChannelBinding {

	// 문법 오류는 PROTOCOL_ERROR(6)
	public static ChannelBinding fromJSON(String JSONString) throws UAFException {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(JSONString, ChannelBinding.class);
		} catch (JsonParseException e) {
			throw new UAFException(6);
		}
	}

	private String serverEndPoint;
	private String tlsServerCertificate;
	private String tlsUnique;
	private String cid_pubkey;
}
