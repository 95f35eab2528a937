/*
 * Turns an IP address into a short "place, country" label by asking an IP geolocation web service
 * over HTTPS, and keeps non-blank answers in a static, thread-safe cache for thirty minutes.
 * lookup checks the cache first and calls lookupUncached only on a miss or an expired entry, so
 * failed or empty lookups are retried on every call.
 */
package de.evrolix.vproxymanager.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GeoLocator {
	/**
	 * 30 * 60_000 ms = 1,800,000 ms, so each entry lives thirty minutes.
	 */
	private static final long CACHE_TTL_MS = 30 * 60_000L;
	private static final Map<String, CacheEntry> CACHE = new ConcurrentHashMap<>();

	private GeoLocator() {
	}

	public static String lookup(String ip) {
		if (ip == null || ip.isBlank()) {
			return "";
		}
		long now = System.currentTimeMillis();
		CacheEntry cached = CACHE.get(ip);
		// An entry is served only while strictly before its expiry; expired entries are
		// overwritten below rather than evicted in the background.
		if (cached != null && cached.expiresAt > now) {
			return cached.location;
		}
		String location = lookupUncached(ip);
		// Blank results are not cached and any stale entry is dropped, so a transient failure does
		// not pin an empty location.
		if (location.isBlank()) {
			CACHE.remove(ip);
		} else {
			CACHE.put(ip, new CacheEntry(location, now + CACHE_TTL_MS));
		}
		return location;
	}

	private static String lookupUncached(String ip) {
		try {
			URI uri = URI.create("https://ipwho.is/" + ip);
			HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
			connection.setConnectTimeout(2500);
			connection.setReadTimeout(2500);
			connection.setRequestProperty("User-Agent", "vproxymanager");
			try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(),
					StandardCharsets.UTF_8)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				// A missing or false success flag means the service could not place the address.
				if (!json.has("success") || !json.get("success").getAsBoolean()) {
					return "";
				}
				String city = get(json, "city");
				String region = get(json, "region");
				String country = get(json, "country");
				// City wins over region; for example, city "Lyon", region "Auvergne", country
				// "France" yields "Lyon, France", and without a city it yields "Auvergne, France";
				// with neither, only the country is returned, which may itself be blank.
				if (!city.isBlank() && !country.isBlank()) {
					return city + ", " + country;
				}
				return !region.isBlank() && !country.isBlank() ? region + ", " + country : country;
			}
		} catch (IOException | IllegalStateException | IllegalArgumentException | JsonParseException ignored) {
			return "";
		}
	}

	private static String get(JsonObject object, String name) {
		// Missing or JSON-null fields read as empty, so the label logic can rely on isBlank.
		return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
	}

	private static final class CacheEntry {
		private final String location;
		private final long expiresAt;

		private CacheEntry(String location, long expiresAt) {
			this.location = location;
			this.expiresAt = expiresAt;
		}
	}
}
