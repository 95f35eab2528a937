/*
 * Tests the proxy tester against local SOCKS5, SOCKS4 and HTTP proxies, checking status, latency,
 * error text and pass or fail counts. A shared target socket accepts and closes every connection,
 * and setUp points the manager's test host and port at it. The local proxies record the host:port
 * they were asked to reach, so each test can check that the tunnel aimed at that target. Tests
 * either call ProxyTester.test and wait for its completion callback, or click the manager screen
 * and poll its private message field until the expected text appears.
 */
package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyStatus;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.net.ProxyTester;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_442;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Manager panel 806x448 at (24, 16): rows 46 px apart from y 166, a row's Test button at x 662..710,
 * y row + 8..32.
 */
class ProxyTesterTest {
    /**
     * Opened once before all tests and closed after them, so its port stays the same for the whole
     * class.
     */
    private static ServerSocket target;

    /** The test target: closes each connection at once, so the ping falls back to the tunnel time without waiting. */
    static ServerSocket closingTarget() throws IOException {
        // Port 0 lets the system choose a free port, and binding to the loopback address keeps the
        // target reachable only from this machine.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    // Each connection is closed right after it is accepted. An IOException, such
                    // as the one accept throws once the server is closed, ends the loop.
                    server.accept().close();
                } catch (IOException ignored) {
                    return;
                }
            }
        }, "test target");
        // A daemon thread cannot keep the JVM alive, even if the socket is never closed.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /**
     * Binds a free loopback port and closes it before returning, so a later connection to that
     * port is refused unless something else binds it first.
     */
    static int deadPort() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return server.getLocalPort();
        }
    }

    @BeforeAll
    static void openTarget() throws IOException {
        target = closingTarget();
    }

    @AfterAll
    static void closeTarget() throws IOException {
        target.close();
    }

    @BeforeEach
    void setUp() {
        Game.fresh();
        Game.run(() -> {
            // Every test the manager runs is aimed at the closing target, which the local proxies
            // then connect to on its behalf.
            Game.manager().settings().testHost = "127.0.0.1";
            Game.manager().settings().testPort = target.getLocalPort();
        });
    }

    private static ProxyEntry add(ProxyType type, int port, String user, String pass) {
        ProxyEntry entry = new ProxyEntry(type, "127.0.0.1", port, user, pass);
        Game.run(() -> Game.manager().add(entry));
        return entry;
    }

    private static void test(ProxyEntry entry) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The callback completes the future. get throws a TimeoutException after 10 seconds, so a
        // callback that never fires fails the test instead of hanging it.
        ProxyTester.test(entry, () -> done.complete(null));
        done.get(10, TimeUnit.SECONDS);
    }

    private static void openManager() {
        // Game.settle runs before any click lands on the fixed coordinates given in the class
        // comment.
        Game.run(() -> Game.client().method_1507(new ProxyManagerScreen(new class_442())));
        Game.settle();
    }

    private static String message() {
        return Game.call(() -> {
            try {
                // message is private, so it is read by reflection on the game thread. A missing
                // field becomes an IllegalStateException that fails the test.
                Field field = ProxyManagerScreen.class.getDeclaredField("message");
                field.setAccessible(true);
                return (String) field.get(Game.client().field_1755);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        });
    }

    @Test
    void testButtonShowsTheLatencyAndRefreshKeyTestsAllWithTheirReasons() throws Exception {
        try (LocalProxy proxy = new LocalProxy(LocalProxy.Kind.SOCKS5, "user", "secret", false);
                LocalServer silent = new LocalServer()) {
            ProxyEntry online = add(ProxyType.SOCKS5, proxy.port(), "user", "secret");
            ProxyEntry dead = add(ProxyType.SOCKS5, deadPort(), "", "");
            ProxyEntry stuck = add(ProxyType.SOCKS5, silent.port(), "", "");
            openManager();
            // x 686 is the middle of the Test button's 662..710, and y 186 falls in the first
            // row's 174..198. Only the online entry is tested by this click.
            Game.click(686, 166 + 20);
            // The pattern only waits for the "(SOCKS5) host:port: Nms" shape. The next line then
            // checks the exact text against the entry's name and latency.
            Game.await(() -> message().matches("\\(SOCKS5\\) 127\\.0\\.0\\.1:\\d+: \\d+ms"), 10_000, "the row's test");
            assertEquals(online.displayName() + ": " + online.latencyMs + "ms", message());
            assertEquals(ProxyStatus.ONLINE, online.status);
            assertEquals("127.0.0.1:" + target.getLocalPort(), proxy.targets.get(0));
            // Only the clicked row was tested, so dead keeps its unknown status.
            assertEquals(ProxyStatus.UNKNOWN, dead.status);

            Game.key(GLFW.GLFW_KEY_R, 0);
            // The manager has drawn frames meanwhile; a proxy whose test still runs is shown as testing.
            assertEquals(ProxyStatus.TESTING, stuck.status);
            // The silent server never answers, so stuck stays in testing until its socket is
            // closed here. Closing it makes that test fail and lets the refresh finish.
            silent.close();
            Game.await(() -> message().equals("Test done: 1/3 online"), 10_000, "the refresh");
            assertEquals(ProxyStatus.OFFLINE, dead.status);
            assertEquals("Connection refused", dead.lastError);
            assertEquals(-1L, dead.latencyMs);
            assertEquals(ProxyStatus.OFFLINE, stuck.status);
            // One pass comes from the row click and one from the refresh.
            assertEquals(2, online.testsPassed);
        }
    }

    @Test
    void socks5Socks4AndHttpWithLoginAreOnlineWithALatency() throws Exception {
        // The SOCKS4 proxy takes a user but no password. Its entry therefore has an empty
        // password, yet it still counts as using a login like the other two.
        try (LocalProxy socks5 = new LocalProxy(LocalProxy.Kind.SOCKS5, "user", "secret", false);
                LocalProxy socks4 = new LocalProxy(LocalProxy.Kind.SOCKS4, "user", null, false);
                LocalProxy http = new LocalProxy(LocalProxy.Kind.HTTP, "user", "secret", false)) {
            ProxyEntry[] entries = {
                new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", socks5.port(), "user", "secret"),
                new ProxyEntry(ProxyType.SOCKS4, "127.0.0.1", socks4.port(), "user", ""),
                new ProxyEntry(ProxyType.HTTP, "127.0.0.1", http.port(), "user", "secret")
            };
            for (ProxyEntry entry : entries) {
                test(entry);
                assertEquals(ProxyStatus.ONLINE, entry.status, entry.displayName() + " " + entry.lastError);
                assertTrue(entry.latencyMs >= 0);
                assertTrue(entry.useAuth);
            }
            // Each proxy must have been asked for the target's address, which shows that the
            // tunnel went through it to the target.
            for (LocalProxy proxy : new LocalProxy[] {socks5, socks4, http}) {
                assertEquals("127.0.0.1:" + target.getLocalPort(), proxy.targets.get(0));
            }
        }
    }

    @Test
    void failuresGoOfflineWithTheirReason() throws Exception {
        try (LocalProxy socks5 = new LocalProxy(LocalProxy.Kind.SOCKS5, "user", "secret", false);
                LocalProxy socks4 = new LocalProxy(LocalProxy.Kind.SOCKS4, "user", null, false);
                LocalProxy http = new LocalProxy(LocalProxy.Kind.HTTP, "user", "secret", false)) {
            assertOffline(new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", deadPort(), "", ""), "Connection refused");
            // A wrong login is retried without one; this proxy refuses that too, so the login stays on.
            ProxyEntry wrongLogin = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", socks5.port(), "user", "wrong");
            assertOffline(wrongLogin, "SOCKS5 auth rejected");
            assertTrue(wrongLogin.useAuth);
            assertOffline(new ProxyEntry(ProxyType.SOCKS4, "127.0.0.1", socks4.port(), "other", ""), "SOCKS4 connect rejected");
            assertOffline(new ProxyEntry(ProxyType.HTTP, "127.0.0.1", http.port(), "user", "wrong"), "HTTP CONNECT rejected");
            // The proxy itself works, but the target port now refuses. The SOCKS5 reply is
            // therefore a rejection, shown with its reply code in brackets.
            int port = deadPort();
            Game.run(() -> Game.manager().settings().testPort = port);
            assertOffline(new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", socks5.port(), "user", "secret"), "SOCKS5 connect rejected (5)");
        }
    }

    /**
     * Every entry checked here is new, so one failed test gives testsFailed exactly 1 and sets
     * latency to -1.
     */
    private static void assertOffline(ProxyEntry entry, String reason) throws Exception {
        test(entry);
        assertEquals(ProxyStatus.OFFLINE, entry.status);
        assertEquals(reason, entry.lastError);
        assertEquals(-1L, entry.latencyMs);
        assertEquals(1, entry.testsFailed);
    }

    @Test
    void rejectedSocks5LoginWithNoAuthAllowedIsUsedWithoutLogin() throws Exception {
        // The last argument true lets this proxy accept a connection with no login. After the
        // login is rejected, the retry without one succeeds and useAuth is turned off.
        try (LocalProxy proxy = new LocalProxy(LocalProxy.Kind.SOCKS5, "user", "secret", true)) {
            ProxyEntry entry = add(ProxyType.SOCKS5, proxy.port(), "user", "secret");
            openManager();
            Game.click(686, 166 + 20);
            Game.await(() -> message().equals("Online without login (login was rejected)"), 10_000, "the test");
            assertEquals(ProxyStatus.ONLINE, entry.status);
            assertFalse(entry.useAuth);
            assertEquals("127.0.0.1:" + target.getLocalPort(), proxy.targets.get(0));
        }
    }

    @Test
    void cooldownStartsAtTheSecondFailureInARow() throws Exception {
        // The dead port fails first, giving 1 failure in a row and no cooldown. The live proxy
        // then passes, which resets the run, and the dead port fails again, 1 in a row. A fourth
        // test makes 2 failures in a row, and the cooldown starts.
        try (LocalProxy proxy = LocalProxy.open(LocalProxy.Kind.SOCKS5)) {
            ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", deadPort(), "", "");
            test(entry);
            assertFalse(entry.isCoolingDown());
            int dead = entry.port;
            entry.port = proxy.port();
            test(entry);
            assertEquals(ProxyStatus.ONLINE, entry.status);
            entry.port = dead;
            test(entry);
            assertFalse(entry.isCoolingDown());
            test(entry);
            assertTrue(entry.isCoolingDown());
            // The cooldown has only just started, so a little under 600 seconds remain; the margin
            // allows for the time since the failure.
            assertTrue(entry.cooldownSeconds() > 590 && entry.cooldownSeconds() <= 600, "" + entry.cooldownSeconds());
        }
    }
}
