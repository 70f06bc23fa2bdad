package etri.fido.client.asm.protocol;

/**
 * Authenticate arguments {appID, keyIDs, finalChallenge, transaction}, as the ASM parses them.
 * etri.fido.uaf.protocol.Transaction extends the ASM's Transaction, so its arrays are accepted by setTransaction.
 */
public class AuthenticateIn extends etri.fido.auth.common.asm.command.AuthenticateIn {
}
