// Stand-in for the app's own server (AppUtils.serverUrl), which can't be had here: a small HTTP server on loopback.
// setUserInfo.php keeps the posted fields per fb_id; purchaseAndroid.php is the purchase check and always refuses.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {

	public final Map<String, Map<String, String>> userInfoByFbId = new ConcurrentHashMap<>();
	public final List<Map<String, String>> purchaseChecks = new CopyOnWriteArrayList<>();

	private final HttpServer server;

	public AppServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/setUserInfo.php", exchange -> {
			Map<String, String> fields = form(exchange);
			userInfoByFbId.put(fields.getOrDefault("fb_id", ""), fields);
			answer(exchange, "{\"result\":\"success\"}");
		});
		server.createContext("/purchaseAndroid.php", exchange -> {
			purchaseChecks.add(form(exchange));
			answer(exchange, "{\"result\":\"error\"}");
		});
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
