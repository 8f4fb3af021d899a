package me.retrooper.guilds.mojangutils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import me.retrooper.guilds.Main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Looks accounts up in Mojang's profile service, whose address is the config.yml setting mojang-api.
 */
public class MojangUtils {

	/**
	 * The name of the account with this UUID (with or without hyphens), or null when none is found.
	 */
	public static String getOfflinePlayerName(String uuid) {
		JsonObject profile = lookup("", Main.getInstance().uuidToString(uuid));
		return profile == null ? null : profile.get("name").getAsString();
	}

	/**
	 * The UUID without hyphens of the account with this name, or null when none is found.
	 */
	public static String getOfflinePlayerUUID(String name) {
		JsonObject profile = lookup("name/", name);
		return profile == null ? null : profile.get("id").getAsString();
	}

	// The profile at <address>/<kind><key>, or null when it is not found or the service cannot be reached
	private static JsonObject lookup(String kind, String key) {
		try {
			URL url = new URL(Main.getInstance().getConfig().getString("mojang-api") + "/" + kind + URLEncoder.encode(key, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (connection.getResponseCode() != 200) {
				return null;
			}
			try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				return new JsonParser().parse(in).getAsJsonObject();
			}
		} catch (Exception ex) {
			return null;
		}
	}
}
