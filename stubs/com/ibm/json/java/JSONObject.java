/*
 * Stand-in for the com.ibm.json.java JSON object type: a map whose parsing and serializing are
 * handed on to json-simple. Only the members this project calls.
 */
package com.ibm.json.java;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public static JSONObject parse(String text) throws java.io.IOException {
		return (JSONObject) convert(parseValue(text));
	}

	public String serialize() {
		return JSONValue.toJSONString(this);
	}

	static Object parseValue(String text) throws java.io.IOException {
		try {
			return new JSONParser().parse(text);
		} catch (ParseException e) {
			throw new java.io.IOException("Invalid JSON: " + text, e);
		}
	}

	/** Turns json-simple's maps and lists into JSONObject and JSONArray. */
	@SuppressWarnings("unchecked")
	static Object convert(Object value) {
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			((Map<String, Object>) value).forEach((key, item) -> object.put(key, convert(item)));
			return object;
		}
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			((List<Object>) value).forEach(item -> array.add(convert(item)));
			return array;
		}
		return value;
	}
}
