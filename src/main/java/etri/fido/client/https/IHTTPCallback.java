package etri.fido.client.https;

/**
 * Trusted facets 요청의 응답을 받는다.
 */
public interface IHTTPCallback {

	/**
	 * @param responseBody the body of the response, or null if the request failed
	 */
	void onSuccess( String responseBody );
}
