/*
 * Drives ProxyManagerScreen through simulated clicks and keys at an 854x480 window, then checks
 * the manager's proxies, rules and messages. The constants repeat the screen's layout sums, so
 * helpers such as clickRow, clickBottom, clickEditorField and clickConfirm can turn a row, button
 * or field index into pixel coordinates; a layout change in the screen has to be mirrored here.
 * Private state such as editor, message and filteredProxies is read by reflection through get and
 * call. Each test starts from Game.fresh() and adds proxies on the game thread through add.
 */
package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyStatus;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import net.minecraft.class_442;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

class ManagerScreenTest {
    // The manager's layout at the window's 854x480 (ProxyManagerScreen.layout and its draw methods).
    static final int PANEL_W = Math.min(820, Math.max(380, 854 - 48));
    static final int PANEL_H = Math.min(470, Math.max(310, 480 - 32));
    static final int PX = (854 - PANEL_W) / 2;
    static final int PY = (480 - PANEL_H) / 2;
    /**
     * ACTIONS_X = 24 + 12 + 806 - 24 - 208 = 610, the left edge of the four row buttons.
     */
    static final int ACTIONS_X = PX + 12 + PANEL_W - 24 - 208;
    // The editor (ProxyEditor.render) and the confirm dialog (ConfirmDialog.render).
    static final int EW = Math.min(390, 854 - 24);
    static final int EX = (854 - EW) / 2;
    static final int EY = (480 - 244) / 2;
    static final int CW = Math.min(430, 854 - 24);
    static final int CX = (854 - CW) / 2;
    static final int CY = (480 - 146) / 2;

    @BeforeEach
    void setUp() {
        Game.fresh();
    }

    static ProxyManagerScreen open() {
        Game.run(() -> Game.client().method_1507(new ProxyManagerScreen(new class_442())));
        Game.settle();
        return (ProxyManagerScreen) Game.client().field_1755;
    }

    static int rowY(int row) {
        // Rows start 150 px below the panel top and are 46 px apart, so row 0 is at y 166 and row
        // 1 at 212.
        return PY + 150 + row * 46;
    }

    /** Row buttons: 0 On/Off, 1 Test, 2 Edit, 3 Delete. */
    static void clickRow(int row, int button) {
        // Buttons are 52 px apart and clicked 24 px in, so Delete on row 0 is clicked at (790,
        // 186).
        Game.click(ACTIONS_X + button * 52 + 24, rowY(row) + 20);
    }

    /** Line 0: New, Import, preset, Refresh, filter, Delete offline; line 1: Export, Export + login, ... */
    static void clickBottom(int line, int index) {
        int w = line == 0 ? (PANEL_W - 54) / 6 : (PANEL_W - 60) / 7;
        Game.click(PX + 12 + index * (w + 6) + w / 2, PY + PANEL_H - (line == 0 ? 67 : 37) + 13);
    }

    static void clickEditorField(int field) {
        // Fields are 25 px apart starting at EY + 79 and are clicked mid-width, so field 1 is
        // clicked at (457, 232).
        Game.click(EX + 76 + (EW - 91) / 2, EY + 79 + field * 25 + 10);
    }

    static void clickConfirm(boolean confirm) {
        // Two buttons of 196 px each: cancel is centred at x 324 and confirm at x 530, both at y
        // 287.
        int buttonW = (CW - 38) / 2;
        Game.click(CX + (confirm ? 24 + buttonW : 14) + buttonW / 2, CY + 146 - 39 + 13);
    }

    /** A private member of the screen, read after the game thread has settled. */
    static Object get(Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class and not its superclasses, so the field
        // has to be declared there.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // Takes the first declared method with a matching name and argument count. Argument types
        // are not compared, so among overloads of equal arity, whichever getDeclaredMethods lists
        // first is used.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        // Reached only when no declared method matched both the name and the count.
        throw new NoSuchMethodException(name);
    }

    static ProxyEntry add(String host, int port) {
        ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, host, port, "", "");
        // The entry is returned so tests can compare identity and watch its fields change in
        // place.
        Game.run(() -> Game.manager().add(entry));
        return entry;
    }

    @SuppressWarnings("unchecked")
    static List<String> shownHosts(ProxyManagerScreen screen) throws ReflectiveOperationException {
        // Uses the screen's own filteredProxies, so the result reflects its current search, filter
        // and sort.
        return ((List<ProxyEntry>) call(screen, "filteredProxies")).stream().map(proxy -> proxy.host).toList();
    }

    @Test
    void newProxyWithTypeCyclingTabSelectionAndClipboardKeys() throws Exception {
        ProxyManagerScreen screen = open();
        // The window sends the typed character right after the key that opens the editor.
        Game.client().inputKey(GLFW_KEY_N, 0, 0);
        Game.type("n");
        // A non-null editor shows that the N key opened it.
        assertNotNull(get(screen, "editor"));
        // Four clicks on the type control at (427, 176) cycle the type; the save below expects
        // HTTP.
        for (int click = 0; click < 4; click++) {
            Game.click(EX + EW / 2, EY + 58);
        }
        Game.type("127.0.0.1");
        // Select-all then copy puts the host on the clipboard, which is read back through
        // field_1774.method_1460.
        Game.key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        Game.key(GLFW_KEY_C, GLFW_MOD_CONTROL);
        assertEquals("127.0.0.1", Game.client().field_1774.method_1460());
        Game.key(GLFW_KEY_TAB, 0);
        Game.key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        // The port field drops the letter, so 3a128 is stored as port 3128.
        Game.type("3a128");
        Game.key(GLFW_KEY_TAB, 0);
        Game.type("bobx");
        // Shift+Left selects the last character, and cutting it moves x to the clipboard and
        // leaves the user name bob.
        Game.key(GLFW_KEY_LEFT, GLFW_MOD_SHIFT);
        Game.key(GLFW_KEY_X, GLFW_MOD_CONTROL);
        assertEquals("x", Game.client().field_1774.method_1460());
        Game.key(GLFW_KEY_TAB, 0);
        // The password is pasted from a clipboard set directly, so the colon and at-sign reach the
        // field unchanged.
        Game.client().field_1774.method_1455("s:e@c");
        Game.key(GLFW_KEY_V, GLFW_MOD_CONTROL);
        // Enter saves and closes the editor.
        Game.key(GLFW_KEY_ENTER, 0);

        assertNull(get(screen, "editor"));
        List<ProxyEntry> proxies = Game.manager().proxies();
        assertEquals(1, proxies.size());
        ProxyEntry entry = proxies.get(0);
        assertEquals(ProxyType.HTTP, entry.type);
        assertEquals("127.0.0.1", entry.host);
        assertEquals(3128, entry.port);
        assertEquals("bob", entry.username);
        assertEquals("s:e@c", entry.password);
    }

    @Test
    void invalidValuesKeepTheEditorOpenAndEditChangesTheEntryInPlace() throws Exception {
        ProxyEntry entry = add("10.0.0.1", 1080);
        // The status is set so the test can also check that a rejected save leaves it untouched.
        Game.run(() -> entry.status = ProxyStatus.ONLINE);
        ProxyManagerScreen screen = open();
        // Opens the editor with the Edit button of row 0; the host field has focus, so select-all
        // and backspace empty it.
        clickRow(0, 2);
        Game.key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        Game.key(GLFW_KEY_BACKSPACE, 0);
        Game.key(GLFW_KEY_ENTER, 0);
        // An empty host is refused, and proxy_invalid appears in the screen's message field.
        assertEquals(Translations.tr("manager.proxy_invalid"), get(screen, "message"));
        assertNotNull(get(screen, "editor"));
        assertEquals("10.0.0.1", entry.host, "a rejected edit leaves the entry as it was");
        assertEquals(ProxyStatus.ONLINE, entry.status);

        // Field 1 is the port; emptying it gives port_invalid instead.
        clickEditorField(1);
        Game.key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        Game.key(GLFW_KEY_BACKSPACE, 0);
        Game.key(GLFW_KEY_ENTER, 0);
        assertEquals(Translations.tr("manager.port_invalid"), get(screen, "message"));
        Game.type("2000");
        // Shift+Tab moves focus back to the emptied host field, so the typed text becomes the
        // whole host.
        Game.key(GLFW_KEY_TAB, GLFW_MOD_SHIFT);
        Game.type("10.0.0.9");
        Game.key(GLFW_KEY_ENTER, 0);

        assertNull(get(screen, "editor"));
        // The list still holds the same entry object, so the edit changed it in place instead of
        // adding a copy.
        assertEquals(List.of(entry), Game.manager().proxies());
        assertEquals("10.0.0.9", entry.host);
        assertEquals(2000, entry.port);
    }

    @Test
    void deleteAsksFirstAndResetsTheRulesNamingTheProxy() throws Exception {
        ProxyEntry first = add("10.0.0.1", 1080);
        ProxyEntry second = add("10.0.0.2", 1080);
        Game.run(() -> {
            Game.manager().setServerProxyId("play.example.net", first.id);
            Game.manager().setServerProxyId("*.example.org", second.id);
            Game.manager().setActive(first);
        });
        ProxyManagerScreen screen = open();
        // Focuses the search box at (56, 128), so a typed zz would filter the list if it reached
        // the search.
        Game.click(PX + 12 + 20, PY + 117 + 11);
        clickRow(0, 3);
        Game.type("zz");
        // Escape dismisses the dialog without deleting anything.
        Game.key(GLFW_KEY_ESCAPE, 0);
        assertEquals(2, shownHosts(screen).size(), "typing behind the dialog leaves the search alone");
        clickRow(0, 3);
        // Cancelling keeps both proxies.
        clickConfirm(false);
        assertEquals(2, Game.manager().proxies().size());

        clickRow(0, 3);
        clickConfirm(true);
        assertEquals(List.of(second), Game.manager().proxies());
        // One rule named the deleted proxy, so the message reports one removed rule.
        assertEquals(Translations.tr("message.proxy_removed_rules", 1), get(screen, "message"));
        assertTrue(Game.manager().serverProxyId("play.example.net").isEmpty());
        // The wildcard rule for the other proxy survives and still matches a host under
        // example.org.
        assertEquals(second.id, Game.manager().serverProxyId("mc.example.org").orElseThrow());
        // Deleting the active proxy also clears the active choice.
        assertTrue(Game.manager().activeProxy().isEmpty());
    }

    @Test
    void rowActivatesAndTestsTogglesFavouriteAndOnOff() throws Exception {
        int deadPort;
        // Binds and releases a loopback port, so a test of the entry meets a refusal.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadPort = socket.getLocalPort();
        }
        ProxyEntry entry = add("127.0.0.1", deadPort);
        open();
        // Clicking row 0 near its left edge at (56, 186) makes the entry active, which also starts
        // a test of it.
        Game.click(PX + 12 + 20, rowY(0) + 20);
        assertTrue(Game.manager().isActive(entry));
        // The test fails against the released port and leaves an error text.
        Game.await(() -> entry.status == ProxyStatus.OFFLINE, 10_000, "the activation test");
        assertFalse(entry.lastError.isBlank());

        // The star at x 86 toggles the favourite flag only.
        Game.click(PX + 12 + 50, rowY(0) + 20);
        assertTrue(entry.favorite);
        assertTrue(Game.manager().isActive(entry), "the star does not toggle the active proxy");
        clickRow(0, 0);
        assertFalse(entry.isEnabled());
        assertFalse(Game.manager().isActive(entry), "switching the active proxy off clears it");
        Game.click(PX + 12 + 20, rowY(0) + 20);
        assertFalse(Game.manager().isActive(entry), "a disabled proxy cannot be activated");
        clickRow(0, 0);
        assertTrue(entry.isEnabled());
        Game.run(() -> Game.manager().setActive(entry));
        Game.click(PX + 12 + 20, rowY(0) + 20);
        // Clicking the row that is already active clears the choice.
        assertFalse(Game.manager().isActive(entry), "clicking the active row clears it");
    }

    @Test
    void searchFilterSortAndWheel() throws Exception {
        for (int i = 1; i <= 6; i++) {
            add("127.0.0." + i, 1000 + i);
        }
        List<ProxyEntry> proxies = Game.manager().proxies();
        // A latency of -1 gives the entry status UNKNOWN, and the others become ONLINE.
        long[] latencies = {300, -1, 50, -1, -1, 100};
        Game.run(() -> {
            for (int i = 0; i < 6; i++) {
                proxies.get(i).latencyMs = latencies[i];
                proxies.get(i).status = latencies[i] >= 0 ? ProxyStatus.ONLINE : ProxyStatus.UNKNOWN;
            }
            // The second entry is then marked OFFLINE and, together with the fifth, set to HTTP;
            // the third becomes a favourite.
            proxies.get(1).status = ProxyStatus.OFFLINE;
            proxies.get(1).type = ProxyType.HTTP;
            proxies.get(4).type = ProxyType.HTTP;
            proxies.get(2).favorite = true;
        });
        ProxyManagerScreen screen = open();
        // The default order lists the favourite first, then the others in the order added.
        assertEquals(List.of("127.0.0.3", "127.0.0.1", "127.0.0.2", "127.0.0.4", "127.0.0.5", "127.0.0.6"), shownHosts(screen));

        Game.click(PX + 12 + 20, PY + 117 + 11);
        Game.type("HTTP");
        // The search matches the type, leaving only the two HTTP entries.
        assertEquals(List.of("127.0.0.2", "127.0.0.5"), shownHosts(screen));
        Game.key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        Game.key(GLFW_KEY_BACKSPACE, 0);

        Game.click(PX + PANEL_W - 166 + 77, PY + 117 + 11);
        assertEquals(List.of("127.0.0.3", "127.0.0.6", "127.0.0.1", "127.0.0.2", "127.0.0.4", "127.0.0.5"), shownHosts(screen));
        clickBottom(0, 4);
        assertEquals(List.of("127.0.0.3"), shownHosts(screen));
        clickBottom(0, 4);
        // The second click leaves the three ONLINE entries.
        assertEquals(List.of("127.0.0.3", "127.0.0.6", "127.0.0.1"), shownHosts(screen));
        clickBottom(0, 4);
        // The third click leaves the OFFLINE entry.
        assertEquals(List.of("127.0.0.2"), shownHosts(screen));
        clickBottom(0, 4);
        clickBottom(0, 4);

        for (int notch = 0; notch < 3; notch++) {
            // Three downward notches at (400, 250) ask to scroll further than there are rows.
            Game.client().inputScroll(400, 250, -1);
        }
        // settle lets the scroll take effect before the row is clicked.
        Game.settle();
        clickRow(0, 2);
        // The editor's editing field names the entry behind row 0, here proxies.get(0), which is
        // 127.0.0.1.
        assertSame(proxies.get(0), get(get(screen, "editor"), "editing"), "the wheel stops at the last full page");
    }
}
