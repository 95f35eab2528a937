/*
 * Checks the bundled language files and how the code uses their keys. The first test requires
 * en_us, de_de and ru_ru to hold the same keys with the same format specifiers. It then gathers
 * every key the main sources name as a literal, together with keys the code composes at run time,
 * and requires each of them in en_us. The other tests render the server list in German and sample
 * the badge colours from the frame, and walk the first-run language prompt, its saved choice, and
 * reopening the prompt from settings.
 */
package de.evrolix.vproxymanager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.ui.BadgeType;
import de.evrolix.vproxymanager.ui.LanguageSelectScreen;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;
import de.evrolix.vproxymanager.ui.ProxySettingsScreen;

import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_4267;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_642;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TranslationsTest {
    @BeforeEach
    void setUp() {
        Game.fresh();
    }

    /**
     * Loads a language file from the test classpath and decodes it explicitly as UTF-8 rather than
     * with the platform default charset.
     */
    static JsonObject lang(String code) {
        return JsonParser.parseReader(new InputStreamReader(TranslationsTest.class.getResourceAsStream(
                "/assets/vproxymanager/lang/" + code + ".json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Collects printf-style specifiers such as %s, %d, %.1f, %1$s and %%, and sorts them. Two
     * translations then match when they hold the same specifiers in any order. Example: "%2$s of
     * %1$s" gives [%1$s, %2$s].
     */
    private static List<String> formats(String text) {
        return Pattern.compile("%[-#+ 0,(\\d.$]*[a-zA-Z%]").matcher(text).results().map(MatchResult::group).sorted().toList();
    }

    @Test
    void languageFilesHoldTheSameKeysAndEveryKeyTheCodeUses() throws Exception {
        JsonObject en = lang("en_us");
        for (String code : List.of("de_de", "ru_ru")) {
            JsonObject other = lang(code);
            // differ becomes the symmetric difference of the two key sets, that is the union minus
            // the keys present in both, so a key missing from either file shows up by name.
            Set<String> differ = new TreeSet<>(en.keySet());
            differ.addAll(other.keySet());
            differ.removeIf(key -> en.has(key) && other.has(key));
            assertEquals(Set.of(), differ, code);
            for (String key : en.keySet()) {
                // The key sets are equal at this point, so other.get(key) exists for every en_us
                // key.
                assertEquals(formats(en.get(key).getAsString()), formats(other.get(key).getAsString()), code + " " + key);
            }
        }

        // Fixed keys: every literal in the code that starts with one of the files' key prefixes.
        Set<String> prefixes = new TreeSet<>();
        // Takes the text before each key's first dot. For example, settings.title adds the prefix
        // settings.
        en.keySet().forEach(key -> prefixes.add(key.substring(0, key.indexOf('.'))));
        // Matches a quoted literal made of a known prefix, a dot, then lowercase letters, digits,
        // underscores and dots, ending on anything but a dot. "settings.title" matches, while
        // "settings." and "Settings.title" do not.
        Pattern literal = Pattern.compile("\"((?:" + String.join("|", prefixes) + ")\\.[a-z0-9_.]*[a-z0-9_])\"");
        Set<String> used = new TreeSet<>();
        // The path is relative to the working directory, so the test must run from the module root
        // that holds src/main/java. try-with-resources closes the walk stream.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                literal.matcher(Files.readString(file)).results().forEach(match -> used.add(match.group(1)));
            }
        }
        // A scan that finds almost nothing, for example from the wrong working directory, would
        // make the final check pass with nothing tested. This lower bound makes such a run fail.
        assertTrue(used.size() > 150, "found " + used.size());

        // Composed keys, from the values the code produces.
        used.add("category." + ProxyManagerClient.MOD_ID + ".proxy_manager");
        for (BadgeType type : BadgeType.values()) {
            used.add("badge." + type.key);
            used.add("badge." + type.key + "_short");
        }
        ProxyManager manager = Game.manager();
        Set<String> composed = new TreeSet<>();
        // Drives the manager on the game thread through joins, a success, a fallback and rule
        // simulations. This collects the history results, rule types and outcomes the code really
        // produces, so composed keys come from actual values.
        Game.run(() -> {
            // a.test is superseded by b.test before it completes, b.test succeeds, and c.test
            // falls back. This leaves three history entries with different results.
            manager.beginJoin("a.test");
            manager.beginJoin("b.test");
            manager.markConnectionSuccess();
            manager.beginJoin("c.test");
            manager.prepareFallback("refused");
            manager.history().forEach(entry -> composed.add("history." + entry.result));
            composed.add("simulator.outcome." + manager.simulateRule("d.test").outcome());
            manager.settings().killSwitch = true;
            composed.add("simulator.outcome." + manager.simulateRule("d.test").outcome());
            // An exact rule for e.test and a wildcard rule for *.w.test, both set to
            // DIRECT_PROXY_ID. d.test matches neither, so the three addresses below produce three
            // rule types.
            manager.setServerProxyId("e.test", ProxyManager.DIRECT_PROXY_ID);
            manager.setServerProxyId("*.w.test", ProxyManager.DIRECT_PROXY_ID);
            for (String address : List.of("d.test", "e.test", "x.w.test")) {
                ProxyManager.RuleSimulation simulation = manager.simulateRule(address);
                composed.add("simulator.rule_type." + simulation.ruleType());
                composed.add("simulator.outcome." + simulation.outcome());
            }
            // The last outcome is taken with an active proxy set.
            ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", 1080, "", "");
            manager.add(entry);
            manager.setActive(entry);
            composed.add("simulator.outcome." + manager.simulateRule("d.test").outcome());
        });
        // history: cancelled, success, failed; rule types: global, exact, wildcard; outcomes: 4.
        assertEquals(10, composed.size(), composed.toString());
        used.addAll(composed);
        // Anything left after removing the en_us keys is a key the code uses that has no English
        // text.
        used.removeAll(en.keySet());
        assertEquals(Set.of(), used);
    }

    @Test
    void serverBadgesKeepTheirTypeInGerman() {
        // A one-element array lets the lambda run on the game thread hand the list widget back to
        // the test thread.
        class_4267[] list = new class_4267[1];
        Game.run(() -> {
            ProxyManager manager = Game.manager();
            ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", 1080, "", "");
            manager.add(entry);
            manager.setActive(entry);
            // Four servers get rotate and fastest IDs, each once for all proxies and once for
            // group eu. plain.test has no rule, so its badge is the active proxy's.
            manager.setServerProxyId("r.test", ProxyManager.ROTATE_ALL_ID);
            manager.setServerProxyId("rg.test", ProxyManager.rotateGroupId("eu"));
            manager.setServerProxyId("f.test", ProxyManager.FASTEST_ALL_ID);
            manager.setServerProxyId("fg.test", ProxyManager.fastestGroupId("eu"));
            // The language switches before the screen is built, so rows render with German text
            // while the badge colours are expected to stay the same.
            Translations.setLanguage("de_de");
            class_500 screen = new class_500(new class_442());
            Game.client().method_1507(screen);
            // Takes the first child of the class_500 screen that is a class_4267 and fills it with
            // the five servers in order.
            list[0] = (class_4267) screen.method_25396().stream().filter(child -> child instanceof class_4267).findFirst().orElseThrow();
            list[0].setServers(Stream.of("r.test", "rg.test", "f.test", "fg.test", "plain.test")
                    .map(address -> new class_642(address, address)).toList());
        });
        // Game.settle runs before the frame is captured, so the new rows are drawn.
        Game.settle();
        BufferedImage frame = Game.client().frame();
        int[] expected = {0x6EA8FF, 0x6EA8FF, 0xFFCA5C, 0xFFCA5C, 0x47E58F}; // rotate, rotate, fastest, fastest, active
        for (int row = 0; row < expected.length; row++) {
            // The badge's accent bar: x + 3..5, y + 4..10 from the badge at (rows' right edge + 26, row top + 6 + 2).
            int x = list[0].method_31383() + 26 + 4;
            int y = list[0].method_46427() + 4 + row * 36 + 8 + 7;
            // Alpha is masked off and both colours are compared as hex strings, so a failure
            // prints readable colours.
            assertEquals(Integer.toHexString(expected[row]), Integer.toHexString(frame.getRGB(x, y) & 0xFFFFFF), "row " + row);
        }
    }

    @Test
    void firstRunPromptSavesTheChosenLanguageAndSettingsReopenIt() throws Exception {
        // As on a new start: the prompt has not been shown in this run.
        Field shown = ProxyManagerClient.class.getDeclaredField("languagePromptShown");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
        Game.run(() -> Game.manager().settings().languageSelectionVersion = 0);
        Game.settle();
        assertInstanceOf(LanguageSelectScreen.class, Game.client().field_1755);

        // Panel 510x216 centred, buttons (510 - 44) / 2 = 233 wide: Deutsch is the second, Русский the third.
        Game.click(172 + 12 + 243 + 116, 132 + 62 + 18);
        // The choice closes the prompt back to class_442, switches Translations at once and saves
        // both the language and version 1.
        assertInstanceOf(class_442.class, Game.client().field_1755);
        assertEquals("de_de", Translations.language());
        assertEquals(lang("de_de").get("settings.title").getAsString(), Translations.tr("settings.title"));
        JsonObject saved = SettingsScreensTest.saved();
        assertEquals("de_de", saved.get("language").getAsString());
        assertEquals(1, saved.get("languageSelectionVersion").getAsInt());

        // The next start reads the choice and does not ask again.
        shown.setBoolean(null, false);
        Game.run(() -> {
            Game.manager().load();
            Game.client().method_1507(new class_442());
        });
        Game.settle();
        assertEquals("de_de", Game.manager().settings().language);
        assertInstanceOf(class_442.class, Game.client().field_1755);

        // The settings' language button (panel 500x450 centred) opens the same screen.
        Game.run(() -> Game.client().method_1507(new ProxySettingsScreen(new ProxyManagerScreen(null))));
        Game.settle();
        // The button sits at x 177 + 500 - 142 + 58 = 593 and y 15 + 262 + 72 + 11 = 360.
        Game.click(177 + 500 - 142 + 58, 15 + 262 + 72 + 11);
        assertInstanceOf(LanguageSelectScreen.class, Game.client().field_1755);
        // First column, x 172 + 12 + 116 = 300, and one row 45 px lower than the previous click:
        // the third button. Because the prompt was opened from settings, it returns to
        // ProxySettingsScreen.
        Game.click(172 + 12 + 116, 132 + 62 + 45 + 18);
        assertInstanceOf(ProxySettingsScreen.class, Game.client().field_1755);
        assertEquals("ru_ru", Game.manager().settings().language);
        assertEquals(lang("ru_ru").get("settings.title").getAsString(), Translations.tr("settings.title"));
    }
}
