/*
 * Checks the client tick's automatic proxy refresh end to end. Six SOCKS5 entries are set up so
 * that only two are due: one behind a live local proxy and one on a dead port. The settings point
 * tests at a local target with a five-minute interval, and a player is set. After a settle, the
 * static next-run time is read by reflection and forced into the past. The test then polls the
 * player's message for the summary, checks which entries were tested and where the live proxy
 * connected, and checks that the next run moved about an interval ahead.
 */
package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyStatus;
import de.evrolix.vproxymanager.config.ProxyType;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import net.minecraft.class_746;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoRefreshTest {
    @BeforeEach
    void setUp() {
        // Wipes the config files and reloads defaults, so proxies left over from another test
        // cannot add to the "1/2 online" count.
        Game.fresh();
    }

    /**
     * Opens a private field by reflection, both for the static nextAutoRefreshAt on
     * ProxyManagerClient and for the player's message field.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static ProxyEntry add(int port, ProxyStatus status, long lastTestedAt) {
        ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", port, "", "");
        // The status and last test time are set in the same game-thread task as the add, so no
        // tick in between sees the entry with other values.
        Game.run(() -> {
            Game.manager().add(entry);
            entry.status = status;
            entry.lastTestedAt = lastTestedAt;
        });
        return entry;
    }

    @Test
    void dueProxiesAreTestedOnTheTickAndTheNoticeSaysHowManyAreOnline() throws Exception {
        // The target socket's port becomes the test port, and the proxy's targets list records
        // where it was asked to connect.
        try (ServerSocket target = ProxyTesterTest.closingTarget(); LocalProxy proxy = LocalProxy.open(LocalProxy.Kind.SOCKS5)) {
            long now = System.currentTimeMillis();
            int dead = ProxyTesterTest.deadPort();
            ProxyEntry online = add(proxy.port(), ProxyStatus.UNKNOWN, 0L);
            ProxyEntry offline = add(dead, ProxyStatus.UNKNOWN, 0L);
            // Not due: online and tested a minute ago, offline for less than two intervals, cooling down, off.
            ProxyEntry recent = add(dead + 1, ProxyStatus.ONLINE, now - 60_000L);
            // Six minutes is more than one five-minute interval but less than two, the window the
            // comment above treats as not yet due for an offline entry.
            ProxyEntry stillOffline = add(dead + 2, ProxyStatus.OFFLINE, now - 6 * 60_000L);
            ProxyEntry cooling = add(dead + 3, ProxyStatus.UNKNOWN, 0L);
            ProxyEntry off = add(dead + 4, ProxyStatus.UNKNOWN, 0L);
            Field next = field(ProxyManagerClient.class, "nextAutoRefreshAt");
            Game.run(() -> {
                Game.manager().settings().testHost = "127.0.0.1";
                Game.manager().settings().testPort = target.getLocalPort();
                Game.manager().settings().autoRefreshMinutes = 5;
                cooling.cooldownUntil = now + 60_000L;
                off.setEnabled(false);
                // The notice is read back from this player's message field, so a player must exist
                // before the refresh runs.
                Game.client().field_1724 = new class_746(Game.client());
            });
            // Lets at least two ticks pass, enough for the tick handler to schedule the first run.
            Game.settle();
            // The first tick only schedules the run an interval ahead; then the interval is made to have passed.
            assertTrue((long) next.get(null) >= now + 5 * 60_000L);
            assertEquals(ProxyStatus.UNKNOWN, online.status);
            Game.run(() -> {
                try {
                    // One millisecond in the past, so the next tick finds the run due.
                    next.set(null, System.currentTimeMillis() - 1);
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            });
            Field message = field(class_746.class, "message");
            // Polls for up to 10 s; "1/2" counts only the two due entries, of which only the one
            // behind the live proxy answers.
            Game.await(() -> {
                try {
                    return "[vProxyManager] Test done: 1/2 online".equals(message.get(Game.client().field_1724));
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }, 10_000, "the auto refresh notice");
            assertEquals(ProxyStatus.ONLINE, online.status);
            assertEquals(ProxyStatus.OFFLINE, offline.status);
            // The proxy's first recorded connection went to the configured test host and port, so
            // the test really went through the proxy.
            assertEquals("127.0.0.1:" + target.getLocalPort(), proxy.targets.get(0));
            for (ProxyEntry untouched : new ProxyEntry[] {recent, stillOffline, cooling, off}) {
                // Zero passed plus failed tests proves no test ran on these four; the display name
                // becomes the failure message.
                assertEquals(0, untouched.testsPassed + untouched.testsFailed, untouched.displayName());
            }
            // Four minutes rather than five leaves slack for the time this test itself has taken.
            assertTrue((long) next.get(null) > System.currentTimeMillis() + 4 * 60_000L);
        }
    }
}
