/*
 * Injects at the return of class_2535.method_48311, when a network pipeline has just been built,
 * and puts a Netty proxy handler at the head of the pipeline for the proxy that ProxyManager picks
 * for the connection. When no proxy is picked, it either installs a KillSwitchHandler or only
 * records a notice, depending on the manager's kill-switch check. In every case where it acts, it
 * also sets the join notice shown to the user through ProxyManagerClient.
 */
package de.evrolix.vproxymanager.mixin;

import com.mojang.logging.LogUtils;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.KillSwitchHandler;
import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.config.Translations;

import io.netty.channel.ChannelPipeline;
import io.netty.channel.local.LocalChannel;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.proxy.ProxyHandler;
import io.netty.handler.proxy.Socks4ProxyHandler;
import io.netty.handler.proxy.Socks5ProxyHandler;

import java.net.InetSocketAddress;
import java.util.Optional;

import net.minecraft.class_2535;
import net.minecraft.class_2598;
import net.minecraft.class_8762;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public abstract class ClientConnectionMixin {
    private static final Logger PROXY_MANAGER_LOGGER = LogUtils.getLogger();

    @Inject(method = "method_48311", at = @At("RETURN"))
    private static void proxyManager$addProxyHandler(ChannelPipeline pipeline, class_2598 side, boolean local, class_8762 packetSizeLogger, CallbackInfo ci) {
        // Local connections, LocalChannel pipelines and any side other than class_2598.field_11942
        // are left untouched.
        if (local || pipeline.channel() instanceof LocalChannel || side != class_2598.field_11942) {
            return;
        }

        // The handler name doubles as a marker, so a second pass over the same pipeline does not
        // add a second proxy hop.
        if (pipeline.get("vproxymanager") != null) {
            return;
        }

        ProxyManager manager = ProxyManagerClient.manager();
        Optional<ProxyEntry> selected = manager.connectionProxy();
        selected.ifPresentOrElse(proxy -> {
            ProxyHandler handler = createHandler(proxy);
            // Placed at the head so that the proxy handshake bytes go straight to the socket
            // without passing through the other handlers already in the pipeline.
            pipeline.addFirst("vproxymanager", handler);
            ProxyManagerClient.setJoinNotice(Translations.tr("connection.proxy", proxy.host + ":" + proxy.port));
            PROXY_MANAGER_LOGGER.info("vProxyManager routing connection through {} {}:{}", proxy.type.label(), proxy.host, proxy.port);
        }, () -> {
            if (manager.killSwitchBlocksCurrentConnection()) {
                pipeline.addFirst("vproxymanager-kill-switch", new KillSwitchHandler(Translations.tr("connection.kill_switch")));
                ProxyManagerClient.setJoinNotice(Translations.tr("connection.kill_switch"));
                PROXY_MANAGER_LOGGER.warn("vProxyManager kill switch blocked a direct remote connection");
            } else {
                ProxyManagerClient.setJoinNotice(Translations.tr("connection.no_proxy"));
            }
        });
    }

    private static ProxyHandler createHandler(ProxyEntry proxy) {
        // This constructor tries to resolve the host name right away, on the thread building the
        // pipeline.
        InetSocketAddress address = new InetSocketAddress(proxy.host, proxy.port);
        if (proxy.type == ProxyType.HTTP) {
            return proxy.hasAuth()
                    ? new HttpProxyHandler(address, proxy.username, proxy.password)
                    : new HttpProxyHandler(address);
        }
        // SOCKS4 has no password field, so only the username is passed as the user id.
        if (proxy.type == ProxyType.SOCKS4) {
            return proxy.hasAuth()
                    ? new Socks4ProxyHandler(address, proxy.username)
                    : new Socks4ProxyHandler(address);
        }

        // Any type other than HTTP or SOCKS4 is treated as SOCKS5.
        return proxy.hasAuth()
                ? new Socks5ProxyHandler(address, proxy.username, proxy.password)
                : new Socks5ProxyHandler(address);
    }
}
