/* Stand-in for the Liferay portal: its JSON factory and objects, over org.json. */
package standin;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.util.Iterator;

public class Json {

	public static JSONArray array(org.json.JSONArray a) {
		return (a == null) ? null : Stub.of(JSONArray.class, new A(a));
	}

	public static JSONObject object(org.json.JSONObject o) {
		return (o == null) ? null : Stub.of(JSONObject.class, new O(o), (InvocationHandler)(proxy, method, args) -> {
			if (!method.getName().equals("put")) {
				return Stub.NONE;
			}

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

			return (json instanceof O) ? ((O)json).o : ((A)json).a;
		}

		return value;
	}

	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) {
			return object((org.json.JSONObject)value);
		}

		return (value instanceof org.json.JSONArray) ? array((org.json.JSONArray)value) : value;
	}

	static class A {

		A(org.json.JSONArray a) {
			this.a = a;
		}

		public JSONObject getJSONObject(int index) {
			return object(a.optJSONObject(index));
		}

		public String getString(int index) {
			return a.optString(index);
		}

		public int length() {
			return a.length();
		}

		@Override
		public String toString() {
			return a.toString();
		}

		final org.json.JSONArray a;

	}

	static class O {

		O(org.json.JSONObject o) {
			this.o = o;
		}

		public Object get(String key) {
			return wrap(o.opt(key));
		}

		public boolean getBoolean(String key) {
			return o.optBoolean(key);
		}

		public int getInt(String key) {
			return o.optInt(key);
		}

		public int getInt(String key, int defaultValue) {
			return o.optInt(key, defaultValue);
		}

		public JSONArray getJSONArray(String key) {
			return array(o.optJSONArray(key));
		}

		public JSONObject getJSONObject(String key) {
			return object(o.optJSONObject(key));
		}

		public long getLong(String key) {
			return o.optLong(key);
		}

		public String getString(String key) {
			return o.optString(key);
		}

		public String getString(String key, String defaultValue) {
			return o.optString(key, defaultValue);
		}

		public boolean has(String key) {
			return o.has(key);
		}

		public Iterator<String> keys() {
			return o.keys();
		}

		public int length() {
			return o.length();
		}

		public JSONArray names() {
			return array(o.names());
		}

		public String toJSONString() {
			return o.toString();
		}

		@Override
		public String toString() {
			return o.toString();
		}

		public String toString(int indentFactor) {
			return o.toString(indentFactor);
		}

		final org.json.JSONObject o;

	}

}
