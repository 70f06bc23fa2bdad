package etri.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * UAF FinalChallengeParams {appID, challenge, facetID, channelBinding}; its JSON, base64url
 * encoded, is the final challenge sent to the ASM and returned as fcParams.
 */
public class FinalChallengeParams {
	private String appID;
	private String challenge;
	private String facetID;
	private ChannelBinding channelBinding;

	public FinalChallengeParams(String appID, String challenge, String facetID, ChannelBinding channelBinding) {
		this.appID = appID;
		this.challenge = challenge;
		this.facetID = facetID;
		this.channelBinding = channelBinding;
	}

	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		// Null members are left out, so a missing channelBinding is absent from the JSON, not
		// written as null, and that changes the encoded final challenge.
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
}
