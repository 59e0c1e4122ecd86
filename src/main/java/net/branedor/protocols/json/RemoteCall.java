/*
 * Builds one outgoing request as a JSON object with "method" set first; put adds fields, and a
 * repeated key replaces the earlier value.
 */
package net.branedor.protocols.json;

import com.google.gson.JsonObject;

/**
 * A request to the lobby server: one JSON object whose "method" names what the server is to do.
 */
public class RemoteCall {
	private final JsonObject json = new JsonObject();

	public RemoteCall(String method) {
		json.addProperty("method", method);
	}

	/**
	 * A null value becomes a JSON null.
	 */
	public void put(String key, String value) {
		json.addProperty(key, value);
	}

	public void put(String key, Number value) {
		json.addProperty(key, value);
	}

	/**
	 * The request as it goes on the wire, without the line end.
	 */
	@Override
	public String toString() {
		return json.toString();
	}
}
