/*
 * Drives whole joins inside a running client against LocalServer and LocalProxy listeners on
 * loopback, and checks where each connection really went and what the manager recorded. Each test
 * starts from Game.fresh(), changes the manager on the game thread through Game.run or Game.call,
 * starts a join with join(), and then waits with Game.await because the connection finishes on
 * other threads. A server reached through a proxy is proven by comparing the proxy's tunnelPorts
 * with the server's remotePorts, since both record the port of the same socket. The clicks and
 * pixel reads assume an 854x480 window and the layout sums given at each call.
 */
package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ConnectionHistoryEntry;
import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.ProxyStatus;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.net.UpdateChecker;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;
import de.evrolix.vproxymanager.ui.ProxySelectScreen;
import de.evrolix.vproxymanager.ui.RuleSimulatorScreen;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_339;
import net.minecraft.class_412;
import net.minecraft.class_422;
import net.minecraft.class_4267;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_9112;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JoinTest {
    @BeforeEach
    void setUp() {
        // Every test starts from a fresh game state, so proxies, rules and settings such as
        // autoFallback or killSwitch set by one test do not carry into the next.
        Game.fresh();
    }

    /**
     * Runs on the game thread. It sets a class_500 screen through method_1507 and then passes that
     * screen to class_412.method_36877, together with the address parsed by class_639.method_2950
     * and a class_642 named Test. It returns at once, and callers wait for the outcome themselves.
     */
    static void join(String address) {
        Game.run(() -> {
            class_500 screen = new class_500(new class_442());
            Game.client().method_1507(screen);
            class_412.method_36877(screen, Game.client(), class_639.method_2950(address), new class_642("Test", address), false, new class_9112());
        });
    }

    @Test
    void joinThroughSocks5ReachesTheServerOnlyThroughTheProxy() throws Exception {
        // Both listeners close when the block ends, even after a failed assertion, so no port
        // stays bound into the next test.
        try (LocalServer server = new LocalServer(); LocalProxy proxy = LocalProxy.open(LocalProxy.Kind.SOCKS5)) {
            ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", proxy.port(), "", "");
            Game.run(() -> {
                Game.manager().add(entry);
                // The active entry is the only routing set up here; with no per-server rule, the
                // join has to follow it.
                Game.manager().setActive(entry);
            });
            join(server.address());
            // field_1724 becoming non-null marks the finished join here, and up to 10 s is allowed
            // for the two local hops.
            Game.await(() -> Game.client().field_1724 != null, 10_000, "the join");
            assertNull(Game.client().field_1755);
            awaitAccepted(server, 1);
            // Equal lists mean the single connection the server saw came from the proxy's upstream
            // socket and not from a direct dial.
            assertEquals(proxy.tunnelPorts, server.remotePorts);
        }
    }

    @Test
    void failingJoinWithoutAutoFallbackShowsTheReasonOnTheConnectScreen() throws Exception {
        try (LocalProxy proxy = LocalProxy.open(LocalProxy.Kind.SOCKS5)) {
            // deadPort() gives a port that was bound and then released, so the proxy's dial to it
            // is refused.
            String server = "127.0.0.1:" + deadPort();
            Game.run(() -> {
                // Two candidates, so only the setting stops a retry through the second one.
                Game.manager().add(proxy(ProxyType.SOCKS5, proxy.port(), ""));
                Game.manager().add(proxy(ProxyType.SOCKS5, proxy.port(), ""));
                Game.manager().settings().autoFallback = false;
                // FASTEST_ALL_ID makes both entries candidates for this address.
                Game.manager().setServerProxyId(server, ProxyManager.FASTEST_ALL_ID);
            });
            join(server);
            // Waiting on hasPendingConnection rather than on a screen lets the attempt finish and
            // be written to history first.
            Game.await(() -> !Game.manager().hasPendingConnection(), 5_000, "the failure");
            ConnectionHistoryEntry failed = Game.manager().history().get(0);
            assertEquals("failed", failed.result);
            // The detail is passed as the assertion message, so a mismatch shows the real text.
            assertTrue(failed.detail.contains("CONNECTION_REFUSED"), failed.detail);
            // A single recorded target shows the second proxy was never tried after the refusal.
            assertEquals(1, proxy.targets.size());
            // settle lets the client finish swapping screens before the current one is read
            // through field_1755.
            Game.settle();
            class_412 screen = assertInstanceOf(class_412.class, Game.client().field_1755);
            assertEquals("Back to server list", ((class_339) screen.method_25396().get(0)).method_25369().getString());
            // The join overlay's accent stripe (ConnectScreenMixin): a box 32 px above the centre.
            int boxW = Math.min(854 - 32, Game.client().field_1772.method_1727(ProxyManagerClient.joinNotice()) + 28);
            // Worked example: a notice 150 px wide gives boxW = 178, so the sampled pixel is at x
            // = (854 - 178) / 2 + 3 = 341 and y = 218. The min caps the box at 822 px for long
            // notices.
            Game.await(() -> pixel((854 - boxW) / 2 + 3, 240 - 32 + 10) == 0xFF6EA8FF, 2_000, "the join overlay");
        }
    }

    @Test
    void proxyButtonOnTheServerScreenSavesTheChosenRule() {
        // Two proxies are added so the picker offers more than one proxy row; the 1080 entry is
        // chosen later by row index.
        ProxyEntry entry = proxy(ProxyType.SOCKS5, 1080, "");
        Game.run(() -> {
            Game.manager().add(entry);
            Game.manager().add(proxy(ProxyType.SOCKS5, 1081, ""));
            Game.client().method_1507(new class_500(new class_442()));
        });
        Game.settle();
        // The first click opens the edit screen that later checks expect as class_422; the second
        // click focuses the address field that is typed into next.
        Game.click(427 + 4 + 75, 480 - 52 + 10);
        Game.click(427, 106 + 10);
        Game.type("play.example.net:25565");
        // Seven of the eight rows fit; the strip below the seventh selects nothing.
        Game.click(427, 130 + 10);
        // Worked position: 45 + 72 + 7 * 42 + 6 = 417, six pixels below where an eighth row would
        // begin.
        Game.click(427, (480 - 390) / 2 + 72 + 7 * 42 + 6);
        assertInstanceOf(ProxySelectScreen.class, Game.client().field_1755);
        // Escape leaves the picker without a choice, so chooseProxy can reopen it from the edit
        // screen.
        Game.key(GLFW.GLFW_KEY_ESCAPE, 0);
        // After the mode box is switched, row 6 is the proxy on port 1080, as the button label
        // then confirms.
        chooseProxy(true, 6);
        assertEquals("Proxy: 127.0.0.1:1080", proxyButtonLabel());
        // The click at (376, 180) saves and returns to the class_500 screen.
        Game.click(427 - 100 + 49, 170 + 10);
        assertInstanceOf(class_500.class, Game.client().field_1755);
        // Saving in the toggled mode stored a wildcard key, and that key also covers other hosts
        // under the same domain.
        assertEquals(Optional.of("*.example.net"), Game.manager().serverRuleKey("play.example.net:25565"));
        assertEquals(entry.id, Game.manager().serverSelection("lobby.example.net:25565"));

        // Edit the saved server: back to its exact address with "No proxy"; the wildcard rule goes.
        Game.click(427 - 154 + 75, 480 - 28 + 10);
        // Toggling the mode again goes back to an exact-address rule.
        chooseProxy(true, 1);
        Game.click(427 - 100 + 49, 170 + 10);
        assertEquals(Optional.of("play.example.net:25565"), Game.manager().serverRuleKey("play.example.net:25565"));
        assertEquals(ProxyManager.DIRECT_PROXY_ID, Game.manager().serverSelection("play.example.net:25565"));
        // The wildcard key is removed, not just overridden, because lobby.example.net now resolves
        // to no rule at all.
        assertEquals(Optional.empty(), Game.manager().serverRuleKey("lobby.example.net:25565"));
    }

    @Test
    void serverRowsShowTheBadgeOfTheProxyTheyWillUse() {
        ProxyEntry entry = proxy(ProxyType.SOCKS5, 1080, "");
        // Accent colours of MultiplayerServerListWidgetMixin.badgeColor; 0 means no badge.
        Map<String, Integer> expected = Map.of("active.badge.test:25565", 0xFF47E58F, "rotate.badge.test:25565", 0xFF6EA8FF,
                "fastest.badge.test:25565", 0xFFFFCA5C, "direct.badge.test:25565", 0);
        // Game.call runs the setup on the game thread and hands the screen back for the layout
        // reads below.
        class_500 screen = Game.call(() -> {
            Game.manager().add(entry);
            Game.manager().setActive(entry);
            Game.manager().setServerProxyId("rotate.badge.test:25565", ProxyManager.rotateGroupId(entry.group));
            Game.manager().setServerProxyId("fastest.badge.test:25565", ProxyManager.FASTEST_ALL_ID);
            Game.manager().setServerProxyId("direct.badge.test:25565", ProxyManager.DIRECT_PROXY_ID);
            class_500 multiplayer = new class_500(new class_442());
            Game.client().method_1507(multiplayer);
            // serverSaved adds each address as a saved server, so the list gets one row per
            // routing case.
            expected.keySet().forEach(address -> multiplayer.serverSaved(new class_642("Badge", address), true));
            return multiplayer;
        });
        class_4267 list = (class_4267) screen.method_25396().get(0);
        List<class_4267.class_504> rows = list.method_25396();
        // The accent bar sits at x + 3..5, y + 4..10 of the badge at (right edge + offset, row top + 6 + offset).
        int x = list.method_31383() + Game.manager().settings().badgeOffset + 4;
        // x is fixed for all rows: method_31383() plus the configured badgeOffset, plus 4 to land
        // inside the accent's 3..5 range.
        expected.forEach((address, colour) -> {
            // Rows are looked up by address because their list order need not match the iteration
            // order of Map.of.
            int index = rows.indexOf(rows.stream().filter(row -> ((class_4267.class_4270) row).method_20133().field_3761.equals(address)).findFirst().orElseThrow());
            // Rows are 36 px apart starting at method_46427() + 4. Adding 6 and badgeOffsetY
            // reaches the badge top, and 7 more lands inside the 4..10 accent range. Example: top
            // 32, index 2, offset 0 gives y = 32 + 4 + 72 + 6 + 7 = 121.
            int y = list.method_46427() + 4 + index * 36 + 6 + Game.manager().settings().badgeOffsetY + 7;
            if (colour == 0) {
                // For the direct server the pixel has to match none of the badge colours, so any
                // badge drawn there fails the wait.
                Game.await(() -> !expected.containsValue(pixel(x, y)), 2_000, "no badge on " + address);
            } else {
                Game.await(() -> pixel(x, y) == colour, 2_000, "the badge on " + address);
            }
        });
    }

    @Test
    void joinsThroughSocks4AndHttpWithLoginAndRecordsEachAttempt() throws Exception {
        // The SOCKS4 listener checks only the user id, so its password is null. The HTTP listener
        // checks both name and password against a Basic header.
        try (LocalServer server = new LocalServer();
             LocalProxy socks4 = new LocalProxy(LocalProxy.Kind.SOCKS4, "player", null, false);
             LocalProxy http = new LocalProxy(LocalProxy.Kind.HTTP, "player", "secret", false)) {
            // proxy() gives a non-empty user the password secret, which matches what the HTTP
            // listener expects.
            for (ProxyEntry entry : List.of(proxy(ProxyType.SOCKS4, socks4.port(), "player"), proxy(ProxyType.HTTP, http.port(), "player"))) {
                Game.run(() -> {
                    Game.manager().add(entry);
                    // A per-server rule pins this address to the current entry and replaces the
                    // rule set in the previous round.
                    Game.manager().setServerProxyId(server.address(), entry.id);
                });
                join(server.address());
                awaitJoined();
                // The server's count is cumulative across rounds: one connection after SOCKS4 and
                // two after HTTP.
                awaitAccepted(server, entry.type == ProxyType.SOCKS4 ? 1 : 2);
                // joinNotice names the proxy used for the join that just completed.
                assertEquals("Proxy: 127.0.0.1:" + entry.port, ProxyManagerClient.joinNotice());
                ConnectionHistoryEntry attempt = Game.manager().history().get(0);
                // History is newest first, so index 0 is this round's attempt.
                assertEquals(List.of("success", entry.id, server.address()), List.of(attempt.result, attempt.proxyId, attempt.server));
                // Escape leaves the joined game before the next round starts a new join.
                Game.key(GLFW.GLFW_KEY_ESCAPE, 0);
            }
            // The server saw exactly the two tunnels, in round order, and no direct connection.
            assertEquals(List.of(socks4.tunnelPorts.get(0), http.tunnelPorts.get(0)), server.remotePorts);
        }
    }

    @Test
    void fastestJoinFallsBackToTheNextProxyWhenTheFirstIsDead() throws Exception {
        try (LocalServer server = new LocalServer(); LocalProxy live = LocalProxy.open(LocalProxy.Kind.SOCKS5)) {
            ProxyEntry dead = proxy(ProxyType.SOCKS5, deadPort(), "");
            // Marked online with 1 ms latency, the dead entry looks fastest and is tried first.
            dead.status = ProxyStatus.ONLINE;
            dead.latencyMs = 1;
            ProxyEntry alive = proxy(ProxyType.SOCKS5, live.port(), "");
            Game.run(() -> {
                Game.manager().add(dead);
                Game.manager().add(alive);
                Game.manager().setServerProxyId(server.address(), ProxyManager.FASTEST_ALL_ID);
            });
            join(server.address());
            awaitJoined();
            awaitAccepted(server, 1);
            assertEquals(live.tunnelPorts, server.remotePorts);
            List<ConnectionHistoryEntry> history = Game.manager().history();
            // Newest first: the success through the live proxy sits above the recorded failure of
            // the dead one.
            assertEquals(List.of("success", alive.id, "failed", dead.id),
                    List.of(history.get(0).result, history.get(0).proxyId, history.get(1).result, history.get(1).proxyId));
            // The failed attempt also changes the entry's status.
            assertEquals(ProxyStatus.OFFLINE, dead.status);
            Game.key(GLFW.GLFW_KEY_ESCAPE, 0);
        }
    }

    @Test
    void killSwitchBlocksADirectJoinUnlessTheRuleSaysNoProxy() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // ProxyManagerScreen is opened here only to reach its kill-switch control.
            Game.run(() -> Game.client().method_1507(new ProxyManagerScreen(null)));
            Game.settle();
            // ProxyManagerScreen.drawPanel: the kill switch sits left of the update button in the active strip.
            int updateW = Math.max(46, Game.client().field_1772.method_1727(UpdateChecker.badgeLabel()) + 16);
            // Worked position: with updateW at its floor of 46, x = 24 + 806 - 22 - 46 - 6 - 20 =
            // 736 and y = 80. A wider update label moves the switch left.
            Game.click(24 + 806 - 22 - updateW - 6 - 20, 16 + 50 + 14);
            assertTrue(Game.manager().settings().killSwitch);

            join(server.address());
            Game.await(() -> !Game.manager().hasPendingConnection(), 5_000, "the blocked join");
            // The blocked attempt is recorded with the kill-switch text as its detail.
            assertEquals(Translations.tr("connection.kill_switch"), Game.manager().history().get(0).detail);
            assertTrue(server.remotePorts.isEmpty());

            // DIRECT_PROXY_ID is the explicit No proxy rule, which the kill switch lets through.
            Game.run(() -> Game.manager().setServerProxyId(server.address(), ProxyManager.DIRECT_PROXY_ID));
            join(server.address());
            awaitJoined();
            Game.key(GLFW.GLFW_KEY_ESCAPE, 0);

            // Off again through the rule simulator's button: a join without a rule connects directly.
            Game.run(() -> {
                // Setting GLOBAL_PROXY_ID drops the explicit No proxy choice, so the last join
                // tests the switch itself.
                Game.manager().setServerProxyId(server.address(), ProxyManager.GLOBAL_PROXY_ID);
                Game.client().method_1507(new RuleSimulatorScreen(null));
            });
            Game.settle();
            // Clicks at (218, 427) in the rule simulator's layout.
            Game.click(117 + 16 + 85, 70 + 340 - 34 + 11);
            assertFalse(Game.manager().settings().killSwitch);
            join(server.address());
            awaitJoined();
            // Two connections in total, the earlier direct join and this one; the blocked attempt
            // added none.
            awaitAccepted(server, 2);
            Game.key(GLFW.GLFW_KEY_ESCAPE, 0);
        }
    }

    private static ProxyEntry proxy(ProxyType type, int port, String user) {
        // A non-empty user always gets the password secret, and an empty user gets no login at
        // all.
        return new ProxyEntry(type, "127.0.0.1", port, user, user.isEmpty() ? "" : "secret");
    }

    /**
     * Binds an ephemeral loopback port and releases it on return. Nothing listens there
     * afterwards, so connections are refused unless something else takes the port in the meantime.
     */
    private static int deadPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void awaitJoined() {
        // Both conditions are needed: the first shows the join happened, and the second that the
        // manager has finished the attempt.
        Game.await(() -> Game.client().field_1724 != null && !Game.manager().hasPendingConnection(), 10_000, "the join");
        assertNull(Game.client().field_1755);
    }

    private static void awaitAccepted(LocalServer server, int count) {
        Game.await(() -> server.remotePorts.size() >= count, 2_000, "the server to accept");
        // Waiting for at least count and then checking for exactly count catches extra
        // connections, such as a stray direct dial.
        assertEquals(count, server.remotePorts.size());
    }

    private static int pixel(int x, int y) {
        // Returns the value frame().getRGB gives for (x, y), which is compared with colours
        // carrying a 0xFF top byte.
        return Game.client().frame().getRGB(x, y);
    }

    /** On the add/edit server screen: the proxy button, the rule mode box when asked, then the row. */
    private static void chooseProxy(boolean toggleMode, int row) {
        // Clicks the proxy button at (427, 140) and checks that the picker opened.
        Game.click(427, 130 + 10);
        assertInstanceOf(ProxySelectScreen.class, Game.client().field_1755);
        // ProxySelectScreen.layout at 854x480: a 520x390 panel, rows of 42 from panelY + 72.
        int panelX = (854 - 520) / 2;
        int panelY = (480 - 390) / 2;
        if (toggleMode) {
            // The mode box is clicked at (587, 96).
            Game.click(panelX + 520 - 184 + 84, panelY + 39 + 12);
        }
        // Row centres are 42 px apart, so row 6 is clicked at y = 45 + 72 + 252 + 10 = 379 and row
        // 1 at y = 169.
        Game.click(427, panelY + 72 + row * 42 + 10);
        // Picking a row closes the picker and returns to the class_422 screen.
        assertInstanceOf(class_422.class, Game.client().field_1755);
    }

    private static String proxyButtonLabel() {
        // Reads the children on the game thread and returns the first button label starting with
        // Proxy:, or an empty string when there is none.
        return Game.call(() -> Game.client().field_1755.method_25396().stream()
                .filter(child -> child instanceof class_339 button && button.method_25369().getString().startsWith("Proxy:"))
                .map(child -> ((class_339) child).method_25369().getString()).findFirst().orElse(""));
    }
}
