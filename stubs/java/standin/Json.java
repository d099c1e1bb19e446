/* Stand-in for the Liferay portal: its JSON factory and objects, over org.json. */
package standin;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.util.Iterator;

public class Json {

	public static JSONArray array(org.json.JSONArray a) {
		// The array proxy gets no put handler, unlike the object proxy below, while the portal's
		// JSONArray has put methods.
		return (a == null) ? null : Stub.of(JSONArray.class, new ArrayHandler(a));
	}

	public static JSONObject object(org.json.JSONObject o) {
		return (o == null) ? null : Stub.of(JSONObject.class, new ObjectHandler(o), (InvocationHandler)(proxy, method, args) -> {
			if (!method.getName().equals("put")) {
				return Stub.NONE;
			}

			// A proxy value is unwrapped to its org.json form before storing, so the org.json
			// object never holds a proxy.
			o.put((String)args[0], unwrap(args[1]));

			return proxy;
		});
	}

	public static class Factory {

		/** An empty array from a null or blank string, as the portal's factory gives. */
		public JSONArray createJSONArray(String json) throws JSONException {
			try {
				return array(new org.json.JSONArray(_blank(json) ? "[]" : json));
			}
			catch (org.json.JSONException je) {
				throw new JSONException(je.getMessage());
			}
		}

		public JSONObject createJSONObject() {
			return object(new org.json.JSONObject());
		}

		/** An empty object from a null or blank string, as the portal's factory gives. */
		public JSONObject createJSONObject(String json) throws JSONException {
			try {
				return object(new org.json.JSONObject(_blank(json) ? "{}" : json));
			}
			catch (org.json.JSONException je) {
				throw new JSONException(je.getMessage());
			}
		}

		/** Reads the object's fields from the JSON, ignoring unknown ones; nothing from a blank string. */
		public <T> T looseDeserialize(String json, Class<T> clazz) throws java.io.IOException {
			com.fasterxml.jackson.databind.ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();

			objectMapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			objectMapper.setVisibility(com.fasterxml.jackson.annotation.PropertyAccessor.FIELD, com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY);

			return _blank(json) ? null : objectMapper.readValue(json, clazz);
		}

		private static boolean _blank(String json) {
			return (json == null) || json.trim().isEmpty();
		}

	}

	static Object unwrap(Object value) {
		Object handler = (value == null) ? null : Stub.handler(value);

		if (handler instanceof Stub) {
			Object json = ((Stub)handler).handlers()[0];

			return (json instanceof ObjectHandler) ? ((ObjectHandler)json).jsonObject : ((ArrayHandler)json).jsonArray;
		}

		return value;
	}

	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) {
			return object((org.json.JSONObject)value);
		}

		return (value instanceof org.json.JSONArray) ? array((org.json.JSONArray)value) : value;
	}

	static class ArrayHandler {

		ArrayHandler(org.json.JSONArray jsonArray) {
			this.jsonArray = jsonArray;
		}

		public JSONObject getJSONObject(int index) {
			return object(jsonArray.optJSONObject(index));
		}

		public String getString(int index) {
			return jsonArray.optString(index);
		}

		public int length() {
			return jsonArray.length();
		}

		@Override
		public String toString() {
			return jsonArray.toString();
		}

		final org.json.JSONArray jsonArray;

	}

	static class ObjectHandler {

		ObjectHandler(org.json.JSONObject jsonObject) {
			this.jsonObject = jsonObject;
		}

		public Object get(String key) {
			return wrap(jsonObject.opt(key));
		}

		public boolean getBoolean(String key) {
			return jsonObject.optBoolean(key);
		}

		public int getInt(String key) {
			return jsonObject.optInt(key);
		}

		public int getInt(String key, int defaultValue) {
			return jsonObject.optInt(key, defaultValue);
		}

		public JSONArray getJSONArray(String key) {
			return array(jsonObject.optJSONArray(key));
		}

		public JSONObject getJSONObject(String key) {
			return object(jsonObject.optJSONObject(key));
		}

		public long getLong(String key) {
			return jsonObject.optLong(key);
		}

		public String getString(String key) {
			return jsonObject.optString(key);
		}

		public String getString(String key, String defaultValue) {
			return jsonObject.optString(key, defaultValue);
		}

		public boolean has(String key) {
			return jsonObject.has(key);
		}

		public Iterator<String> keys() {
			return jsonObject.keys();
		}

		public int length() {
			return jsonObject.length();
		}

		public JSONArray names() {
			return array(jsonObject.names());
		}

		public String toJSONString() {
			return jsonObject.toString();
		}

		@Override
		public String toString() {
			return jsonObject.toString();
		}

		public String toString(int indentFactor) {
			return jsonObject.toString(indentFactor);
		}

		final org.json.JSONObject jsonObject;

	}

}
