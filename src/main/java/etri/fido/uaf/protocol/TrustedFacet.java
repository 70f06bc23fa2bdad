package etri.fido.uaf.protocol;

/**
 * One entry of the TrustedFacets list {version, ids}.
 */
public class TrustedFacet {
	private Version version;
	/**
	 * Null when the entry has no ids key, so check before iterating.
	 */
	private String[] ids;

	public Version getVersion() {
		return version;
	}

	public String[] getIds() {
		return ids;
	}
}
