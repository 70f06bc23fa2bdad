package etri.fido.client.asm.protocol;

/**
 * ASM request type names, the same strings the ASM matches.
 */
public class Request extends etri.fido.auth.common.asm.command.Request {
}
