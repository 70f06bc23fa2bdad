/*
 * Describes one extension with an id, a data string and an optional fail_if_unknown flag, read and
 * written as JSON through Gson with the field names as keys.
 */
package etri.fido.auth.common.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class Extension {
	private String id;
	private String data;
	/**
	 * Boxed so that a missing JSON key stays null; that null case is what isFail_if_unknown_Null
	 * reports.
	 */
	private Boolean fail_if_unknown; 

	public static Extension fromJSON(String json) throws Exception {
		Gson gson = new GsonBuilder().create();
		Extension extension = null;
		try {
			extension = gson.fromJson(json, Extension.class);
		} catch(JsonSyntaxException e) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
		return extension;
	}

	public String getData() {
		return data;
	}

	public String getId() {
		return id;
	}

	/**
	 * Unboxes the flag and throws NullPointerException when it is null, so for parsed input call
	 * isFail_if_unknown_Null first.
	 */
	public boolean isFail_if_unknown() {
		return fail_if_unknown;
	}
	
	/**
	 * True only when the flag was never set and was absent from the parsed JSON.
	 */
	public boolean isFail_if_unknown_Null(){
		  if(fail_if_unknown == null){
		     return true;
		  }
		  return false;
	}
	
	public void setData(String data) {
		this.data = data;
	}

	public void setFail_if_unknown(boolean fail_if_unknown) {
		this.fail_if_unknown = fail_if_unknown;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String json = gson.toJson(this);
		return json;
	}

	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String json = gson.toJson(this);
		return json;		
	}

	@Override
	public String toString() {
		return "Extension [id=" + id + ", data=" + data + ", fail_if_unknown=" + fail_if_unknown + "]";
	}
	
}
