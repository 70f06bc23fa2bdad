package etri.fido.client.asm.protocol;

/**
 * Authenticate result {assertion, assertionScheme}, as the ASM writes it.
 */
public class AuthenticateOut extends etri.fido.auth.common.asm.command.AuthenticateOut {
}
