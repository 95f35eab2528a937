// Stand-in for Minecraft's class_2561 (Text): a literal string or a key looked up in assets/<ns>/lang/en_us.json.
package net.minecraft;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2561 {
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

    private final String literal;
    private final String key;

    private class_2561(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text, null);
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(null, key);
    }

    public String getString() {
        if (key == null) {
            return literal;
        }
        String[] parts = key.split("\\.");
        // Minecraft merges every namespace's language file, but this stub reads only the one named
        // by the key's second part, so key.mymod.open reads assets/mymod/lang/en_us.json and a key
        // with no dot reads minecraft's.
        String namespace = parts.length > 1 ? parts[1] : "minecraft";
        return LANGUAGES.computeIfAbsent(namespace, class_2561::load).getOrDefault(key, key);
    }

    @Override
    public String toString() {
        return getString();
    }

    private static Map<String, String> load(String namespace) {
        Map<String, String> map = new HashMap<>();
        ClassLoader loader = class_2561.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in != null) {
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                        .forEach(entry -> map.put(entry.getKey(), entry.getValue().getAsString()));
            }
        } catch (IOException e) {
            System.err.println("Could not read language file of " + namespace + ": " + e);
        }
        return map;
    }
}
