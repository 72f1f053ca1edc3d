/*
 * Stand-in: part of the plain stand-in for the fleet's dispatch server and map server (see
 * StandInServer). JSON helpers shared by its socket and HTTP sides.
 */
package com.mivitra.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The socket side receives what Jackson made of the client's JSON (maps, lists, strings, numbers)
 * and sends maps and lists back through Jackson; the state is kept as Gson trees. These helpers
 * convert between the two and read values leniently, the way org.json does on the client.
 */
final class Json {

	static final Gson GSON = new GsonBuilder().serializeNulls().create();

	private Json() {
	}

	/** A Jackson-made value (Map, List, String, Number, Boolean or null) as a Gson tree. */
	static JsonElement fromJava(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		if (value instanceof JsonElement) {
			return (JsonElement) value;
		}
		if (value instanceof String) {
			String text = ((String) value).trim();
			// The client sends some payloads as JSON text (a Stripe token, a serialized Book).
			if ((text.startsWith("{") && text.endsWith("}")) || (text.startsWith("[") && text.endsWith("]"))) {
				try {
					return JsonParser.parseString(text);
				} catch (RuntimeException e) {
					return new JsonPrimitive((String) value);
				}
			}
			return new JsonPrimitive((String) value);
		}
		return GSON.toJsonTree(value);
	}

	/** A Gson tree as plain Java values that Jackson writes back as the same JSON. */
	static Object toJava(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (element.isJsonObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				map.put(entry.getKey(), toJava(entry.getValue()));
			}
			return map;
		}
		if (element.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			for (JsonElement item : element.getAsJsonArray()) {
				list.add(toJava(item));
			}
			return list;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			BigDecimal number = primitive.getAsBigDecimal();
			if (number.scale() <= 0 || number.stripTrailingZeros().scale() <= 0) {
				try {
					return number.longValueExact();
				} catch (ArithmeticException e) {
					return number.doubleValue();
				}
			}
			return number.doubleValue();
		}
		return primitive.getAsString();
	}

	static JsonObject obj(JsonElement element) {
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
	}

	/** The first key present (and not null) among keys, or null. */
	static JsonElement any(JsonObject object, String... keys) {
		if (object == null) {
			return null;
		}
		for (String key : keys) {
			JsonElement value = object.get(key);
			if (value != null && !value.isJsonNull()) {
				return value;
			}
		}
		return null;
	}

	static String str(JsonObject object, String... keys) {
		JsonElement value = any(object, keys);
		if (value == null) {
			return null;
		}
		if (value.isJsonPrimitive()) {
			return value.getAsString();
		}
		return value.toString();
	}

	static double num(JsonObject object, double fallback, String... keys) {
		JsonElement value = any(object, keys);
		if (value == null || !value.isJsonPrimitive()) {
			return fallback;
		}
		try {
			return value.getAsDouble();
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	static boolean bool(JsonObject object, boolean fallback, String... keys) {
		JsonElement value = any(object, keys);
		if (value == null || !value.isJsonPrimitive()) {
			return fallback;
		}
		JsonPrimitive primitive = value.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			return primitive.getAsDouble() != 0;
		}
		// org.json's optBoolean counts only a Boolean or the text "true"/"false" in any case, and
		// anything else gives the fallback. Here a nonzero number and the text "1" also give true,
		// and any other text gives false rather than the fallback.
		return "true".equalsIgnoreCase(primitive.getAsString()) || "1".equals(primitive.getAsString());
	}

	/** The first array found among keys, or the first array value of the object when keys miss. */
	static JsonArray array(JsonObject object, String... keys) {
		JsonElement value = any(object, keys);
		if (value != null && value.isJsonArray()) {
			return value.getAsJsonArray();
		}
		if (object != null) {
			for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
				if (entry.getValue().isJsonArray()) {
					return entry.getValue().getAsJsonArray();
				}
			}
		}
		return new JsonArray();
	}

	static JsonObject of(Object... keyValues) {
		JsonObject object = new JsonObject();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			put(object, (String) keyValues[i], keyValues[i + 1]);
		}
		return object;
	}

	static void put(JsonObject object, String key, Object value) {
		if (value == null) {
			object.add(key, JsonNull.INSTANCE);
		} else if (value instanceof JsonElement) {
			object.add(key, (JsonElement) value);
		} else if (value instanceof Number) {
			object.addProperty(key, (Number) value);
		} else if (value instanceof Boolean) {
			object.addProperty(key, (Boolean) value);
		} else if (value instanceof String) {
			object.addProperty(key, (String) value);
		} else {
			object.add(key, GSON.toJsonTree(value));
		}
	}
}
