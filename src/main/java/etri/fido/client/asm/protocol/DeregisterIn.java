package etri.fido.client.asm.protocol;

/**
 * Deregister arguments {appID, keyID}, as the ASM parses them.
 */
public class DeregisterIn extends etri.fido.auth.common.asm.command.DeregisterIn {
}
