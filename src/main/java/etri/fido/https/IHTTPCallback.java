package etri.fido.https;

/**
 * HTTPRequest 의 응답을 메인 스레드에서 받는다.
 */
public interface IHTTPCallback {
	/**
	 * @param responseBody : 서버 응답 본문 (실패 시 null)
	 * @param channel      : 연결의 UAF ChannelBinding JSON (null 이 아님, http 는 "{}")
	 */
	void onSuccess(String responseBody, String channel);
}
