package etri.fido.uaf.protocol;

/**
 * UAF AuthenticatorSignAssertion {assertionScheme, assertion}: the ASM's AuthenticateOut for one authenticator.
 */
public class AuthenticatorSignAssertion {
	/**
	 * There are no getters, so these values are reachable only through the response's JSON.
	 */
	private String assertionScheme;
	private String assertion;

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}
}
