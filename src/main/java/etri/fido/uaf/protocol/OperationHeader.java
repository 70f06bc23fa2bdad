package etri.fido.uaf.protocol;

import etri.fido.auth.common.asm.command.Extension;

/**
 * UAF OperationHeader {upv, op, appID, serverData, exts}; op is "Reg", "Auth" or "Dereg".
 * serverData and exts are kept so that the response carries the request's header unchanged.
 */
public class OperationHeader {
	/**
	 * There are no setters, so a header comes from parsed JSON and is reused as a whole.
	 */
	private Version upv;
	private String op;
	private String appID;
	private String serverData;
	private Extension[] exts;

	public Version getUpv() {
		return upv;
	}

	public String getOp() {
		return op;
	}

	public String getAppID() {
		return appID;
	}
}
