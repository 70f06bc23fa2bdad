package etri.fido.client.asm.protocol;

/**
 * Register arguments {appID, username, attestationType, finalChallenge}, as the ASM parses them.
 */
public class RegisterIn extends etri.fido.auth.common.asm.command.RegisterIn {
}
