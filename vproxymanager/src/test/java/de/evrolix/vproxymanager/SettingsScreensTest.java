/*
 * Drives the mod's screens through Game's click, key, type and drag helpers and checks what ends
 * up in the settings object of vproxymanager.json in the config directory. setUp starts every test
 * with ProxyManagerScreen over a class_442 parent, so all click coordinates assume that layout,
 * and openSettings reaches the settings screen from it. The tests cover toggles and cycle buttons
 * that save on each click, the test host and port saved when settings close, the summary copied by
 * a manager button, and two drag-to-position editors with their reset buttons.
 */
package de.evrolix.vproxymanager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.ui.BadgePositionScreen;
import de.evrolix.vproxymanager.ui.ManagerButtonPositionScreen;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;
import de.evrolix.vproxymanager.ui.ProxySettingsScreen;

import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_442;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Manager panel 806x448 at (24, 16): second button row y 427..454, buttons 106 wide every 112 px from x 36.
 * Settings panel 500x450 at (177, 15): toggle and cycle buttons at x 575..651.
 */
class SettingsScreensTest {
    @BeforeEach
    void setUp() {
        // The manager screen is opened on the game thread through Game.run, and Game.settle runs
        // before any click so the tests start from a screen that is in place.
        Game.fresh();
        Game.run(() -> Game.client().method_1507(new ProxyManagerScreen(new class_442())));
        Game.settle();
    }

    /**
     * Reads the settings back from the file on disk rather than from memory, so each assertion
     * proves the value was written out. A missing file or a parse error becomes
     * IllegalStateException, so callers need no checked exceptions. It is package-visible because
     * TranslationsTest reuses it.
     */
    static JsonObject saved() {
        try {
            return JsonParser.parseString(Files.readString(FabricLoader.getInstance().getConfigDir()
                    .resolve("vproxymanager.json"))).getAsJsonObject().getAsJsonObject("settings");
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void openSettings() {
        // Sixth button of the second row: its left edge is 36 + 5 * 112 = 596, and + 53 reaches
        // the middle of the 106-wide button, giving x 649. y 440 lies inside 427..454.
        Game.click(36 + 5 * 112 + 53, 440);
        assertInstanceOf(ProxySettingsScreen.class, Game.client().field_1755);
    }

    /**
     * A left-button drag, button 0, sent as a press, two moves of half the distance each, then a
     * release. Both moves pass the same half delta, so the deltas add up to the whole move.
     * Example: from (595, 200) to (555, 230) the midpoint is (575, 215) and each delta is (-20.0,
     * 15.0). Midpoints use integer division, while the deltas are doubles.
     */
    private static void drag(int fromX, int fromY, int toX, int toY) {
        Game.client().inputMousePress(fromX, fromY, 0);
        Game.client().inputMouseDrag((fromX + toX) / 2, (fromY + toY) / 2, 0, (toX - fromX) / 2.0, (toY - fromY) / 2.0);
        Game.client().inputMouseDrag(toX, toY, 0, (toX - fromX) / 2.0, (toY - fromY) / 2.0);
        Game.client().inputMouseRelease(toX, toY, 0);
        Game.settle();
    }

    /**
     * Focuses the field, selects all with Ctrl+A and types over the selection, so the field holds
     * exactly text whatever it held before.
     */
    private static void replaceText(int x, int y, String text) {
        Game.click(x, y);
        Game.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        Game.type(text);
    }

    @Test
    void togglesAndCyclesSaveAtOnceAndTheTestTargetOnClose() {
        openSettings();
        // x 613 is the middle of the 575..651 button column. Each of these three clicks flips one
        // toggle, and the asserts below show all three end up false.
        Game.click(613, 96);
        Game.click(613, 120);
        Game.click(613, 144);
        // Two clicks on the same cycle button move the refresh interval on two steps, ending at
        // 15.
        Game.click(613, 227);
        Game.click(613, 227);
        for (int i = 0; i < 3; i++) {
            Game.click(613, 333);
        }
        // The file is read while settings are still open, so these values prove that toggles and
        // cycle buttons save on each click.
        JsonObject settings = saved();
        assertEquals(false, settings.get("serverBadges").getAsBoolean());
        assertEquals(false, settings.get("joinOverlay").getAsBoolean());
        assertEquals(false, settings.get("autoFallback").getAsBoolean());
        assertEquals(15, settings.get("autoRefreshMinutes").getAsInt());
        // 10 -> 15 -> 30 -> off
        assertEquals(0, settings.get("cooldownMinutes").getAsInt());

        // The host and port fields are edited in place. The next check shows that testHost is
        // still the old value while the screen is open.
        replaceText(400, 418, "127.0.0.1");
        replaceText(350, 444, "25599");
        assertEquals("mc.hypixel.net", saved().get("testHost").getAsString());
        // Clicking (630, 442) closes settings back to ProxyManagerScreen. Only after that are the
        // new host and port found in the file.
        Game.click(630, 442);
        assertInstanceOf(ProxyManagerScreen.class, Game.client().field_1755);
        assertEquals("127.0.0.1", saved().get("testHost").getAsString());
        assertEquals(25599, saved().get("testPort").getAsInt());

        // A port past 65535 fits the five digits but is not kept.
        openSettings();
        // The rejected port does not stay at the earlier 25599. The saved value falls back to
        // 25565.
        replaceText(350, 444, "99999");
        Game.click(630, 442);
        assertEquals(25565, saved().get("testPort").getAsInt());
    }

    @Test
    void debugInfoCopiesTheSummary() {
        // Adds and activates one SOCKS5 entry on the game thread, so the summary reports one
        // proxy.
        Game.run(() -> {
            ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", 1080, "", "");
            Game.manager().add(entry);
            Game.manager().setActive(entry);
        });
        // Seventh button of the second row: 36 + 6 * 112 + 53 = 761.
        Game.click(36 + 6 * 112 + 53, 440);
        // The copied text is read back through field_1774.method_1460(). The checks match whole
        // lines separated by \n and leave what follows "Last active: " and "Update: " unchecked.
        String debug = Game.client().field_1774.method_1460();
        assertTrue(debug.startsWith("vProxyManager 1.4.0\nMinecraft: 1.21.10\nProxies: 1\n"), debug);
        assertTrue(debug.contains("\nTest target: mc.hypixel.net:25565\nLast active: "), debug);
        assertTrue(debug.contains("\nUpdate: "), debug);
    }

    @Test
    void badgePositionDragsSavesAndResets() {
        openSettings();
        // The button at y 251 opens the badge editor.
        Game.click(613, 251);
        assertInstanceOf(BadgePositionScreen.class, Game.client().field_1755);
        // Panel 560x230 at (147, 125); mock row at (163, 179), 528 wide; badge at (row right - 126 + 26, row y + 16 + 2).
        drag(591 + 4, 197 + 3, 555, 230);
        // The badge starts at left 163 + 528 - 126 + 26 = 591 and top 179 + 16 + 2 = 197. Grabbed
        // 4 and 3 px in and dropped at (555, 230), its corner lands at (551, 227). Offsets are
        // saved against 565 and 195, which is the start minus the default offsets 26 and 2, giving
        // 551 - 565 = -14 and 227 - 195 = 32.
        assertEquals(555 - 4 - 565, saved().get("badgeOffset").getAsInt());
        assertEquals(230 - 3 - 195, saved().get("badgeOffsetY").getAsInt());
        // The button at (159, 318), clicked 36 and 12 px in, resets both offsets to their defaults
        // of 26 and 2.
        Game.click(159 + 36, 318 + 12);
        assertEquals(26, saved().get("badgeOffset").getAsInt());
        assertEquals(2, saved().get("badgeOffsetY").getAsInt());
        // The button at x 623 closes the editor and goes back to ProxySettingsScreen.
        Game.click(623 + 36, 318 + 12);
        assertInstanceOf(ProxySettingsScreen.class, Game.client().field_1755);
    }

    @Test
    void managerButtonPositionMovesTheTitleButtonAndResets() {
        openSettings();
        // The button at y 306 opens the manager button editor.
        Game.click(613, 306);
        assertInstanceOf(ManagerButtonPositionScreen.class, Game.client().field_1755);
        // The button starts at the top right: (854 - 98 - 6, 4).
        drag(750 + 10, 4 + 6, 460, 60);
        // The button starts at (750, 4). Grabbed at offset (10, 6) and dropped at (460, 60), its
        // top-left becomes (450, 54), and that is saved as absolute coordinates.
        assertEquals(450, saved().get("managerButtonX").getAsInt());
        assertEquals(54, saved().get("managerButtonY").getAsInt());

        // On a new class_442 screen the button has moved. A click on its old place leaves
        // class_442 shown, and a click on the new place opens ProxyManagerScreen.
        Game.run(() -> Game.client().method_1507(new class_442()));
        Game.click(760, 10);
        assertInstanceOf(class_442.class, Game.client().field_1755);
        Game.click(460, 60);
        assertInstanceOf(ProxyManagerScreen.class, Game.client().field_1755);

        // Controls panel 420x70 at (217, 398): Reset at x 477..549, y 440..460.
        Game.run(() -> Game.client().method_1507(new ManagerButtonPositionScreen(new class_442())));
        Game.settle();
        // Reset, clicked at the middle of 477..549 and 440..460, saves x as -1 instead of 750,
        // while y goes back to 4.
        Game.click(513, 450);
        assertEquals(-1, saved().get("managerButtonX").getAsInt());
        assertEquals(4, saved().get("managerButtonY").getAsInt());
    }
}
