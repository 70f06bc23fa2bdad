package etri.fido.client.asm.protocol;

/**
 * Register result {assertion, assertionScheme}, as the ASM writes it.
 */
public class RegisterOut extends etri.fido.auth.common.asm.command.RegisterOut {
}
