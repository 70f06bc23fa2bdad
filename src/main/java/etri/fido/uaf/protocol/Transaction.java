package etri.fido.uaf.protocol;

/**
 * UAF Transaction {contentType, content, tcDisplayPNGCharacteristics}. It is the ASM's Transaction,
 * so an array of it is passed to the ASM's AuthenticateIn as it is.
 */
public class Transaction extends etri.fido.auth.common.asm.command.Transaction {
}
