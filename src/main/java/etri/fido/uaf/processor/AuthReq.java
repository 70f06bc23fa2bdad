package etri.fido.uaf.processor;

import etri.fido.client.asm.process.ASMManager;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.protocol.AuthenticationRequest;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.Transaction;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * UAF 1.0 Authentication Request 를 처리한다. 후보는 이 appID 로 등록된 Authenticator(keyID 가 채워진 것)뿐이다.
 */
public class AuthReq {

	private AuthenticationRequest authReq = null;
	private AuthenticatorInfo[] authInfos = null;
	private String trustedFacets = null;
	private String appID = null;
	private FinalChallengeParams fcParams = null;

	/**
	 * @param uafProtocolMessage the UAF protocol message (JSON array, or one object)
	 * @throws UAFException 6 if the message is not a UAF request
	 */
	public void parseMessage( String uafProtocolMessage ) throws UAFException {
		AuthenticationRequest first = null;
		// Same selection as RegReq: the first upv 1.0 entry wins. Otherwise the first entry is
		// kept, and process() rejects it with 4.
		for ( String entry : RegReq.entries( uafProtocolMessage )) {
			AuthenticationRequest req = AuthenticationRequest.fromJSON( entry );
			if ( first == null ) {
				first = req;
			}
			if ( req.getHeader() != null && RegReq.isVersion10( req.getHeader().getUpv() )) {
				authReq = req;
				break;
			}
		}
		if ( authReq == null ) {
			authReq = first;
		}
		// Holds the raw header value until process() replaces it with the effective AppID.
		appID = authReq.getHeader() == null ? null : authReq.getHeader().getAppID();
	}

	public String getOperation() {
		return authReq.getHeader() == null ? null : authReq.getHeader().getOp();
	}

	/**
	 * @return the appID of the header; after process(), the facetID if the header gave none
	 */
	public String getAppID() {
		return appID;
	}

	/**
	 * @param authInfos the authenticators registered for the appID, keyIDs set (may be null)
	 */
	public void setAuthenticatorInfos( AuthenticatorInfo[] authInfos ) {
		this.authInfos = authInfos;
	}

	public void setTrustedFacets( String trustedFacets ) {
		this.trustedFacets = trustedFacets;
	}

	/**
	 * @param facetId the facetID of the calling app
	 * @param channelBindingJson the ChannelBinding JSON, or null
	 * @return one row per satisfiable combination (empty if none)
	 * @throws UAFException 6 (invalid request), 4 (not upv 1.0), 7 (facet not trusted), 2 (appID not https)
	 */
	public AuthenticatorInfo[][] process( String facetId, String channelBindingJson ) throws UAFException {
		RegReq.checkHeader( authReq.getHeader(), "Auth" );
		if ( RegReq.isEmpty( authReq.getChallenge() ) || authReq.getPolicy() == null || authReq.getPolicy().getAccepted() == null ) {
			throw new InvalidException( "challenge and policy are required" );
		}

		// Read before checkAppID, which turns an empty appID into the facetID.
		boolean noAppID = RegReq.isEmpty( appID );
		appID = RegReq.checkAppID( appID, facetId, trustedFacets );
		fcParams = new FinalChallengeParams( appID, authReq.getChallenge(), facetId, RegReq.toChannelBinding( channelBindingJson ));

		// 빈 appID 의 등록은 facetID 로 되어 있으므로 facetID 로 다시 찾는다
		if ( noAppID ) {
			// Replaces any list given through setAuthenticatorInfos.
			authInfos = ASMManager.selectAuthenticatorInfos( appID );
		}

		Transaction[] transactions = authReq.getTransaction();
		List<AuthenticatorInfo> candidates = new ArrayList<AuthenticatorInfo>();
		if ( authInfos != null ) {
			for ( AuthenticatorInfo ai : authInfos ) {
				// Only entries with a keyID can be chosen. contains() uses the entries' equals, so
				// a repeated entry is taken once.
				if ( ai.getKeyID() == null || ai.getKeyID().length == 0 || candidates.contains( ai )) {
					continue;
				}
				// transaction 이 있으면 그 content type 을 보여줄 수 있는 Authenticator 만
				if ( transactions != null && transactions.length > 0 && !canDisplay( ai, transactions )) {
					continue;
				}
				candidates.add( ai );
			}
		}

		AuthenticatorInfo[] cands = candidates.toArray( new AuthenticatorInfo[ candidates.size() ] );
		// Each candidate's own keyIDs are passed so keyIDs criteria can be tested against them.
		String[][] keyIDs = new String[ cands.length ][];
		for ( int i = 0; i < cands.length; i++ ) {
			keyIDs[i] = cands[i].getKeyID();
		}
		// true: each chosen authenticator's keyID is trimmed to the keyIDs its criterion names, by
		// changing the AuthenticatorInfo object itself.
		return RegReq.match( authReq.getPolicy(), cands, keyIDs, true );
	}

	private static boolean canDisplay( AuthenticatorInfo ai, Transaction[] transactions ) {
		if ( ai.getTcDisplay() == 0 ) {
			return false;
		}
		for ( Transaction t : transactions ) {
			// One transaction with an equal content type is enough. Null entries are skipped.
			if ( t != null && t.getContentType() != null && t.getContentType().equals( ai.getTcDisplayContentType() )) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return base64url( UTF-8 JSON of the FinalChallengeParams ), without padding
	 * @throws UnsupportedEncodingException never (UTF-8)
	 */
	public String getFinalChallengeParams() throws UnsupportedEncodingException {
		// Meaningful only after process(), which creates fcParams.
		return RegReq.encodeFinalChallenge( fcParams );
	}

	public AuthenticationRequest getAuthReq() {
		return authReq;
	}
}
