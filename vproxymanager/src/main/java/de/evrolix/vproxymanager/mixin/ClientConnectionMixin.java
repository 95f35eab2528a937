/*
 * Inserts a Netty proxy handler at the front of a new client pipeline after method_48311 returns.
 * When no proxy is chosen, it adds a KillSwitchHandler if the manager's kill switch blocks the
 * connection, and otherwise leaves the connection direct. Local channels, sides other than
 * field_11942, pipelines that already hold "vproxymanager", and connections opened while class_500
 * is the current screen are skipped. Each of the three outcomes sets a join notice for
 * ConnectScreenMixin to draw. createHandler builds an HTTP, SOCKS4 or SOCKS5 handler from the
 * entry's type and credentials.
 */
package de.evrolix.vproxymanager.mixin;

import com.mojang.logging.LogUtils;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.KillSwitchHandler;
import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.platform.ProxyEndpointResolver;

import io.netty.channel.ChannelOption;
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
import net.minecraft.class_310;
import net.minecraft.class_500;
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
        // The name check stops a second proxy handler from being added if the hook runs again on
        // the same pipeline.
        if (local || pipeline.channel() instanceof LocalChannel || side != class_2598.field_11942 || pipeline.get("vproxymanager") != null) {
            return;
        }

        // Connections opened while a class_500 screen is current get no handler and no notice.
        if (class_310.method_1551().field_1755 instanceof class_500) {
            return;
        }

        ProxyManager manager = ProxyManagerClient.manager();
        Optional<ProxyEntry> selected = manager.connectionProxy();
        selected.ifPresentOrElse(proxy -> {
            pipeline.channel().config().setOption(ChannelOption.TCP_NODELAY, true);
            ProxyHandler handler = createHandler(proxy);
            // addFirst puts the proxy handshake ahead of every handler that method_48311
            // installed, so game traffic passes through only once the proxy link is up.
            pipeline.addFirst("vproxymanager", handler);
            ProxyManagerClient.setJoinNotice(Translations.tr("connection.proxy", proxy.host + ":" + proxy.port));
            PROXY_MANAGER_LOGGER.info("vProxyManager routing connection through {} {}:{}", proxy.type.label(), proxy.host, proxy.port);
        }, () -> {
            // Reached only when no proxy is chosen; a blocked connection gets the kill-switch
            // handler instead of going direct.
            if (manager.killSwitchBlocksCurrentConnection()) {
                pipeline.addFirst("vproxymanager-kill-switch", new KillSwitchHandler(Translations.tr("connection.kill_switch")));
                ProxyManagerClient.setJoinNotice(Translations.tr("connection.kill_switch"));
                PROXY_MANAGER_LOGGER.warn("vProxyManager kill switch blocked a direct remote connection");
                return;
            }
            ProxyManagerClient.setJoinNotice(Translations.tr("connection.no_proxy"));
        });
    }

    private static ProxyHandler createHandler(ProxyEntry proxy) {
        InetSocketAddress address = ProxyEndpointResolver.cachedOrDefault(proxy);
        if (proxy.type == ProxyType.HTTP) {
            return proxy.hasAuth()
                    ? new HttpProxyHandler(address, proxy.username, proxy.password)
                    : new HttpProxyHandler(address);
        } else if (proxy.type == ProxyType.SOCKS4) {
            // SOCKS4 carries only a user id, so the password is not passed.
            return proxy.hasAuth()
                    ? new Socks4ProxyHandler(address, proxy.username)
                    : new Socks4ProxyHandler(address);
        } else {
            // Any type other than HTTP and SOCKS4 gets a SOCKS5 handler.
            return proxy.hasAuth()
                    ? new Socks5ProxyHandler(address, proxy.username, proxy.password)
                    : new Socks5ProxyHandler(address);
        }
    }
}
