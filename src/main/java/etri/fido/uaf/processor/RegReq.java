package etri.fido.uaf.processor;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import etri.fido.auth.common.asm.command.Extension;
import etri.fido.client.asm.process.ASMManager;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.exception.UAFException;
import etri.fido.uaf.protocol.AuthenticatorInfo;
import etri.fido.uaf.protocol.ChannelBinding;
import etri.fido.uaf.protocol.FinalChallengeParams;
import etri.fido.uaf.protocol.MatchCriteria;
import etri.fido.uaf.protocol.OperationHeader;
import etri.fido.uaf.protocol.Policy;
import etri.fido.uaf.protocol.RegistrationRequest;
import etri.fido.uaf.protocol.TrustedFacet;
import etri.fido.uaf.protocol.TrustedFacets;
import etri.fido.uaf.protocol.Version;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * UAF 1.0 Registration Request 를 처리한다: 메시지 해석, 버전/AppID/FacetID 검사,
 * FinalChallengeParams 생성, 정책(Policy)에 맞는 Authenticator 조합 선택.
 * 헤더만 필요한 곳(UAFProcessor.getHeaderInfo)에서는 Auth, Dereg 메시지도 이 클래스로 해석한다.
 * 같은 검사를 하는 AuthReq, DeregReq 가 이 클래스의 static 메소드를 함께 쓴다.
 */
public class RegReq {

	// MatchCriteria.userVerification 에 이 bit 가 있으면 모든 방법을 다 갖춰야 한다
	private static final int USER_VERIFY_ALL = 0x400;

	private RegistrationRequest regReq = null;
	private AuthenticatorInfo[] authInfos = null;
	private String trustedFacets = null;
	private String appID = null;
	private FinalChallengeParams fcParams = null;

	/**
	 * uafProtocolMessage(JSON 배열, 또는 객체 하나)에서 upv 1.0 인 요청을 고른다.
	 * 1.0 인 요청이 없으면 첫 번째 요청을 두고, process() 가 4 로 거절한다.
	 * @param uafProtocolMessage the UAF protocol message
	 * @throws UAFException 6 if the message is not a UAF request
	 */
	public void parseMessage( String uafProtocolMessage ) throws UAFException {
		RegistrationRequest first = null;
		for ( String entry : entries( uafProtocolMessage )) {
			RegistrationRequest req = RegistrationRequest.fromJSON( entry );
			if ( first == null ) {
				first = req;
			}
			if ( req.getHeader() != null && isVersion10( req.getHeader().getUpv() )) {
				regReq = req;
				break;
			}
		}
		// entries() returns at least one entry, so the loop has run at least once.
		if ( regReq == null ) {
			regReq = first;
		}
		// Kept raw until process(), which replaces it with the effective AppID.
		appID = regReq.getHeader() == null ? null : regReq.getHeader().getAppID();
	}

	/**
	 * @return the op of the header, or null if there is none
	 */
	public String getOperation() {
		return regReq.getHeader() == null ? null : regReq.getHeader().getOp();
	}

	/**
	 * @return the appID of the header; after process(), the facetID if the header gave none
	 */
	public String getAppID() {
		return appID;
	}

	public Policy getPolicy() {
		return regReq.getPolicy();
	}

	public void setAuthenticatorInfos( AuthenticatorInfo[] authInfos ) {
		this.authInfos = authInfos;
	}

	/**
	 * @param trustedFacets the TrustedFacets JSON served at the https appID
	 */
	public void setTrustedFacets( String trustedFacets ) {
		this.trustedFacets = trustedFacets;
	}

	/**
	 * 요청을 검사하고, 정책을 만족하는 Authenticator 조합을 돌려준다.
	 * @param facetId the facetID of the calling app
	 * @param channelBindingJson the ChannelBinding JSON, or null
	 * @return one row per satisfiable combination (empty if none)
	 * @throws UAFException 6 (invalid request), 4 (not upv 1.0), 7 (facet not trusted), 2 (appID not https)
	 */
	public AuthenticatorInfo[][] process( String facetId, String channelBindingJson ) throws UAFException {
		checkHeader( regReq.getHeader(), "Reg" );
		// The username must be 1 to 128 characters. length() counts UTF-16 code units.
		if ( isEmpty( regReq.getChallenge() ) || isEmpty( regReq.getUsername() ) || regReq.getUsername().length() > 128
				|| regReq.getPolicy() == null || regReq.getPolicy().getAccepted() == null ) {
			throw new InvalidException( "challenge, username and policy are required" );
		}

		// Runs after the header checks, so a wrong op or version reports 6 or 4 first.
		// FinalChallengeParams must carry the effective AppID, so it is built after this.
		appID = checkAppID( appID, facetId, trustedFacets );
		fcParams = new FinalChallengeParams( appID, regReq.getChallenge(), facetId, toChannelBinding( channelBindingJson ));

		// 이 appID 로 이미 등록된 key (disallowed 의 keyIDs 와 비교)
		AuthenticatorInfo[] candidates = authInfos == null ? new AuthenticatorInfo[0] : authInfos;
		// Looked up with the effective AppID, so an empty header appID uses the facetID's
		// registrations.
		AuthenticatorInfo[] registered = ASMManager.getAuthenticatorInfos( appID );
		String[][] keyIDs = new String[ candidates.length ][];
		for ( int i = 0; i < candidates.length; i++ ) {
			// A keyID counts only if the candidate is in the registered list (== or equals).
			// Otherwise it is null, and keyIDs criteria in disallowed cannot match it.
			keyIDs[i] = indexOf( registered, candidates[i] ) != -1 ? candidates[i].getKeyID() : null;
		}
		// false: registration leaves the candidates' keyIDs unchanged.
		return match( regReq.getPolicy(), candidates, keyIDs, false );
	}

	/**
	 * @return base64url( UTF-8 JSON of the FinalChallengeParams ), without padding
	 * @throws UnsupportedEncodingException never (UTF-8)
	 */
	public String getFinalChallengeParams() throws UnsupportedEncodingException {
		return encodeFinalChallenge( fcParams );
	}

	public RegistrationRequest getRegisterRequest() {
		return regReq;
	}

	// ------------------------------------------------------------------ 공통 처리 (AuthReq, DeregReq)

	/**
	 * 프로토콜 메시지의 각 요청(JSON 객체)을 문자열로 돌려준다.
	 */
	static List<String> entries( String uafProtocolMessage ) throws UAFException {
		JsonElement root;
		try {
			// Any runtime parse failure becomes code 6.
			root = JsonParser.parseString( uafProtocolMessage );
		} catch ( RuntimeException e ) {
			throw new InvalidException( "not a JSON message" );
		}

		List<String> list = new ArrayList<String>();
		// One object is one request. In an array, non-object elements are ignored, so [1,{...}]
		// yields one entry. A primitive or null root yields none.
		if ( root.isJsonObject() ) {
			list.add( root.toString() );
		} else if ( root.isJsonArray() ) {
			for ( JsonElement e : root.getAsJsonArray() ) {
				if ( e.isJsonObject() ) {
					list.add( e.toString() );
				}
			}
		}
		if ( list.isEmpty() ) {
			throw new InvalidException( "no request in the message" );
		}
		return list;
	}

	static boolean isVersion10( Version v ) {
		// Exactly 1.0 passes; 1.1 and 2.0 do not.
		return v != null && v.getMajor() == 1 && v.getMinor() == 0;
	}

	static boolean isEmpty( String s ) {
		return s == null || s.length() == 0;
	}

	/**
	 * 헤더의 op 가 기대한 값인지(아니면 6), upv 가 1.0 인지(아니면 4) 검사한다.
	 */
	static void checkHeader( OperationHeader header, String op ) throws UAFException {
		// The op comparison is case-sensitive. A missing header counts as the wrong op.
		if ( header == null || !op.equals( header.getOp() )) {
			throw new InvalidException( "header op is not " + op );
		}
		// Op is checked before version, so a message with both wrong reports 6.
		if ( !isVersion10( header.getUpv() )) {
			throw new UAFException( 4 );
		}
	}

	/**
	 * AppID 와 FacetID 검사 (FIDO AppID and Facet Specification).
	 * 빈 AppID 는 FacetID 가 되고, https AppID 는 그 TrustedFacets(version 1.0)의 ids 에
	 * FacetID 가 있어야 하며, 그 밖의 AppID 는 FacetID 와 같아야 한다.
	 * @return the effective AppID
	 */
	static String checkAppID( String appID, String facetId, String trustedFacetsJson ) throws UAFException {
		if ( isEmpty( appID )) {
			return facetId;
		}
		// A plain http AppID is refused with 2 before any facet check.
		if ( appID.startsWith( "http://" )) {
			throw new UAFException( 2 );
		}
		if ( appID.startsWith( "https://" )) {
			TrustedFacets tf = null;
			// Missing or unparsable TrustedFacets JSON ends in 7, the same as an unlisted facet.
			if ( trustedFacetsJson != null ) {
				try {
					tf = TrustedFacets.fromJSON( trustedFacetsJson );
				} catch ( UAFException e ) {
					tf = null;
				}
			}
			if ( tf != null && tf.getTrustedFacets() != null ) {
				for ( TrustedFacet f : tf.getTrustedFacets() ) {
					// Only version 1.0 entries count, and the facetID must equal one id exactly.
					if ( f != null && isVersion10( f.getVersion() ) && indexOf( f.getIds(), facetId ) != -1 ) {
						return appID;
					}
				}
			}
			throw new UAFException( 7 );
		}
		// Any other AppID must equal the facetID exactly.
		if ( !appID.equals( facetId )) {
			throw new UAFException( 7 );
		}
		return appID;
	}

	/**
	 * @return the parsed ChannelBinding, or an empty one if the JSON is missing or invalid
	 */
	static ChannelBinding toChannelBinding( String json ) {
		ChannelBinding cb = null;
		if ( json != null ) {
			try {
				cb = ChannelBinding.fromJSON( json );
			} catch ( UAFException e ) {
				cb = null;
			}
		}
		// Never null: an absent or invalid JSON gives an empty ChannelBinding.
		return cb == null ? new ChannelBinding() : cb;
	}

	static String encodeFinalChallenge( FinalChallengeParams fcp ) throws UnsupportedEncodingException {
		// URL_SAFE uses '-' and '_'. NO_WRAP drops line breaks and NO_PADDING drops '=', so 5
		// bytes give 7 characters rather than 8.
		return Base64.encodeToString( fcp.toJSON().getBytes( "UTF-8" ), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING );
	}

	/**
	 * 정책 비교: disallowed 의 어느 것과 맞는 Authenticator 는 빼고, accepted 의 각 행(AND 조건)마다
	 * 조건 하나에 서로 다른 Authenticator 하나씩을 맞춘 모든 조합을 한 행으로 돌려준다.
	 * @param keyIDs the keyIDs registered for the appID, per candidate (null if none)
	 * @param narrowKeyIDs whether a chosen authenticator keeps only the keyIDs its criterion names
	 */
	static AuthenticatorInfo[][] match( Policy policy, AuthenticatorInfo[] candidates, String[][] keyIDs, boolean narrowKeyIDs ) {
		// Disallowed is applied once per candidate, so a dropped authenticator appears in no row.
		List<Integer> allowed = new ArrayList<Integer>();
		for ( int i = 0; i < candidates.length; i++ ) {
			boolean drop = false;
			if ( policy.getDisallowed() != null ) {
				for ( MatchCriteria mc : policy.getDisallowed() ) {
					if ( matches( candidates[i], keyIDs[i], mc )) {
						drop = true;
						break;
					}
				}
			}
			if ( !drop ) {
				allowed.add( i );
			}
		}

		List<AuthenticatorInfo[]> rows = new ArrayList<AuthenticatorInfo[]>();
		for ( MatchCriteria[] set : policy.getAccepted() ) {
			// Null or empty sets are skipped instead of matching everything.
			if ( set != null && set.length > 0 ) {
				// Each set is an AND of criteria, and sets are alternatives. For criteria [A,B]
				// with x and y each matching both, the rows are (x,y) and (y,x).
				combine( set, 0, new int[ set.length ], allowed, candidates, keyIDs, narrowKeyIDs, rows );
			}
		}
		return rows.toArray( new AuthenticatorInfo[ rows.size() ][] );
	}

	/**
	 * Backtracking: chosen[p] is the candidate index for criterion p. The work grows as candidates
	 * to the power of criteria.
	 */
	private static void combine( MatchCriteria[] set, int pos, int[] chosen, List<Integer> allowed,
			AuthenticatorInfo[] candidates, String[][] keyIDs, boolean narrowKeyIDs, List<AuthenticatorInfo[]> rows ) {
		if ( pos == set.length ) {
			AuthenticatorInfo[] row = new AuthenticatorInfo[ set.length ];
			for ( int p = 0; p < set.length; p++ ) {
				row[p] = candidates[ chosen[p] ];
				// setKeyID changes the candidate object itself, which every row holding it shares.
				if ( narrowKeyIDs && set[p].getKeyIDs() != null ) {
					row[p].setKeyID( intersect( keyIDs[ chosen[p] ], set[p].getKeyIDs() ));
				}
			}
			rows.add( row );
			return;
		}

		for ( int i : allowed ) {
			boolean used = false;
			// An authenticator may fill only one criterion within a row.
			for ( int p = 0; p < pos; p++ ) {
				if ( chosen[p] == i ) {
					used = true;
				}
			}
			if ( !used && matches( candidates[i], keyIDs[i], set[pos] )) {
				chosen[pos] = i;
				combine( set, pos + 1, chosen, allowed, candidates, keyIDs, narrowKeyIDs, rows );
			}
		}
	}

	/**
	 * MatchCriteria 의 주어진 항목을 모두 만족하는지 검사한다.
	 */
	private static boolean matches( AuthenticatorInfo ai, String[] keyIDs, MatchCriteria mc ) {
		if ( mc == null ) {
			return false;
		}
		// Each non-null field adds a condition, so a criteria object with all fields null matches
		// every authenticator.
		if ( mc.getAaid() != null && indexOf( mc.getAaid(), ai.getAAID() ) == -1 ) {
			return false;
		}
		if ( mc.getVendorID() != null && indexOf( mc.getVendorID(), vendorID( ai.getAAID() )) == -1 ) {
			return false;
		}
		// A null keyIDs gives an empty intersection, so a keyIDs criterion never matches an
		// unregistered candidate.
		if ( mc.getKeyIDs() != null && intersect( keyIDs, mc.getKeyIDs() ).length == 0 ) {
			return false;
		}
		if ( mc.getUserVerification() != null ) {
			int uv = mc.getUserVerification();
			// Without the ALL bit, one shared bit is enough: 0x002 accepts 0x006. With it, the
			// values must be equal: 0x402 accepts only 0x402.
			if (( uv & USER_VERIFY_ALL ) != 0 ? ai.getUserVerification() != uv : ( ai.getUserVerification() & uv ) == 0 ) {
				return false;
			}
		}
		// Bit fields here and below need at least one common bit.
		if ( mc.getKeyProtection() != null && ( ai.getKeyProtection() & mc.getKeyProtection() ) == 0 ) {
			return false;
		}
		if ( mc.getMatcherProtection() != null && ( ai.getMatcherProtection() & mc.getMatcherProtection() ) == 0 ) {
			return false;
		}
		if ( mc.getAttachmentHint() != null && ( ai.getAttachmentHint() & mc.getAttachmentHint() ) == 0 ) {
			return false;
		}
		if ( mc.getTcDisplay() != null && ( ai.getTcDisplay() & mc.getTcDisplay() ) == 0 ) {
			return false;
		}
		if ( mc.getAuthenticationAlgorithms() != null && indexOf( mc.getAuthenticationAlgorithms(), ai.getAuthenticationAlgorithm() ) == -1 ) {
			return false;
		}
		if ( mc.getAssertionSchemes() != null && indexOf( mc.getAssertionSchemes(), ai.getAssertionScheme() ) == -1 ) {
			return false;
		}
		if ( mc.getAttestationTypes() != null ) {
			boolean found = false;
			if ( ai.getAttestationTypes() != null ) {
				// One shared attestation type is enough. An authenticator listing none fails.
				for ( Short t : ai.getAttestationTypes() ) {
					if ( indexOf( mc.getAttestationTypes(), t ) != -1 ) {
						found = true;
					}
				}
			}
			if ( !found ) {
				return false;
			}
		}
		if ( mc.getExts() != null ) {
			for ( Extension ext : mc.getExts() ) {
				// Authenticator 가 모르는 extension 이 fail_if_unknown 이면 맞지 않음
				if ( !ext.isFail_if_unknown_Null() && ext.isFail_if_unknown()
						&& indexOf( ai.getSupportedExtensionIDs(), ext.getId() ) == -1 ) {
					return false;
				}
			}
		}
		return true;
	}

	// AAID "VVVV#MMMM" 의 vendor ID "VVVV"
	private static String vendorID( String aaid ) {
		// "ABCD#0001" gives "ABCD". Without '#', the whole aaid is returned.
		int idx = aaid.indexOf( '#' );
		return idx == -1 ? aaid : aaid.substring( 0, idx );
	}

	private static String[] intersect( String[] a, String[] b ) {
		// Keeps a's order and duplicates. A null a or b gives an empty result.
		List<String> list = new ArrayList<String>();
		if ( a != null ) {
			for ( String s : a ) {
				if ( indexOf( b, s ) != -1 ) {
					list.add( s );
				}
			}
		}
		return list.toArray( new String[ list.size() ] );
	}

	/**
	 * @return the index of o in arr (equals; identity for AuthenticatorInfo), or -1 (also if arr is null)
	 */
	private static int indexOf( Object[] arr, Object o ) {
		if ( arr != null ) {
			for ( int i = 0; i < arr.length; i++ ) {
				// == covers identical objects and null against null; equals covers the rest.
				if ( arr[i] == o || ( arr[i] != null && arr[i].equals( o ))) {
					return i;
				}
			}
		}
		return -1;
	}
}
