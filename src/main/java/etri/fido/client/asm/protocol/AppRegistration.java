package etri.fido.client.asm.protocol;

/**
 * One registration {appID, keyIDs} from the ASM's GetRegistrations reply.
 */
public class AppRegistration extends etri.fido.auth.common.asm.command.AppRegistration {
}
