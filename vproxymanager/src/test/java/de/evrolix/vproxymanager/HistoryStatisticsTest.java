/*
 * Tests join history and statistics in two ways. Two tests run real joins through the booted game,
 * with local servers and proxies, and press the manager's buttons at the fixed coordinates in the
 * class comment. Two tests drive a ProxyManager built in a temporary directory by
 * RulesTest.manager, without the game thread. History is compared as "result server proxy"
 * strings, newest first. Reloads from disk check that history, resets and test counters persist.
 */
package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ConnectionHistoryEntry;
import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.ui.ConnectionHistoryScreen;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;
import de.evrolix.vproxymanager.ui.StatisticsScreen;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_442;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Manager buttons: Statistics at (425, 440), History at (537, 440). History panel 760x440 at (47, 20), Clear at
 * (753, 440). Statistics panel 790x442 at (32, 19), Reset at (745, 105).
 */
class HistoryStatisticsTest {
    /**
     * A fresh directory for each test; only the two tests that build their own manager use it.
     */
    @TempDir
    Path dir;

    /**
     * The socket is closed on return, so nothing listens on the returned loopback port afterwards
     * unless something else binds it.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * The group is set before the add, in the same call, so the manager sees it from the start.
     */
    private static ProxyEntry added(int port, String group) {
        ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", port, "", "");
        entry.group = group;
        Game.run(() -> Game.manager().add(entry));
        return entry;
    }

    /**
     * Every button used here sits at y = 440; x picks Statistics (425) or History (537).
     */
    private static void openManagerAndClick(int x) {
        Game.run(() -> Game.client().method_1507(new ProxyManagerScreen(new class_442())));
        Game.settle();
        Game.click(x, 440);
    }

    private static String row(ConnectionHistoryEntry entry) {
        return entry.result + " " + entry.server + " " + entry.proxy;
    }

    @Test
    void historyRecordsRealJoinsSurvivesARestartAndClearEmptiesIt() throws Exception {
        Game.fresh();
        try (LocalServer server = new LocalServer(); LocalProxy proxy = LocalProxy.open(LocalProxy.Kind.SOCKS5);
             LocalServer silent = new LocalServer()) {
            // The silent server acts as a proxy that accepts but never answers, so a join through
            // it hangs until cancelled.
            ProxyEntry through = added(proxy.port(), "");
            ProxyEntry stuck = added(silent.port(), "");
            String left = "127.0.0.1:" + closedPort();
            String refused = "127.0.0.1:" + closedPort();
            Game.run(() -> {
                Game.manager().setServerProxyId(server.address(), through.id);
                Game.manager().setServerProxyId(left, stuck.id);
            });
            // Hangs at the silent proxy; Escape cancels it once the proxy has its connection.
            // leftAfter is a lower bound for the recorded duration.
            JoinTest.join(left);
            long shown = System.currentTimeMillis();
            Game.await(() -> silent.remotePorts.size() == 1, 5000, "the silent proxy");
            Game.key(GLFW.GLFW_KEY_ESCAPE, 0);
            long leftAfter = System.currentTimeMillis() - shown;
            long start = System.currentTimeMillis();
            // The time from start to the finished join, took, is an upper bound for the recorded
            // duration.
            JoinTest.join(server.address());
            Game.await(() -> Game.client().field_1724 != null && !Game.manager().hasPendingConnection(), 10_000, "the join");
            long took = System.currentTimeMillis() - start;
            Game.key(GLFW.GLFW_KEY_ESCAPE, 0);
            // No proxy is mapped for this address, so it is recorded with "No proxy", and the
            // direct connection to the closed port is refused.
            JoinTest.join(refused);
            Game.await(() -> !Game.manager().hasPendingConnection(), 10_000, "the refused join");

            // Reloading from disk first proves the history outlives a restart.
            Game.run(() -> Game.manager().load());
            List<ConnectionHistoryEntry> history = Game.manager().history();
            // Newest first: the refused join, then the success, then the cancelled one.
            assertEquals(List.of("failed " + refused + " No proxy", "success " + server.address() + " 127.0.0.1:" + proxy.port(),
                    "cancelled " + left + " 127.0.0.1:" + silent.port()), history.stream().limit(3).map(HistoryStatisticsTest::row).toList());
            assertTrue(history.get(0).detail.contains("refused"), history.get(0).detail);
            assertTrue(history.get(1).durationMs <= took, history.get(1).durationMs + " > " + took);
            assertTrue(history.get(2).durationMs >= leftAfter, history.get(2).durationMs + " < " + leftAfter);

            openManagerAndClick(537);
            assertInstanceOf(ConnectionHistoryScreen.class, Game.client().field_1755);
            // Clear at (753, 440); the reload shows the empty history was also saved.
            Game.click(753, 440);
            Game.run(() -> Game.manager().load());
            assertEquals(List.of(), Game.manager().history());
        }
    }

    @Test
    void statisticsCountAFallbackPerProxyAndServerAndResetTakesTwoClicks() throws Exception {
        Game.fresh();
        try (LocalServer server = new LocalServer(); LocalProxy proxy = LocalProxy.open(LocalProxy.Kind.SOCKS5)) {
            // Both proxies share a group, and the server maps to that group's rotate id; the dead
            // one fails and the join falls back to the working one.
            ProxyEntry dead = added(closedPort(), "t5-fallback");
            ProxyEntry working = added(proxy.port(), "t5-fallback");
            // Test counters set directly; the statistics must report them as they are.
            working.testsPassed = 2;
            dead.testsFailed = 3;
            Game.run(() -> Game.manager().setServerProxyId(server.address(), ProxyManager.rotateGroupId("t5-fallback")));
            JoinTest.join(server.address());
            Game.await(() -> Game.client().field_1724 != null && !Game.manager().hasPendingConnection(), 10_000, "the fallback join");
            Game.key(GLFW.GLFW_KEY_ESCAPE, 0);

            ProxyManager.StatisticsSnapshot stats = Game.call(() -> Game.manager().statistics());
            // Each row is name, attempts, success rate, unique servers, tests passed, tests
            // failed. The dead proxy has 1 attempt at 0 %; the working one has 1 at 100 %.
            assertEquals(List.of(dead.displayName() + " 1 0 1 0 3", working.displayName() + " 1 100 1 2 0"), stats.proxies().stream()
                    .map(row -> row.name() + " " + row.attempts() + " " + row.successRate() + " " + row.uniqueServers() + " "
                            + row.testsPassed() + " " + row.testsFailed()).toList());
            ProxyManager.ServerStatistics joined = stats.servers().stream()
                    .filter(row -> row.server().equals(server.address())).findFirst().orElseThrow();
            // One join made 2 attempts, dead then working, and 1 success: 1/2 = 50 %. The last
            // proxy is the working one.
            assertEquals("2 50 127.0.0.1:" + proxy.port(), joined.attempts() + " " + joined.successRate() + " " + joined.lastProxy());

            openManagerAndClick(425);
            assertInstanceOf(StatisticsScreen.class, Game.client().field_1755);
            // The first Reset click only arms it, so the attempt count is unchanged. The second
            // click zeroes attempts and test counts. The history still holds both entries for the
            // server.
            Game.click(745, 105);
            assertEquals(stats.attempts(), Game.call(() -> Game.manager().statistics()).attempts());
            Game.click(745, 105);
            stats = Game.call(() -> Game.manager().statistics());
            assertEquals("0 0 0", stats.attempts() + " " + stats.proxies().get(1).testsPassed() + " " + stats.proxies().get(0).testsFailed());
            assertEquals(2, Game.manager().history().stream().filter(entry -> entry.server.equals(server.address())).count());
        }
    }

    @Test
    void joinTrackingRecordsEachResultNewestFirstUpToTheLimit() {
        // A manager on the temp directory, called directly instead of on the game thread.
        ProxyManager manager = RulesTest.manager(dir);
        ProxyEntry active = RulesTest.proxy(manager, 1001);
        manager.setActive(active);
        manager.settings().historyLimit = 20;
        // The mixed-case name is recorded in lower case. Starting the next join while this one is
        // pending records this one as "cancelled".
        manager.beginJoin("Left.example.net");
        manager.connectionProxy();
        manager.beginJoin("failed.example.net");
        manager.connectionProxy();
        // The active proxy never falls back, but the failure is recorded all the same.
        assertFalse(manager.prepareFallback("x".repeat(120)));
        manager.beginJoin("ok.example.net");
        manager.connectionProxy();
        // A success ends the pending join, so nothing is left open.
        manager.markConnectionSuccess();
        assertFalse(manager.hasPendingConnection());
        List<ConnectionHistoryEntry> history = manager.history();
        assertEquals(List.of("success ok.example.net 127.0.0.1:1001", "failed failed.example.net 127.0.0.1:1001",
                "cancelled left.example.net 127.0.0.1:1001"), history.stream().map(HistoryStatisticsTest::row).toList());
        assertEquals("x".repeat(87) + "...", history.get(1).detail);
        assertEquals(active.id, history.get(0).proxyId);

        // Twenty more joins with a limit of 20 push out the three earlier entries. Only s19
        // (newest) back to s0 (oldest) remain.
        for (int i = 0; i < 20; i++) {
            manager.beginJoin("s" + i);
            manager.markConnectionSuccess();
        }
        history = manager.history();
        assertEquals(20, history.size());
        assertEquals("s19 s0", history.get(0).server + " " + history.get(19).server);
    }

    @Test
    void statisticsAfterAResetKeepTheHistoryAndZeroTheTestCounts() {
        ProxyManager manager = RulesTest.manager(dir);
        ProxyEntry one = RulesTest.proxy(manager, 1001);
        ProxyEntry two = RulesTest.proxy(manager, 1002);
        one.testsPassed = 4;
        two.testsFailed = 2;
        manager.setServerProxyId("one.example.net", one.id);
        manager.setServerProxyId("two.example.net", two.id);
        // Each new join cancels the one before it, and the last one fails through prepareFallback.
        // That gives 3 attempts, 0 successes and 1 failure, so cancelled joins count as neither.
        // There are 2 unique servers.
        for (String server : List.of("one.example.net", "one.example.net", "two.example.net")) {
            manager.beginJoin(server);
            manager.connectionProxy();
        }
        manager.prepareFallback("refused");
        ProxyManager.StatisticsSnapshot stats = manager.statistics();
        assertEquals("3 0 1 0 2", stats.attempts() + " " + stats.successes() + " " + stats.failures() + " " + stats.successRate()
                + " " + stats.uniqueServers());
        // The first proxy row has 2 attempts and 4 passed tests; the second has 1 attempt and 2
        // failed tests.
        assertEquals("2 4 1 2", stats.proxies().get(0).attempts() + " " + stats.proxies().get(0).testsPassed() + " "
                + stats.proxies().get(1).attempts() + " " + stats.proxies().get(1).testsFailed());

        // Puts the reset in a later millisecond than the three earlier joins, which the statistics
        // after the reset must leave out.
        Game.sleep(5);
        manager.clearStatistics();
        manager.beginJoin("one.example.net");
        manager.connectionProxy();
        manager.markConnectionSuccess();
        // A second manager on the same directory reads from disk. Only the new join counts, at 100
        // %, and the test counters stay at zero. The history keeps all 4 entries: 3 before the
        // reset plus 1 after.
        ProxyManager restarted = RulesTest.manager(dir);
        restarted.load();
        stats = restarted.statistics();
        assertEquals("1 1 100 0 0", stats.attempts() + " " + stats.successes() + " " + stats.successRate() + " "
                + stats.proxies().get(0).testsPassed() + " " + stats.proxies().get(1).testsFailed());
        assertEquals(4, restarted.history().size());
    }
}
