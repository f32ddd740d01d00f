// Stand-in for the Facebook SDK's GraphResponse (a sign-in service, not rebuilt here): a node of the graph,
// or an error, whose JSON object is null.
package com.facebook;

import org.json.JSONObject;

/**
 * Unlike the SDK, it has no getError.
 */
public class GraphResponse {

	private final String path;
	private final JSONObject jsonObject;

	GraphResponse(String path, JSONObject jsonObject) {
		this.path = path;
		this.jsonObject = jsonObject;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	@Override
	public String toString() {
		return "{Response: " + (jsonObject != null ? jsonObject.toString() : "error: no node " + path) + "}";
	}
}
