/*
 * Holds the arguments of an authenticate request: the app ID, key IDs, final challenge and
 * transaction list. Gson maps each of them field by field to and from JSON.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

public class AuthenticateIn {
	public static AuthenticateIn fromJSON(String JSONString) throws Exception {
		Gson gson = new GsonBuilder().create();
		AuthenticateIn data = null;
		try {
			// Gson fills only the fields present in the JSON, and missing ones such as transaction
			// stay null, so callers must check them before iterating.
			data = gson.fromJson(JSONString, AuthenticateIn.class);
			return data;
		} catch (JsonSyntaxException se) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	private String appID;
	private String[] keyIDs;
	private String finalChallenge;
	/**
	 * This is serialized under the singular key "transaction" even though it holds an array,
	 * because Gson uses the field name as the key.
	 */
	private Transaction[] transaction;
	
	
	public String getAppID() {
		return appID;
	}
	public String getFinalChallenge() {
		return finalChallenge;
	}
	public String[] getKeyIDs() {
		return keyIDs;
	}
	public Transaction[] getTransaction() {
		return transaction;
	}
	public void setAppID(String appID) {
		this.appID = appID;
	}
	public void setFinalChallenge(String finalChallenge) {
		this.finalChallenge = finalChallenge;
	}
	public void setKeyIDs(String[] keyIDs) {
		this.keyIDs = keyIDs;
	}
	public void setTransaction(Transaction[] transaction) {
		this.transaction = transaction;
	}
	@Override
	public String toString() {
		// Arrays.toString shows each element through its own toString, or shows null when the
		// array is unset.
		return "AuthenticateIn [appID=" 
				+ appID + ", keyIDs=" 
				+ Arrays.toString(keyIDs) + ", finalChallenge=" 
				+ finalChallenge + ", transaction=" 
				+ Arrays.toString(transaction) + "]";
	}
	
	// JSON encode 해서 문자열로 리턴
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}
	
	// 출력 가독성 향상을 위해서 JSON encode 해서 문자열로 리턴
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String JSONString = gson.toJson(this);
		return JSONString;
	}
}
