package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyType;

import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_9112;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JoinTest {
    @BeforeEach
    void setUp() {
        Game.fresh();
    }

    static void join(String address) {
        Game.run(() -> {
            class_500 screen = new class_500(new class_442());
            Game.client().method_1507(screen);
            class_412.method_36877(screen, Game.client(), class_639.method_2950(address), new class_642("Test", address), false, new class_9112());
        });
    }

    @Test
    void joinThroughSocks5ReachesTheServerOnlyThroughTheProxy() throws Exception {
        try (LocalServer server = new LocalServer(); LocalProxy proxy = LocalProxy.open(LocalProxy.Kind.SOCKS5)) {
            ProxyEntry entry = new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", proxy.port(), "", "");
            Game.run(() -> {
                Game.manager().add(entry);
                Game.manager().setActive(entry);
            });
            join(server.address());
            Game.await(() -> Game.client().field_1724 != null, 10_000, "the join");
            assertNull(Game.client().field_1755);
            assertEquals(proxy.tunnelPorts, server.remotePorts);
            assertEquals(1, server.remotePorts.size());
        }
    }
}
