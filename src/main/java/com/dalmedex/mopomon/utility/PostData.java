/*
 * Holds one name and value pair, fixed at construction, which HttpConnection.post turns into one
 * form-encoded field.
 */
package com.dalmedex.mopomon.utility;

/**
 * One form field of a request to the server: a name and its value.
 */
public class PostData {
	private String name, value;
	
	public PostData(String name, String value) {
		this.name	= name;
		this.value	= value;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
}
