/*
 * Tests the server rules of ProxyManager. It covers matching an address to an exact or wildcard
 * rule, replacing and saving rules, what the rule simulator reports, and when the kill switch
 * blocks a join. It also covers how rotation and fallback pick a join's proxy. Most tests build
 * their own manager with its config in a temporary directory, so neither rules nor saves touch the
 * shared game state. One test instead drives the simulator screen in the running game and reads
 * the outcome from a pixel's colour.
 */
package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;
import de.evrolix.vproxymanager.ui.RuleSimulatorScreen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_442;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest {
    /**
     * JUnit creates a new directory for each test, so every manager(dir) starts with no saved
     * config. A second manager on the same dir sees what the first one saved.
     */
    @TempDir
    Path dir;

    /** A manager of its own, with its config in the temporary directory. */
    static ProxyManager manager(Path dir) {
        // game.dir points at dir only while the constructor runs and is restored in finally, so
        // later code in the same JVM keeps the shared game directory.
        String gameDir = System.getProperty("game.dir");
        System.setProperty("game.dir", dir.toString());
        try {
            return new ProxyManager();
        } finally {
            System.setProperty("game.dir", gameDir);
        }
    }

    static ProxyEntry proxy(ProxyManager manager, int port) {
        ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", port, "", "");
        manager.add(entry);
        return entry;
    }

    private static String simulated(ProxyManager manager, String address) {
        ProxyManager.RuleSimulation simulation = manager.simulateRule(address);
        // The parts are joined with single spaces, so an empty key or label leaves two spaces in a
        // row. With no rule key and no label, "global" and "unavailable_direct" give "global
        // unavailable_direct".
        return simulation.ruleType() + " " + simulation.ruleKey() + " " + simulation.proxyLabel() + " " + simulation.outcome();
    }

    /** Panel 620x340 at (117, 70): address field y 133..155, outcome stripe x 134..137 from y 167, kill switch at (133, 376). */
    @Test
    void simulatorScreenShowsTheOutcomeOfTheTypedAddress() {
        Game.fresh();
        ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", 1080, "", "");
        Game.run(() -> {
            Game.manager().add(entry);
            Game.manager().setServerProxyId("*.example.net", entry.id);
            Game.client().method_1507(new ProxyManagerScreen(new class_442()));
        });
        Game.settle();
        Game.click(36 + 2 * 112 + 53, 440);
        // The click must have replaced the manager screen with the simulator.
        assertInstanceOf(RuleSimulatorScreen.class, Game.client().field_1755);
        // The point (400, 144) lies inside the address field's y range 133..155. Ctrl+A selects
        // the field's text, so the typed address replaces it.
        Game.click(400, 144);
        Game.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        Game.type("Hub.example.net");
        // Hub.example.net, despite its capital letter, still matches the *.example.net rule, so
        // the stripe shows the colour awaited for the proxy outcome.
        Game.await(() -> stripe() == 0x47E58F, 2000, "the proxy outcome");
        Game.key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        Game.type("other.org");
        // other.org has no rule and no proxy is active, so the outcome is unavailable.
        Game.await(() -> stripe() == 0xFF4264, 2000, "the unavailable outcome");
        // This click turns the kill switch on, which turns the same unmatched address into the
        // blocked outcome.
        Game.click(200, 387);
        assertTrue(Game.manager().settings().killSwitch);
        Game.await(() -> stripe() == 0xFFCA5C, 2000, "the blocked outcome");
    }

    private static int stripe() {
        // The point (135, 200) is inside the stripe's x range 134..137 and below its top at y 167.
        // The mask drops the alpha byte before comparing colours.
        return Game.client().frame().getRGB(135, 200) & 0xFFFFFF;
    }

    @Test
    void exactRuleWinsOverWildcardsAndTheMostSpecificWildcardWins() {
        ProxyManager manager = manager(dir);
        ProxyEntry any = proxy(manager, 1001);
        ProxyEntry wide = proxy(manager, 1002);
        ProxyEntry narrow = proxy(manager, 1003);
        ProxyEntry exact = proxy(manager, 1004);
        manager.setServerProxyId("*", any.id);
        manager.setServerProxyId("*.example.net", wide.id);
        manager.setServerProxyId("*.mc.example.net", narrow.id);
        manager.setServerProxyId("Play.MC.example.net:25565", exact.id);
        // The exact key is stored trimmed and lower-cased, so a mixed-case lookup with a leading
        // space still finds it. The port is part of the key.
        assertEquals(Optional.of("play.mc.example.net:25565"), manager.serverRuleKey(" play.mc.Example.net:25565"));
        // Port 25566 misses the exact rule. Of the two wildcards that match, the longer
        // *.mc.example.net wins over *.example.net.
        assertEquals(Optional.of("*.mc.example.net"), manager.serverRuleKey("play.mc.example.net:25566"));
        assertEquals(Optional.of("*.example.net"), manager.serverRuleKey("hub.example.net"));
        assertEquals(Optional.of("*"), manager.serverRuleKey("other.org"));
        // A join looks its server up the same way.
        manager.beginJoin("hub.mc.example.net:25565");
        assertEquals(narrow, manager.connectionProxy().orElseThrow());
        // The suggestion drops the first label and the port.
        assertEquals("*.example.net", manager.suggestedWildcard("play.example.net:25565"));
    }

    @Test
    void replacingARuleOnEditDropsTheOldKeyAndStoresTheNewOne() {
        ProxyManager manager = manager(dir);
        ProxyEntry entry = proxy(manager, 1001);
        manager.setServerProxyId("old.example.net", entry.id);
        manager.replaceServerRule("old.example.net", "*.example.net", entry.id);
        assertEquals(Optional.of("*.example.net"), manager.serverRuleKey("old.example.net"));
        manager.replaceServerRule("*.example.net", "new.example.net", ProxyManager.DIRECT_PROXY_ID);
        assertEquals(Optional.empty(), manager.serverRuleKey("old.example.net"));
        // A second manager on the same dir loads the saved rules, which shows that the replacement
        // was written to disk.
        ProxyManager restarted = manager(dir);
        restarted.load();
        assertEquals(Optional.of(ProxyManager.DIRECT_PROXY_ID), restarted.serverProxyId("new.example.net"));
        assertEquals(Optional.empty(), restarted.serverRuleKey("old.example.net"));
        // Setting a rule to the global id removes it, even when the old and new keys are the same.
        manager.replaceServerRule("new.example.net", "new.example.net", ProxyManager.GLOBAL_PROXY_ID);
        assertEquals(Optional.empty(), manager.serverRuleKey("new.example.net"));
    }

    @Test
    void simulatorGivesEachOutcomeAndRuleType() {
        ProxyManager manager = manager(dir);
        ProxyEntry entry = proxy(manager, 1001);
        String label = entry.displayName();
        manager.setServerProxyId("a.example.net", entry.id);
        manager.setServerProxyId("*.direct.net", ProxyManager.DIRECT_PROXY_ID);
        assertEquals("exact a.example.net " + label + " proxy", simulated(manager, "A.example.net"));
        assertEquals("wildcard *.direct.net  direct", simulated(manager, "play.direct.net"));
        assertEquals("global   unavailable_direct", simulated(manager, "other.org"));
        // With an active proxy, an address that matches no rule goes through that proxy as a
        // global outcome.
        manager.setActive(entry);
        assertEquals("global  " + label + " proxy", simulated(manager, "other.org"));
        manager.clearActive();
        // The kill switch turns "global without a proxy" into blocked. A rule that says direct
        // still connects directly.
        manager.settings().killSwitch = true;
        assertEquals("global   blocked", simulated(manager, "other.org"));
        assertEquals("wildcard *.direct.net  direct", simulated(manager, "play.direct.net"));
    }

    @Test
    void killSwitchBlocksAJoinWithoutProxyUnlessItsRuleSaysNoProxy() {
        ProxyManager manager = manager(dir);
        manager.setServerProxyId("*.direct.net", ProxyManager.DIRECT_PROXY_ID);
        manager.settings().killSwitch = true;
        manager.beginJoin("play.direct.net");
        assertEquals(Optional.empty(), manager.connectionProxy());
        // A connection that is direct by rule is not blocked, even with the kill switch on.
        assertFalse(manager.killSwitchBlocksCurrentConnection());
        manager.beginJoin("other.org");
        assertEquals(Optional.empty(), manager.connectionProxy());
        assertTrue(manager.killSwitchBlocksCurrentConnection());
        // Turning the kill switch off lifts the block at once, without a new join.
        manager.settings().killSwitch = false;
        assertFalse(manager.killSwitchBlocksCurrentConnection());
    }

    @Test
    void simulatorShowsTheNextJoinsProxyWithoutMovingTheRotation() {
        ProxyManager manager = manager(dir);
        ProxyEntry first = proxy(manager, 1001);
        ProxyEntry second = proxy(manager, 1002);
        manager.setServerProxyId("*.example.net", ProxyManager.ROTATE_ALL_ID);
        List<String> joined = new ArrayList<>();
        // Each round simulates twice and gets the same label, so simulating does not move the
        // rotation. The join that follows then uses that label. With two proxies, three joins give
        // first, second, first.
        for (int i = 0; i < 3; i++) {
            String shown = manager.simulateRule("play.example.net").proxyLabel();
            assertEquals(shown, manager.simulateRule("play.example.net").proxyLabel());
            manager.beginJoin("play.example.net");
            joined.add(manager.connectionProxy().orElseThrow().displayName());
            assertEquals(shown, joined.get(i));
        }
        assertEquals(List.of(first.displayName(), second.displayName(), first.displayName()), joined);

        // Both proxies fail in one join chain; a join started afterwards begins a new chain.
        manager.beginJoin("play.example.net");
        manager.connectionProxy();
        // true means another proxy remains in this join chain. markNextJoinAsFallback makes the
        // next join continue the same chain, so when its second proxy fails nothing is left and
        // false is returned.
        assertTrue(manager.prepareFallback("refused"));
        manager.markNextJoinAsFallback();
        manager.beginJoin("play.example.net");
        manager.connectionProxy();
        assertFalse(manager.prepareFallback("refused"));
        // After the chain ends, the simulation again predicts exactly the proxy that the next join
        // gets.
        String shown = simulated(manager, "play.example.net");
        manager.beginJoin("play.example.net");
        assertEquals(shown, "wildcard *.example.net " + manager.connectionProxy().orElseThrow().displayName() + " proxy");
    }
}
