package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.ProxyStatus;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static de.evrolix.vproxymanager.ManagerScreenTest.clickBottom;
import static de.evrolix.vproxymanager.ManagerScreenTest.clickConfirm;
import static de.evrolix.vproxymanager.ManagerScreenTest.get;
import static de.evrolix.vproxymanager.ManagerScreenTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImportExportTest {
    private static final String LIST = String.join("\n",
            "# my proxies",
            "127.0.0.1:1081",
            "127.0.0.1:1082:bob:pw2",
            "",
            "carol:cpw@127.0.0.1:1083",
            "socks5://alice:p%3Aa%40ss@127.0.0.1:1084",
            "http://127.0.0.1:1085",
            "(HTTP) 127.0.0.1:1086",
            "not a proxy");

    @BeforeEach
    void setUp() {
        Game.fresh();
    }

    private static void importClipboard(String text) {
        Game.client().field_1774.method_1455(text);
        clickBottom(0, 1);
        clickConfirm(true);
    }

    private static List<String> described(List<ProxyEntry> proxies) {
        return proxies.stream().map(p -> p.type + " " + p.host + ":" + p.port + " " + p.username + " " + p.password).toList();
    }

    @Test
    void autoImportPreviewsTheCountsAndKeepsEachLinesType() throws Exception {
        Game.run(() -> Game.manager().add(new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", 1081, "", "")));
        ProxyManagerScreen screen = open();
        Game.client().field_1774.method_1455(LIST);
        clickBottom(0, 1);
        String summary = "Import: 6 found, 5 new, 1 duplicates, 1 invalid";
        assertEquals(summary, get(get(screen, "confirmDialog"), "line1"));
        assertEquals(1, Game.manager().proxies().size(), "the preview adds nothing");

        clickConfirm(true);
        assertEquals(summary, get(screen, "message"));
        assertEquals(List.of("SOCKS5 127.0.0.1:1081  ", "SOCKS5 127.0.0.1:1082 bob pw2", "SOCKS5 127.0.0.1:1083 carol cpw",
                "SOCKS5 127.0.0.1:1084 alice p:a@ss", "HTTP 127.0.0.1:1085  ", "HTTP 127.0.0.1:1086  "), described(Game.manager().proxies()));
    }

    @Test
    void presetForcesEveryLineToItsType() {
        open();
        for (int click = 0; click < 3; click++) {
            clickBottom(0, 2);
        }
        importClipboard(LIST);
        List<ProxyEntry> proxies = Game.manager().proxies();
        assertEquals(6, proxies.size());
        assertTrue(proxies.stream().allMatch(proxy -> proxy.type == ProxyType.SOCKS4), described(proxies).toString());
    }

    @Test
    void exportWithLoginImportsBackIntoAFreshConfig() {
        List<ProxyEntry> original = List.of(
                new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", 2001, "u@s:er", "p:a@ss w+rd%"),
                new ProxyEntry(ProxyType.HTTP, "127.0.0.1", 2002, "h", "x@y"),
                new ProxyEntry(ProxyType.SOCKS4, "127.0.0.1", 2003, "", ""));
        Game.run(() -> original.forEach(Game.manager()::add));
        List<String> expected = described(original);
        open();
        clickBottom(1, 0);
        assertEquals("socks5://127.0.0.1:2001\nhttp://127.0.0.1:2002\nsocks4://127.0.0.1:2003", Game.client().field_1774.method_1460());
        clickBottom(1, 1);
        String export = Game.client().field_1774.method_1460();

        Game.fresh();
        open();
        importClipboard(export);
        assertEquals(expected, described(Game.manager().proxies()));
    }

    @Test
    void deleteOfflineRemovesExactlyTheOfflineOnesAndTheirRules() throws Exception {
        ProxyEntry online = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", 3001, "", "");
        ProxyEntry offline = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", 3002, "", "");
        ProxyEntry offlineActive = new ProxyEntry(ProxyType.HTTP, "127.0.0.1", 3003, "", "");
        Game.run(() -> {
            for (ProxyEntry entry : List.of(online, offline, offlineActive)) {
                Game.manager().add(entry);
            }
            online.status = ProxyStatus.ONLINE;
            offline.status = ProxyStatus.OFFLINE;
            offlineActive.status = ProxyStatus.OFFLINE;
            Game.manager().setActive(offlineActive);
            Game.manager().setServerProxyId("play.example.net", offline.id);
            Game.manager().setServerProxyId("*.example.org", online.id);
            Game.manager().setServerProxyId("rotate.example.com", ProxyManager.ROTATE_ALL_ID);
        });
        ProxyManagerScreen screen = open();
        clickBottom(0, 5);
        clickConfirm(true);

        assertEquals(Translations.tr("message.removed_offline", 2), get(screen, "message"));
        assertEquals(List.of(online), Game.manager().proxies());
        ProxyManager restarted = Game.call(() -> {
            ProxyManager manager = new ProxyManager();
            manager.load();
            return manager;
        });
        assertEquals(1, restarted.proxies().size());
        assertTrue(restarted.serverProxyId("play.example.net").isEmpty());
        assertEquals(online.id, restarted.serverProxyId("mc.example.org").orElseThrow());
        assertEquals(ProxyManager.ROTATE_ALL_ID, restarted.serverProxyId("rotate.example.com").orElseThrow());
        assertFalse(restarted.activeProxy().isPresent());
    }
}
