/*
 * Stand-in for the com.ibm.json.java JSON array type: a list whose parsing and serializing are
 * handed on to json-simple. Only the members this project calls.
 */
package com.ibm.json.java;

import java.util.ArrayList;

import org.json.simple.JSONValue;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public static JSONArray parse(String text) throws java.io.IOException {
		return (JSONArray) JSONObject.convert(JSONObject.parseValue(text));
	}

	public String serialize() {
		return JSONValue.toJSONString(this);
	}
}
