package etri.fido.auth.common.auth.db;

import java.util.Arrays;

/**
 * In-memory copy of the single settings row of configtble: user verification flag, token lifetime,
 * pass code, and the current token with its creation time.
 */
public class AuthConfig {
	private int userVerify;
	private int tokenLifeTime;
	/**
	 * The pass code is held and returned as raw bytes, with no conversion in this class.
	 */
	private byte [] passCode;
	/**
	 * Stored as a long to match the 64-bit INTEGER column read by
	 * AuthConfigDAO.getTokenCreationTime.
	 */
	private long tokenCreationTime;
	private byte [] tokenValue;
	
	/**
	 * @return the passCode
	 */
	public byte[] getPassCode() {
		return passCode;
	}
	
	/**
	 * @return the tokenCreationTime
	 */
	public long getTokenCreationTime() {
		return tokenCreationTime;
	}
	
	/**
	 * @return the tokenLifeTime
	 */
	public int getTokenLifeTime() {
		return tokenLifeTime;
	}
	
	/**
	 * @return the tokenValue
	 */
	public byte[] getTokenValue() {
		return tokenValue;
	}
	
	/**
	 * @return the userVerify
	 */
	public int getUserVerify() {
		return userVerify;
	}
	
	/**
	 * @param passCode the passCode to set
	 */
	public void setPassCode(byte[] passCode) {
		this.passCode = passCode;
	}
	
	/**
	 * @param tokenCreationTime the tokenCreationTime to set
	 */
	public void setTokenCreationTime(long tokenCreationTime) {
		this.tokenCreationTime = tokenCreationTime;
	}
	
	/**
	 * @param tokenLifeTime the tokenLifeTime to set
	 */
	public void setTokenLifeTime(int tokenLifeTime) {
		this.tokenLifeTime = tokenLifeTime;
	}
	
	/**
	 * @param tokenValue the tokenValue to set
	 */
	public void setTokenValue(byte[] tokenValue) {
		this.tokenValue = tokenValue;
	}
	
	/**
	 * @param userVerify the userVerify to set
	 */
	public void setUserVerify(int userVerify) {
		this.userVerify = userVerify;
	}
	
	/**
	 * Prints passCode and tokenValue byte by byte, so the printed text contains their full
	 * contents.
	 */
	@Override
	public String toString() {
		return "AuthConfig [userVerify=" + userVerify + ", tokenLifeTime="
				+ tokenLifeTime + ", passCode=" + Arrays.toString(passCode)
				+ ", tokenCreationTime=" + tokenCreationTime + ", tokenValue="
				+ Arrays.toString(tokenValue) + "]";
	}
	
	
}
