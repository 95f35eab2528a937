/*
 * Tests UpdateChecker against a local HTTP server that serves a JSON file describing a project and
 * its versions. UpdateChecker.API_PROPERTY points at that server during each test and is restored
 * afterwards. serve rewrites the file for each scenario but starts the server only once per test,
 * and check runs a forced check and waits for its callback. The tests cover version comparison and
 * failure states, the manager screen's update badge and Discord strip opening URLs, and a check
 * started by turning update checks on in settings.
 */
package de.evrolix.vproxymanager;

import com.sun.net.httpserver.HttpServer;
import de.evrolix.vproxymanager.net.UpdateChecker;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;
import de.evrolix.vproxymanager.ui.ProxySettingsScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.modrinth.ModrinthApiStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateCheckerTest {
    /**
     * The property's value before each test. serve overwrites it, so tearDown puts it back.
     */
    private final String api = System.getProperty(UpdateChecker.API_PROPERTY);
    private HttpServer server;
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        Game.fresh();
        // Waits up to 10 s for any check still running, so its result cannot overwrite the states
        // these tests assert.
        Game.await(() -> UpdateChecker.state() != UpdateChecker.State.CHECKING, 10_000, "a running check");
    }

    @AfterEach
    void tearDown() throws Exception {
        if (server != null) {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
        System.setProperty(UpdateChecker.API_PROPERTY, api);
    }

    /** Serves the project with the given versions: pairs of number and date. */
    private void serve(String slug, String... versions) throws Exception {
        // Each number/date pair becomes one entry with version_number and date_published, with the
        // date given a fixed noon UTC time. With no versions the list is empty.
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < versions.length; i += 2) {
            list.append(i == 0 ? "" : ",").append("{\"version_number\":\"").append(versions[i])
                    .append("\",\"date_published\":\"").append(versions[i + 1]).append("T12:00:00Z\"}");
        }
        // The file is rewritten on every call, but the server starts only on the first. Later
        // serve calls in the same test rely on the running server reading the rewritten file.
        Path data = Files.writeString(dir.resolve("api.json"), "{\"project\":{\"id\":\"p1\",\"slug\":\"" + slug
                + "\",\"discord_url\":\"https://discord.gg/t1\"},\"versions\":[" + list + "]}");
        if (server == null) {
            // Port 0 takes a free port, which is read back to build the API base URL ending in
            // /v2.
            server = ModrinthApiStandIn.start(0, data);
            System.setProperty(UpdateChecker.API_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
        }
    }

    private static UpdateChecker.State check() throws Exception {
        // check(true, ...) must report that a check started, and the callback must fire within 10
        // s. The state is read only after that.
        CountDownLatch done = new CountDownLatch(1);
        assertTrue(UpdateChecker.check(true, done::countDown));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return UpdateChecker.state();
    }

    /** Runs the clicks and returns what the game printed meanwhile. */
    private static String printed(Runnable clicks) {
        // Swaps System.out for a buffer while the clicks run, to capture the "Opening URL:" lines
        // the game prints. The finally block restores the original stream even if a click throws.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            clicks.run();
        } finally {
            System.setOut(original);
        }
        return out.toString();
    }

    @Test
    void updateBadgeChecksThenOpensTheProjectPageAndTheStripOpensDiscord() throws Exception {
        // A wrong slug makes the first check fail, so the badge starts in the failed state.
        serve("another");
        assertEquals(UpdateChecker.State.FAILED, check());
        serve("vproxymanager", "1.5.0", "2025-06-01");
        Game.run(() -> Game.client().method_1507(new ProxyManagerScreen(null)));
        Game.settle();
        // Manager panel 806x448 at (24, 16): the update badge ends at x 808, y 71..89.
        Game.click(798, 80);
        Game.await(() -> UpdateChecker.state() == UpdateChecker.State.UPDATE_AVAILABLE, 10_000, "the update");
        // badgeColor returns the argument that matches the state: the second for an available
        // update. The other tests show the first for up to date and the third for failed.
        assertEquals(2, UpdateChecker.badgeColor(1, 2, 3, 4));
        // Once an update is known, the same click opens the project page built from the slug.
        assertTrue(printed(() -> Game.click(798, 80)).contains("Opening URL: https://modrinth.com/mod/vproxymanager\n"));

        // A new screen shows the Discord strip (y 364..387) again instead of the last message.
        Game.run(() -> Game.client().method_1507(new ProxyManagerScreen(null)));
        Game.settle();
        // (421, 375) lies inside the strip, and the URL it opens comes from the project's
        // discord_url.
        assertTrue(printed(() -> Game.click(421, 375)).contains("Opening URL: https://discord.gg/t1\n"));
    }

    @Test
    void checkComparesTheNewestPublishedVersionAndReportsFailures() throws Exception {
        // The installed version is 1.4.0 (fabric.mod.json). The newest by date counts, compared by number.
        serve("vproxymanager", "1.9.0", "2025-01-01", "1.4.0", "2025-05-01");
        // 1.9.0 is higher but was published earlier, so the newest by date is 1.4.0 and the state
        // is UP_TO_DATE.
        assertEquals(UpdateChecker.State.UP_TO_DATE, check());
        assertEquals(1, UpdateChecker.badgeColor(1, 2, 3, 4));
        serve("vproxymanager", "1.10.0", "2025-06-01", "1.3.0", "2025-02-01");
        // The newest by date is 1.10.0. Compared by number rather than as text, it is above 1.4.0,
        // whereas as text "1.10.0" would sort before "1.4.0".
        assertEquals(UpdateChecker.State.UPDATE_AVAILABLE, check());
        assertEquals("Update available: 1.10.0 (installed 1.4.0)", UpdateChecker.summary());

        serve("another", "1.5.0", "2025-06-01");
        // The server answers 404 for a slug other than vproxymanager, and the summary carries the
        // status code.
        assertEquals(UpdateChecker.State.FAILED, check());
        assertEquals("Update check failed: HTTP 404", UpdateChecker.summary());
        // With the server stopped the request cannot connect. Only the summary's prefix is fixed,
        // since the rest comes from the failure.
        server.stop(0);
        server = null;
        assertEquals(UpdateChecker.State.FAILED, check());
        assertEquals(3, UpdateChecker.badgeColor(1, 2, 3, 4));
        assertTrue(UpdateChecker.summary().matches("Update check failed: .+"), UpdateChecker.summary());
    }

    @Test
    void turningUpdateChecksOnInSettingsStartsACheck() throws Exception {
        // Starting from FAILED means that reaching UP_TO_DATE proves a fresh check ran.
        serve("another");
        assertEquals(UpdateChecker.State.FAILED, check());
        serve("vproxymanager", "1.4.0", "2025-06-01");
        Game.run(() -> Game.client().method_1507(new ProxySettingsScreen(null)));
        Game.settle();
        // Settings panel 500x450 at (177, 15): the update checks toggle is at x 575..651, y 157..179.
        Game.click(613, 168);
        Game.await(() -> UpdateChecker.state() == UpdateChecker.State.UP_TO_DATE, 10_000, "the check");
        assertTrue(SettingsScreensTest.saved().get("updateChecks").getAsBoolean());
    }
}
