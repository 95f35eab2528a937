package de.evrolix.vproxymanager.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mod's UI texts, read from assets/vproxymanager/lang/<code>.json on the class path. A key
 * missing in the current language falls back to English, then to the key itself.
 */
public final class Translations {
    public static final String DEFAULT_LANGUAGE = "en_us";
    /**
     * Shown by LanguageSelectScreen in this order, two per row.
     */
    public static final List<Language> LANGUAGES = List.of(
            new Language("en_us", "English"),
            new Language("de_de", "Deutsch"),
            new Language("ru_ru", "Русский")
    );
    private static final Gson GSON = new Gson();
    /**
     * One map per language code, loaded on first use. A file that is missing or unreadable gives
     * an empty map.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();
    private static volatile String language = DEFAULT_LANGUAGE;

    private Translations() {
    }

    public record Language(String code, String name) {
    }

    /**
     * A null, blank or unsupported code selects English.
     */
    public static void setLanguage(String code) {
        language = supported(code) ? code : DEFAULT_LANGUAGE;
    }

    public static String language() {
        return language;
    }

    public static String languageName() {
        for (Language entry : LANGUAGES) {
            if (entry.code().equals(language)) {
                return entry.name();
            }
        }
        return LANGUAGES.get(0).name();
    }

    /**
     * Codes match exactly, e.g. "de_de" but not "DE_DE".
     */
    public static boolean supported(String code) {
        if (code == null) {
            return false;
        }
        for (Language entry : LANGUAGES) {
            if (entry.code().equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no arguments the text is returned as stored. Otherwise it is formatted with
     * String.format in Locale.ROOT; a text that does not fit the arguments is returned unformatted.
     */
    public static String tr(String key, Object... args) {
        String current = language;
        String text = strings(current).get(key);
        if (text == null && !DEFAULT_LANGUAGE.equals(current)) {
            text = strings(DEFAULT_LANGUAGE).get(key);
        }
        if (text == null) {
            return key;
        }
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(Locale.ROOT, text, args);
        } catch (IllegalFormatException ignored) {
            return text;
        }
    }

    private static Map<String, String> strings(String code) {
        return CACHE.computeIfAbsent(code, Translations::load);
    }

    private static Map<String, String> load(String code) {
        Map<String, String> strings = new HashMap<>();
        try (InputStream stream = Translations.class.getResourceAsStream("/assets/vproxymanager/lang/" + code + ".json")) {
            if (stream == null) {
                return Map.of();
            }
            Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            if (json == null) {
                return Map.of();
            }
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    strings.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (IOException | JsonParseException ignored) {
            return Map.of();
        }
        return Map.copyOf(strings);
    }
}
