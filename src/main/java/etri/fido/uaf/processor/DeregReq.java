package etri.fido.uaf.processor;

import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.protocol.DeregisterAuthenticator;
import etri.fido.uaf.protocol.DeregistrationRequest;

/**
 * UAF 1.0 Deregistration Request 를 처리한다.
 */
public class DeregReq {

	private DeregistrationRequest deregReq = null;

	/**
	 * @param uafProtocolMessage the UAF protocol message (JSON array, or one object)
	 * @throws UAFException 6 if the message is not a UAF request
	 */
	public void parseMessage( String uafProtocolMessage ) throws UAFException {
		DeregistrationRequest first = null;
		// Same selection as RegReq: the first upv 1.0 entry wins, otherwise the first entry is
		// kept for process() to reject.
		for ( String entry : RegReq.entries( uafProtocolMessage )) {
			DeregistrationRequest req = DeregistrationRequest.fromJSON( entry );
			if ( first == null ) {
				first = req;
			}
			if ( req.getHeader() != null && RegReq.isVersion10( req.getHeader().getUpv() )) {
				deregReq = req;
				break;
			}
		}
		if ( deregReq == null ) {
			deregReq = first;
		}
	}

	/**
	 * @return the authenticators (aaid, keyID) to deregister, or null if the request names none
	 * @throws UAFException 6 (invalid request or entry without aaid/keyID), 4 (not upv 1.0)
	 */
	public DeregisterAuthenticator[] process() throws UAFException {
		RegReq.checkHeader( deregReq.getHeader(), "Dereg" );

		DeregisterAuthenticator[] auths = deregReq.getAuthenticators();
		// An empty or absent list is not an error here; the caller gets null.
		if ( auths == null || auths.length == 0 ) {
			return null;
		}
		// Every entry is checked before returning, so one entry without aaid or keyID rejects the
		// whole request with 6.
		for ( DeregisterAuthenticator da : auths ) {
			if ( da == null || RegReq.isEmpty( da.getAAID() ) || RegReq.isEmpty( da.getKeyID() )) {
				throw new InvalidException( "aaid and keyID are required" );
			}
		}
		return auths;
	}

	public String getAppID() {
		// Read from the header on each call. Nothing here replaces an empty appID with the
		// facetID.
		return deregReq.getHeader() == null ? null : deregReq.getHeader().getAppID();
	}
}
