package etri.fido.uaf.protocol;

/**
 * UAF Extension {id, data, fail_if_unknown}; the same JSON as the ASM's Extension.
 */
public class Extension extends etri.fido.auth.common.asm.command.Extension {
}
