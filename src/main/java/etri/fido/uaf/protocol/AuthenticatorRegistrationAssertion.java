package etri.fido.uaf.protocol;

/**
 * UAF AuthenticatorRegistrationAssertion {assertionScheme, assertion}: the ASM's RegisterOut for one authenticator.
 */
public class AuthenticatorRegistrationAssertion {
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
