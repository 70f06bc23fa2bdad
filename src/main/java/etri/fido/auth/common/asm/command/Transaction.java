/*
 * Holds a transaction content type, its content string and a DisplayPNGCharacteristicsDescriptor,
 * and converts them to and from JSON with Gson. The JSON keys are the field names contentType,
 * content and tcDisplayPNGCharacteristics, and Gson handles the nested descriptor by reflection in
 * both directions.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import etri.fido.auth.common.uaf.metadata.DisplayPNGCharacteristicsDescriptor;

public class Transaction {
	private String contentType;
	private String content;
	private DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;

	public Transaction() {
	}
	
	/**
	 * A syntax error turns into a plain Exception without the Gson cause; a key missing from the
	 * JSON leaves its field null.
	 */
	public static Transaction fromJSON(String jsonStr) throws Exception {
		Gson gson = new GsonBuilder().create(); 
		Transaction obj = null;
		try {
			obj = gson.fromJson(jsonStr, Transaction.class);
		} catch (JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return obj;

	}

	/**
	 * Stores the three references as given, without checks or copies, so the descriptor object
	 * stays shared with the caller.
	 */
	public Transaction(String contentType, String content,
			DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics) {
		super();
		this.contentType = contentType;
		this.content = content;
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public DisplayPNGCharacteristicsDescriptor getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}
	

	/**
	 * Null fields are omitted from the output under Gson's default settings, so a transaction
	 * without a descriptor serializes only its non-null strings.
	 */
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String result = gson.toJson(this);
		return result;
	}
	
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String result = gson.toJson(this);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Transaction [");
		builder.append("contentType=");
		builder.append(contentType);
		builder.append(", ");
		builder.append("content=");
		builder.append(content);
		builder.append(", ");
		builder.append("tcDisplayPNGCharacteristics=");
		builder.append(tcDisplayPNGCharacteristics);
		builder.append("]");
		return builder.toString();
	}
	
}
