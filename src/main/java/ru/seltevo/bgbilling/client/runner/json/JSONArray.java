package ru.seltevo.bgbilling.client.runner.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Минимальный JSON-массив для runner.
 */
public class JSONArray {
	private final List<Object> list = new ArrayList<>();

	public JSONArray() {
	}

	public JSONArray(String source) {
		JSONTokener tokener = new JSONTokener(source);
		Object value = tokener.nextValue();
		if (!(value instanceof JSONArray)) {
			throw new IllegalArgumentException("JSON array expected");
		}
		list.addAll(((JSONArray)value).list);
		tokener.checkEnd();
	}

	public int length() {
		return list.size();
	}

	public Object get(int index) {
		if (index < 0 || index >= list.size()) {
			throw new IllegalArgumentException("JSONArray[" + index + "] not found");
		}
		return list.get(index);
	}

	public JSONObject getJSONObject(int index) {
		Object value = get(index);
		if (!(value instanceof JSONObject)) {
			throw new IllegalArgumentException("JSONArray[" + index + "] is not a JSONObject");
		}
		return (JSONObject)value;
	}

	public String getString(int index) {
		return get(index).toString();
	}

	public JSONArray put(Object value) {
		list.add(value != null ? value : JSONTokener.NULL);
		return this;
	}

	@Override
	public String toString() {
		return toString(0);
	}

	public String toString(int indentFactor) {
		StringBuilder sb = new StringBuilder();
		write(sb, indentFactor, 0);
		return sb.toString();
	}

	void write(StringBuilder sb, int indentFactor, int indent) {
		sb.append('[');
		boolean first = true;
		for (Object value : list) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			if (indentFactor > 0) {
				sb.append('\n');
				JSONTokener.indent(sb, indent + indentFactor);
			}
			JSONTokener.writeValue(sb, value, indentFactor, indent + indentFactor);
		}
		if (indentFactor > 0 && !list.isEmpty()) {
			sb.append('\n');
			JSONTokener.indent(sb, indent);
		}
		sb.append(']');
	}
}
