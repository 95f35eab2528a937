/*
 * Exercises client-side jobs through the booted game. Config loading is checked with the current
 * file and two legacy names, including a cut-off file that must stay as it was. The end-of-tick
 * hook must complete a pending join. The manager must open from a title and multiplayer button,
 * from the Mods button and from the Y key in game. Each path is checked with assertManagerOver,
 * which presses Escape and expects the screen the manager was opened over.
 */
package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_746;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientJobsTest {
    @BeforeEach
    void setUp() {
        Game.fresh();
    }

    /**
     * Minimal JSON with one SOCKS5 proxy. languageSelectionVersion 1 matches the value Game.fresh
     * sets, so the language prompt counts as answered.
     */
    private static String config(int port, String language) {
        return "{\"proxies\":[{\"type\":\"SOCKS5\",\"host\":\"127.0.0.1\",\"port\":" + port + "}],"
                + "\"settings\":{\"language\":\"" + language + "\",\"languageSelectionVersion\":1}}";
    }

    /** Escape on the manager must return to the given screen. */
    private static void assertManagerOver(class_437 parent) {
        assertInstanceOf(ProxyManagerScreen.class, Game.client().field_1755);
        Game.key(GLFW.GLFW_KEY_ESCAPE, 0);
        assertSame(parent, Game.client().field_1755);
    }

    @Test
    void loadReadsTheConfigOrALegacyFileWhenItIsMissing() throws Exception {
        Path dir = FabricLoader.getInstance().getConfigDir();
        // Game.fresh saved this file, so it exists here; Files.delete would throw otherwise.
        // Removing it forces the legacy lookup.
        Files.delete(dir.resolve("vproxymanager.json"));
        Files.writeString(dir.resolve("vortexproxy.json"), config(1111, "de_de"));
        Files.writeString(dir.resolve("proxy-manager.json"), config(2222, "ru_ru"));
        // With both legacy files present, vortexproxy.json is read: port 1111 and de_de, not 2222
        // and ru_ru.
        Game.run(() -> Game.manager().load());
        assertEquals(1111, Game.manager().proxies().get(0).port);
        assertEquals("de_de", Game.manager().settings().language);
        assertEquals(1, Game.manager().settings().languageSelectionVersion);

        // The data moved to vproxymanager.json, which now wins over the legacy files.
        Files.delete(dir.resolve("vortexproxy.json"));
        Game.run(() -> Game.manager().load());
        assertEquals(1111, Game.manager().proxies().get(0).port);

        // Now only proxy-manager.json is left, so its port 2222 and ru_ru are loaded.
        Files.delete(dir.resolve("vproxymanager.json"));
        Game.run(() -> Game.manager().load());
        assertEquals(2222, Game.manager().proxies().get(0).port);
        assertEquals("ru_ru", Game.manager().settings().language);
    }

    @Test
    void truncatedConfigLoadsDefaultsAndIsNotOverwritten() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("vproxymanager.json");
        // The first 70 characters cut the JSON mid-way, so it cannot be parsed.
        String truncated = config(1111, "de_de").substring(0, 70);
        Files.writeString(file, truncated);
        Game.run(() -> Game.manager().load());
        assertTrue(Game.manager().proxies().isEmpty());
        // An add after a failed parse must not save over the unreadable file; the file must stay
        // byte for byte as written.
        Game.run(() -> Game.manager().add(new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", 2222, "", "")));
        assertEquals(truncated, Files.readString(file), "the file still holds the user's proxies");
    }

    @Test
    void tickHandlerRunsFromEndClientTick() {
        // All in one game-thread task, so only the explicit END_CLIENT_TICK call can mark the join.
        boolean[] pending = new boolean[2];
        // A pending join plus a player, then the registered END_CLIENT_TICK listeners are invoked
        // directly; the mod's handler must mark the join as "success" and clear it.
        Game.run(() -> {
            Game.manager().beginJoin("127.0.0.1:1");
            Game.client().field_1724 = new class_746(Game.client());
            pending[0] = Game.manager().hasPendingConnection();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Game.client());
            pending[1] = Game.manager().hasPendingConnection();
        });
        assertTrue(pending[0]);
        assertFalse(pending[1]);
        assertEquals("success", Game.manager().history().get(0).result);
    }

    @Test
    void titleAndMultiplayerButtonsOpenTheManagerOnlyInsideTheirRectangle() {
        class_437 title = Game.client().field_1755;
        // 854x480 is the window size passed in, and 98x20 the button size. The clicks show a
        // half-open rectangle: x + 98 and y + 20 fall outside, while x, y and x + 97, y + 19 fall
        // inside.
        int x = Game.manager().settings().managerButtonX(854, 98);
        int y = Game.manager().settings().managerButtonY(480, 20);
        Game.click(x + 98, y + 5);
        Game.click(x + 5, y + 20);
        assertSame(title, Game.client().field_1755);
        Game.click(x, y);
        assertManagerOver(title);

        class_500 multiplayer = new class_500(title);
        // Opened over the title screen, so Escape from the manager must come back to this
        // multiplayer screen and not the title.
        Game.run(() -> Game.client().method_1507(multiplayer));
        Game.click(x + 97, y + 19);
        assertManagerOver(multiplayer);
    }

    @Test
    void modsButtonOpensTheManagerOverTheTitleScreen() {
        class_437 title = Game.client().field_1755;
        assertInstanceOf(class_442.class, title);
        // The stand-in title screen's Mods button: 200x20 at (width / 2 - 100, height / 4 + 72).
        Game.click(854 / 2, 480 / 4 + 72 + 10);
        assertManagerOver(title);
    }

    @Test
    void yInGameOpensTheManagerAndEscapeReturnsToTheGame() {
        Game.run(() -> {
            Game.client().field_1724 = new class_746(Game.client());
            // A player and no screen means the game is in a world; Y must open the manager, and
            // Escape must bring back the null screen.
            Game.client().method_1507(null);
        });
        Game.key(GLFW.GLFW_KEY_Y, 0);
        assertManagerOver(null);
    }
}
