package ru.seltevo.bgbilling.client.runner.json;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Минимальный JSON-объект для runner (runner не зависит от внешних библиотек).
 */
public class JSONObject {
	private final Map<String, Object> map = new LinkedHashMap<>();

	public JSONObject() {
	}

	public JSONObject(String source) {
		JSONTokener tokener = new JSONTokener(source);
		Object value = tokener.nextValue();
		if (!(value instanceof JSONObject)) {
			throw new IllegalArgumentException("JSON object expected");
		}
		map.putAll(((JSONObject)value).map);
		tokener.checkEnd();
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public Object get(String key) {
		Object value = map.get(key);
		if (value == null) {
			throw new IllegalArgumentException("JSONObject[\"" + key + "\"] not found");
		}
		return value;
	}

	public Object opt(String key) {
		return map.get(key);
	}

	public String getString(String key) {
		Object value = get(key);
		if (value == JSONTokener.NULL) {
			throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is null");
		}
		return value.toString();
	}

	public String optString(String key, String defaultValue) {
		Object value = map.get(key);
		return value == null || value == JSONTokener.NULL ? defaultValue : value.toString();
	}

	public String optString(String key) {
		return optString(key, "");
	}

	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (!(value instanceof JSONObject)) {
			throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a JSONObject");
		}
		return (JSONObject)value;
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (!(value instanceof JSONArray)) {
			throw new IllegalArgumentException("JSONObject[\"" + key + "\"] is not a JSONArray");
		}
		return (JSONArray)value;
	}

	public JSONObject put(String key, Object value) {
		if (key == null) {
			throw new NullPointerException("Null key");
		}
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
		return this;
	}

	public int length() {
		return map.size();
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
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (!first) {
				sb.append(',');
			}
			first = false;
			if (indentFactor > 0) {
				sb.append('\n');
				JSONTokener.indent(sb, indent + indentFactor);
			}
			JSONTokener.quote(sb, entry.getKey());
			sb.append(indentFactor > 0 ? ": " : ":");
			JSONTokener.writeValue(sb, entry.getValue(), indentFactor, indent + indentFactor);
		}
		if (indentFactor > 0 && !map.isEmpty()) {
			sb.append('\n');
			JSONTokener.indent(sb, indent);
		}
		sb.append('}');
	}
}

/**
 * Разбор и запись JSON-текста для {@link JSONObject} и {@link JSONArray}.
 */
class JSONTokener {
	static final Object NULL = new Object() {
		@Override
		public String toString() {
			return "null";
		}
	};

	private final String source;
	private int pos = 0;

	JSONTokener(String source) {
		this.source = source != null ? source : "";
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at " + pos);
	}

	private char nextClean() {
		while (pos < source.length()) {
			char c = source.charAt(pos);
			if (!Character.isWhitespace(c)) {
				return c;
			}
			pos++;
		}
		return 0;
	}

	void checkEnd() {
		if (nextClean() != 0) {
			throw error("Unexpected text after JSON");
		}
	}

	Object nextValue() {
		char c = nextClean();
		switch (c) {
			case '{':
				return nextObject();
			case '[':
				return nextArray();
			case '"':
			case '\'':
				return nextString(c);
			case 0:
				throw error("Unexpected end of JSON");
			default:
				return nextLiteral();
		}
	}

	private JSONObject nextObject() {
		JSONObject object = new JSONObject();
		pos++;
		if (nextClean() == '}') {
			pos++;
			return object;
		}
		while (true) {
			char c = nextClean();
			if (c != '"' && c != '\'') {
				throw error("Expected key");
			}
			String key = nextString(c);
			if (nextClean() != ':') {
				throw error("Expected ':'");
			}
			pos++;
			Object value = nextValue();
			object.put(key, value);
			c = nextClean();
			pos++;
			if (c == '}') {
				return object;
			}
			if (c != ',') {
				throw error("Expected ',' or '}'");
			}
		}
	}

	private JSONArray nextArray() {
		JSONArray array = new JSONArray();
		pos++;
		if (nextClean() == ']') {
			pos++;
			return array;
		}
		while (true) {
			array.put(nextValue());
			char c = nextClean();
			pos++;
			if (c == ']') {
				return array;
			}
			if (c != ',') {
				throw error("Expected ',' or ']'");
			}
		}
	}

	private String nextString(char quote) {
		pos++;
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= source.length()) {
				throw error("Unterminated string");
			}
			char c = source.charAt(pos++);
			if (c == quote) {
				return sb.toString();
			}
			if (c == '\\') {
				if (pos >= source.length()) {
					throw error("Unterminated string");
				}
				c = source.charAt(pos++);
				switch (c) {
					case 'b': sb.append('\b'); break;
					case 't': sb.append('\t'); break;
					case 'n': sb.append('\n'); break;
					case 'f': sb.append('\f'); break;
					case 'r': sb.append('\r'); break;
					case 'u':
						if (pos + 4 > source.length()) {
							throw error("Illegal escape");
						}
						sb.append((char)Integer.parseInt(source.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					default:
						sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
	}

	private Object nextLiteral() {
		int start = pos;
		while (pos < source.length() && ",:]}/\\\"[{;=#".indexOf(source.charAt(pos)) < 0 && !Character.isWhitespace(source.charAt(pos))) {
			pos++;
		}
		String text = source.substring(start, pos);
		if (text.isEmpty()) {
			throw error("Missing value");
		}
		if ("true".equalsIgnoreCase(text)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(text)) {
			return Boolean.FALSE;
		}
		if ("null".equalsIgnoreCase(text)) {
			return NULL;
		}
		try {
			BigDecimal number = new BigDecimal(text);
			if (number.scale() <= 0) {
				try {
					return number.longValueExact();
				} catch (ArithmeticException e) {
					return number.toBigInteger();
				}
			}
			return number;
		} catch (NumberFormatException e) {
			return text;
		}
	}

	static void indent(StringBuilder sb, int indent) {
		for (int i = 0; i < indent; i++) {
			sb.append(' ');
		}
	}

	static void writeValue(StringBuilder sb, Object value, int indentFactor, int indent) {
		if (value == null || value == NULL) {
			sb.append("null");
		} else if (value instanceof JSONObject) {
			((JSONObject)value).write(sb, indentFactor, indent);
		} else if (value instanceof JSONArray) {
			((JSONArray)value).write(sb, indentFactor, indent);
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value.toString());
		} else {
			quote(sb, value.toString());
		}
	}

	static void quote(StringBuilder sb, String text) {
		sb.append('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < ' ' || (c >= '\u2028' && c <= '\u2029')) {
						sb.append(String.format("\\u%04x", (int)c));
					} else {
						sb.append(c);
					}
			}
		}
		sb.append('"');
	}
}
