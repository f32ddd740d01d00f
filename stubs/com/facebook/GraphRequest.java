// Stand-in for the Facebook SDK's GraphRequest (a sign-in service, not rebuilt here). The graph is a JSON file,
// named by the system property facebook.graph, keyed by graph path ("me", "me/photos", a post's id); a page after
// the first stands under "path?after=CURSOR". Fields are not filtered: the file holds what the app asks for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	/**
	 * Token and method are ignored, unlike the SDK, which sends them.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	// Answers on the main thread, as the SDK calls back
	public void executeAsync() {
		String after = parameters != null ? parameters.getString("after") : null;
		final String path = after != null ? graphPath + "?after=" + after : graphPath;
		final JSONObject node = node(path);
		new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(path, node)));
	}

	public static JSONObject node(String path) {
		try {
			String graph = new String(Files.readAllBytes(Paths.get(System.getProperty("facebook.graph"))), StandardCharsets.UTF_8);
			return new JSONObject(graph).optJSONObject(path);
		} catch (Exception e) {
			return null;
		}
	}
}
