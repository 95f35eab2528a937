/*
 * Chooses a concrete IP for proxy entries whose host is one of the two gateway names in
 * isDecodoIspGateway, and returns other hosts unchanged. It TCP-probes a set of candidate
 * addresses one after another and keeps the quickest. Results go into a static cache keyed by host
 * and port, and how long they stay there depends on the measured latency. The winner can also be
 * written into the ProxyEntry's preferredGateway fields, where it acts as a saved gateway for
 * later calls. cachedOrDefault is the cheap path: it tries the cache, then a fast saved gateway,
 * and only then refreshForTest, which probes.
 */
package de.evrolix.vproxymanager.platform;

import de.evrolix.vproxymanager.config.ProxyEntry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProxyEndpointResolver
{
    /**
     * A fast result (at most FAST_GATEWAY_MS) is cached for six hours. A slow one is cached for
     * only thirty seconds, so a better gateway is probed again soon. Saved gateways on an entry
     * stay valid for seven days.
     */
    private static final long FAST_CACHE_TTL_MS = 6L * 60L * 60L * 1000L;
    private static final long SLOW_CACHE_TTL_MS = 30L * 1000L;
    private static final long SAVED_GATEWAY_TTL_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final long FAST_GATEWAY_MS = 75L;
    /**
     * This is the timeout per candidate. Because probes run in sequence, each unreachable
     * candidate can add up to 1.2 s to a refresh.
     */
    private static final int PROBE_TIMEOUT_MS = 1_200;
    private static final List<String> DECODO_EU_INGRESS_CANDIDATES = List.of(
        "185.111.111.38",
        "185.111.111.40",
        "185.111.111.44"
    );
    /**
     * Keys have the form "normalized-host:port". Writes happen under the class lock, and reads in
     * the fast paths happen without it.
     */
    private static final Map<String, CachedAddress> CACHE = new ConcurrentHashMap<>();

    private ProxyEndpointResolver()
    {
    }

    public static InetSocketAddress refreshForTest(ProxyEntry proxy)
    {
        String host = normalized(proxy.host);
        if (!isDecodoIspGateway(host))
        {
            // Built from the raw host string, so ordinary name resolution applies and nothing is
            // cached.
            return new InetSocketAddress(proxy.host, proxy.port);
        }

        long now = System.currentTimeMillis();
        String cacheKey = cacheKey(host, proxy.port);
        CachedAddress cached = CACHE.get(cacheKey);
        if (cached != null && cached.expiresAt > now)
        {
            return new InetSocketAddress(cached.address, proxy.port);
        }

        // The cache is checked again under the lock, so threads that missed at the same time wait
        // here and reuse one probe round instead of each probing.
        synchronized (ProxyEndpointResolver.class)
        {
            cached = CACHE.get(cacheKey);
            if (cached != null && cached.expiresAt > now)
            {
                return new InetSocketAddress(cached.address, proxy.port);
            }

            GatewaySelection fastest = findFastest(proxy, host, proxy.port);
            if (fastest == null)
            {
                // Clearing the entry makes the next call probe again, and the raw hostname is
                // returned as a fallback.
                CACHE.remove(cacheKey);
                return new InetSocketAddress(proxy.host, proxy.port);
            }

            // For example, a 60 ms winner is cached for six hours, and a 200 ms winner for thirty
            // seconds.
            long cacheTtl = fastest.latencyMs <= FAST_GATEWAY_MS ? FAST_CACHE_TTL_MS : SLOW_CACHE_TTL_MS;
            CACHE.put(cacheKey, new CachedAddress(fastest.address, now + cacheTtl));
            // A fast winner always replaces the saved gateway. A slow winner is saved only when no
            // valid saved gateway exists, so one slow round cannot overwrite a known one.
            if (fastest.latencyMs <= FAST_GATEWAY_MS || !hasSavedGateway(proxy, host, now))
            {
                proxy.preferredGatewayHost = host;
                proxy.preferredGatewayIp = fastest.address.getHostAddress();
                proxy.preferredGatewayLatencyMs = fastest.latencyMs;
                proxy.preferredGatewayResolvedAt = now;
            }
            return new InetSocketAddress(fastest.address, proxy.port);
        }
    }

    public static InetSocketAddress cachedOrDefault(ProxyEntry proxy)
    {
        String host = normalized(proxy.host);
        CachedAddress cached = CACHE.get(cacheKey(host, proxy.port));
        if (cached != null && cached.expiresAt > System.currentTimeMillis())
        {
            return new InetSocketAddress(cached.address, proxy.port);
        }

        // The saved IP is used without probing only if its recorded latency was fast. If it fails
        // to parse, the method falls through to probing.
        if (hasFastSavedGateway(proxy, host, System.currentTimeMillis()))
        {
            try
            {
                return new InetSocketAddress(InetAddress.getByName(proxy.preferredGatewayIp), proxy.port);
            }
            catch (IOException ignored)
            {
            }
        }

        return refreshForTest(proxy);
    }

    public static void invalidate(String host)
    {
        // The trailing colon stops one host from matching a longer host that shares its prefix,
        // and every port of the given host is cleared.
        String normalized = normalized(host) + ":";
        CACHE.keySet().removeIf(key -> key.startsWith(normalized));
    }

    private static GatewaySelection findFastest(ProxyEntry proxy, String host, int port)
    {
        try
        {
            // Keying by textual address means an address found by several sources is probed once.
            // The probe order follows insertion order: saved gateway, then DNS results, then the
            // fixed list.
            Map<String, InetAddress> candidates = new LinkedHashMap<>();
            if (hasSavedGateway(proxy, host, System.currentTimeMillis()))
            {
                InetAddress saved = InetAddress.getByName(proxy.preferredGatewayIp);
                candidates.put(saved.getHostAddress(), saved);
            }
            try
            {
                for (InetAddress candidate : InetAddress.getAllByName(host))
                {
                    candidates.put(candidate.getHostAddress(), candidate);
                }
            }
            catch (IOException ignored)
            {
                // An unresolvable host still leaves the saved gateway and the fixed list to probe.
            }
            for (String candidateIp : DECODO_EU_INGRESS_CANDIDATES)
            {
                // If this fails, or the saved IP fails to resolve above, the outer catch returns
                // null for the whole selection.
                InetAddress candidate = InetAddress.getByName(candidateIp);
                candidates.put(candidate.getHostAddress(), candidate);
            }

            InetAddress fastest = null;
            long fastestNanos = Long.MAX_VALUE;
            for (InetAddress candidate : candidates.values())
            {
                long started = System.nanoTime();
                try (Socket socket = new Socket())
                {
                    socket.setTcpNoDelay(true);
                    socket.connect(new InetSocketAddress(candidate, port), PROBE_TIMEOUT_MS);
                    long elapsed = System.nanoTime() - started;
                    // The strict comparison keeps the earlier candidate on a tie. Timing starts
                    // before the socket is created, so it covers socket setup plus the TCP
                    // handshake.
                    if (elapsed < fastestNanos)
                    {
                        fastestNanos = elapsed;
                        fastest = candidate;
                    }
                }
                catch (IOException ignored)
                {
                    // Unreachable candidate; the others are still probed.
                }
            }

            // Nanoseconds are rounded to milliseconds. For example, 75_400_000 ns becomes 75 ms,
            // which still counts as fast.
            return fastest == null
                ? null
                : new GatewaySelection(fastest, Math.max(0L, Math.round(fastestNanos / 1_000_000.0)));
        }
        catch (IOException ignored)
        {
            return null;
        }
    }

    private static boolean hasSavedGateway(ProxyEntry proxy, String host, long now)
    {
        // The saved IP must belong to this same host, consist only of hex digits, dots and colons,
        // carry a positive timestamp, and be no older than SAVED_GATEWAY_TTL_MS.
        return host.equals(normalized(proxy.preferredGatewayHost))
            && proxy.preferredGatewayIp != null
            && proxy.preferredGatewayIp.matches("[0-9A-Fa-f:.]+")
            && proxy.preferredGatewayResolvedAt > 0L
            && now - proxy.preferredGatewayResolvedAt <= SAVED_GATEWAY_TTL_MS;
    }

    private static boolean hasFastSavedGateway(ProxyEntry proxy, String host, long now)
    {
        return hasSavedGateway(proxy, host, now)
            && proxy.preferredGatewayLatencyMs >= 0L
            && proxy.preferredGatewayLatencyMs <= FAST_GATEWAY_MS;
    }

    private static boolean isDecodoIspGateway(String host)
    {
        // The host has already been normalized, so letter case and surrounding whitespace do not
        // matter.
        return "isp.decodo.com".equals(host) || "isp.smartproxy.com".equals(host);
    }

    private static String normalized(String host)
    {
        return host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
    }

    private static String cacheKey(String host, int port)
    {
        return host + ":" + port;
    }

    /**
     * expiresAt is an absolute time in epoch milliseconds, compared against
     * System.currentTimeMillis.
     */
    private static final class CachedAddress
    {
        private final InetAddress address;
        private final long expiresAt;

        private CachedAddress(InetAddress address, long expiresAt)
        {
            this.address = address;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * The probed winner with its connect time rounded to milliseconds.
     */
    private static final class GatewaySelection
    {
        private final InetAddress address;
        private final long latencyMs;

        private GatewaySelection(InetAddress address, long latencyMs)
        {
            this.address = address;
            this.latencyMs = latencyMs;
        }
    }
}
