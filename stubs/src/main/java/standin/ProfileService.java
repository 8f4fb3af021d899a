// Stand-in for Mojang's profile service, on this machine: <address>/name/<name> and <address>/<UUID, with or without
// hyphens> answer {"id": UUID without hyphens, "name": name}, or 404 with {} for an unknown account, from the accounts of the
// players that have joined the stand-in server.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProfileService {
	private final HttpServer http;
	/** Name to UUID. */
	private final Properties accounts;

	public ProfileService(Properties accounts) throws IOException {
		this.accounts = accounts;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::answer);
		http.start();
	}

	public String getAddress() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean byName = path.startsWith("/name/");
		String wanted = byName ? path.substring(6) : path.substring(1).replace("-", "");
		JsonObject body = new JsonObject();
		for (String name : accounts.stringPropertyNames()) {
			String id = accounts.getProperty(name).replace("-", "");
			if (byName ? name.equalsIgnoreCase(wanted) : id.equalsIgnoreCase(wanted)) {
				body.addProperty("id", id);
				body.addProperty("name", name);
			}
		}
		int status = body.has("id") ? 200 : 404;
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream response = exchange.getResponseBody()) {
			response.write(bytes);
		}
	}
}
