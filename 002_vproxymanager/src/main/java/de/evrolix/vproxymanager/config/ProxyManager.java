package de.evrolix.vproxymanager.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds the proxies, the per-server rules and the settings, and persists them to
 * vproxymanager.json. Join-tracking methods are synchronized; the others are not.
 */
public final class ProxyManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Sentinel ids share the serverProxies value space with proxy UUIDs. Group selections are a
     * prefix plus the group name.
     */
    public static final String GLOBAL_PROXY_ID = "__global__";
    public static final String DIRECT_PROXY_ID = "__direct__";
    public static final String ROTATE_ALL_ID = "__rotate_all__";
    public static final String FASTEST_ALL_ID = "__fastest_all__";
    private static final String ROTATE_GROUP_PREFIX = "__rotate_group__:";
    private static final String FASTEST_GROUP_PREFIX = "__fastest_group__:";

    private final Path configPath = FabricLoader.getInstance().getConfigDir().resolve("vproxymanager.json");
    /**
     * Read only when the current file is missing, in the order listed.
     */
    private final List<Path> legacyConfigPaths = List.of(
            FabricLoader.getInstance().getConfigDir().resolve("vortexproxy.json"),
            FabricLoader.getInstance().getConfigDir().resolve("proxy-manager.json")
    );
    private final List<ProxyEntry> proxies = new ArrayList<>();
    private final Map<String, String> serverProxies = new HashMap<>();
    /**
     * Keyed by selection string, not by server, so servers with the same rotate selection share
     * one cursor. Kept in memory only.
     */
    private final Map<String, Integer> rotateIndexes = new HashMap<>();
    /**
     * Proxy ids that failed during the current join attempt chain, per normalized server address.
     */
    private final Map<String, Set<String>> joinFailures = new HashMap<>();
    private ProxySettings settings = new ProxySettings();
    private String activeId = "";
    private String currentServerAddress = "";
    private String currentSelection = "";
    private ProxyEntry currentProxy;
    private boolean nextJoinIsFallback;

    public List<ProxyEntry> proxies() {
        return proxies;
    }

    public ProxySettings settings() {
        return settings;
    }

    public Optional<ProxyEntry> activeProxy() {
        // An activeId that points to an invalid or removed entry yields empty, but the id itself
        // is kept.
        return proxies.stream().filter(proxy -> proxy.id.equals(activeId) && proxy.isValid()).findFirst();
    }

    /**
     * Records the selection and the chosen proxy for prepareFallback. Every call advances
     * rotation, so two calls for one connection skip a proxy.
     */
    public synchronized Optional<ProxyEntry> connectionProxy() {
        String serverKey = normalizeServerAddress(currentServerAddress);
        boolean hasServerRule = serverProxies.containsKey(serverKey);
        currentSelection = hasServerRule ? serverProxies.get(serverKey) : GLOBAL_PROXY_ID;
        Optional<ProxyEntry> proxy = hasServerRule
                ? resolveSelection(currentSelection, serverKey, true)
                : activeProxy();
        currentProxy = proxy.orElse(null);
        return proxy;
    }

    public synchronized void beginJoin(String address) {
        currentServerAddress = normalizeServerAddress(address);
        currentSelection = "";
        currentProxy = null;
        // A fallback retry keeps the earlier failures so those proxies stay excluded. The flag
        // applies to one join only.
        if (!nextJoinIsFallback) {
            joinFailures.remove(currentServerAddress);
        }
        nextJoinIsFallback = false;
    }

    public synchronized void markNextJoinAsFallback() {
        nextJoinIsFallback = true;
    }

    public synchronized boolean prepareFallback(String reason) {
        // Only rotate and fastest selections fall back. Fixed proxies and the global active proxy
        // never do.
        if (!settings.autoFallback || currentServerAddress.isBlank() || currentProxy == null || !supportsFallback(currentSelection)) {
            return false;
        }

        joinFailures.computeIfAbsent(currentServerAddress, ignored -> new HashSet<>()).add(currentProxy.id);
        // OFFLINE also ranks this proxy last in candidates() for every other server.
        currentProxy.status = ProxyStatus.OFFLINE;
        currentProxy.latencyMs = -1L;
        currentProxy.lastError = shortReason(reason);
        // false only checks whether another candidate exists. The real pick happens on the next
        // connectionProxy().
        boolean hasAnother = resolveSelection(currentSelection, currentServerAddress, false).isPresent();
        // With no other candidate, the OFFLINE mark stays in memory until some later save.
        if (hasAnother) {
            save();
        }
        return hasAnother;
    }

    public Optional<ProxyEntry> proxyById(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return proxies.stream().filter(proxy -> proxy.id.equals(id) && proxy.isValid()).findFirst();
    }

    public List<String> groups() {
        // peek mutates entries: sanitize fills empty groups from the host. Duplicates are removed
        // by exact case before the case-insensitive sort, so "Foo" and "foo" can both appear.
        return proxies.stream()
                .peek(ProxyEntry::sanitize)
                .filter(ProxyEntry::isValid)
                .map(proxy -> proxy.group)
                .filter(group -> group != null && !group.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new))
                .stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public List<ProxyEntry> proxiesInGroup(String group) {
        String normalized = normalizeGroup(group);
        return proxies.stream()
                .filter(proxy -> proxy.isValid() && normalizeGroup(proxy.group).equals(normalized))
                .toList();
    }

    public String serverSelection(String address) {
        String value = serverProxies.get(normalizeServerAddress(address));
        // A missing or blank rule means the global active proxy.
        return value == null || value.isBlank() ? GLOBAL_PROXY_ID : value;
    }

    public String serverSelectionLabel(String address) {
        String key = normalizeServerAddress(address);
        String value = serverProxies.get(key);
        if (value != null && !value.isBlank()) {
            return selectionLabel(value);
        }
        return activeProxy().map(proxy -> "Active: " + shortProxy(proxy)).orElse("No active proxy");
    }

    public Optional<String> serverBadgeLabel(String address) {
        String key = normalizeServerAddress(address);
        String value = serverProxies.get(key);
        if (value != null && !value.isBlank()) {
            // A direct connection gets no badge.
            if (DIRECT_PROXY_ID.equals(value)) {
                return Optional.empty();
            }
            return Optional.of(selectionLabel(value));
        }
        return activeProxy().map(proxy -> "Active: " + shortProxy(proxy));
    }

    public String selectionLabel(String selection) {
        if (selection == null || selection.isBlank() || GLOBAL_PROXY_ID.equals(selection)) {
            return activeProxy().map(proxy -> "Active: " + shortProxy(proxy)).orElse("No active proxy");
        }
        if (DIRECT_PROXY_ID.equals(selection)) {
            return "No proxy";
        }
        if (ROTATE_ALL_ID.equals(selection)) {
            return "Rotate: All";
        }
        if (FASTEST_ALL_ID.equals(selection)) {
            return "Fastest: All";
        }
        if (selection.startsWith(ROTATE_GROUP_PREFIX)) {
            return "Rotate: " + selection.substring(ROTATE_GROUP_PREFIX.length());
        }
        if (selection.startsWith(FASTEST_GROUP_PREFIX)) {
            return "Fastest: " + selection.substring(FASTEST_GROUP_PREFIX.length());
        }
        return proxyById(selection).map(this::shortProxy).orElse("Missing proxy");
    }

    public static String rotateGroupId(String group) {
        return ROTATE_GROUP_PREFIX + (group == null ? "" : group.trim());
    }

    public static String fastestGroupId(String group) {
        return FASTEST_GROUP_PREFIX + (group == null ? "" : group.trim());
    }

    public boolean isActive(ProxyEntry proxy) {
        return proxy != null && proxy.id.equals(activeId);
    }

    public void setActive(ProxyEntry proxy) {
        // Toggles: passing the proxy that is already active clears it.
        activeId = proxy == null || isActive(proxy) ? "" : proxy.id;
        save();
    }

    public void clearActive() {
        activeId = "";
        save();
    }

    public void setCurrentServerAddress(String address) {
        currentServerAddress = normalizeServerAddress(address);
    }

    public Optional<String> serverProxyId(String address) {
        String value = serverProxies.get(normalizeServerAddress(address));
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    public int serverRuleCount() {
        return (int) serverProxies.values().stream()
                .filter(value -> value != null && !value.isBlank() && !GLOBAL_PROXY_ID.equals(value) && !DIRECT_PROXY_ID.equals(value))
                .count();
    }

    public void setServerProxyId(String address, String proxyId) {
        String key = normalizeServerAddress(address);
        // GLOBAL deletes the rule instead of storing it. DIRECT is stored as a rule.
        if (key.isBlank() || proxyId == null || proxyId.isBlank() || GLOBAL_PROXY_ID.equals(proxyId)) {
            serverProxies.remove(key);
        } else {
            serverProxies.put(key, proxyId);
        }
        save();
    }

    public void add(ProxyEntry proxy) {
        proxy.sanitize();
        proxies.add(proxy);
        save();
    }

    public void remove(ProxyEntry proxy) {
        proxies.remove(proxy);
        if (proxy != null && proxy.id.equals(activeId)) {
            activeId = "";
        }
        if (proxy != null) {
            // Drops server rules that name this proxy directly. Rotate and fastest rules are not
            // touched.
            serverProxies.values().removeIf(proxy.id::equals);
        }
        save();
    }

    public int serverRuleUses(ProxyEntry proxy) {
        if (proxy == null || proxy.id == null || proxy.id.isBlank()) {
            return 0;
        }
        return (int) serverProxies.values().stream().filter(proxy.id::equals).count();
    }

    public int cleanup() {
        int before = proxies.size();
        Set<String> seen = new HashSet<>();
        // The first entry with a given dedupe key is kept and later ones are dropped. Every entry
        // is sanitized as a side effect.
        proxies.removeIf(proxy -> {
            proxy.sanitize();
            return !proxy.isValid() || !seen.add(proxy.dedupeKey());
        });
        if (activeProxy().isEmpty()) {
            activeId = "";
        }
        save();
        return before - proxies.size();
    }

    public record ImportResult(int lines, int parsed, int added, int duplicates, int invalid) {
        public String summary() {
            return "Import: " + parsed + " found, " + added + " new, " + duplicates + " duplicates, " + invalid + " invalid";
        }
    }

    public ImportResult previewImport(String text) {
        return scanImport(text, false);
    }

    public ImportResult importText(String text) {
        return scanImport(text, true);
    }

    private ImportResult scanImport(String text, boolean apply) {
        if (text == null || text.isBlank()) {
            return new ImportResult(0, 0, 0, 0, 0);
        }

        int lines = 0;
        int parsed = 0;
        int added = 0;
        int duplicates = 0;
        int invalid = 0;
        // Seeded with existing keys, so this catches both duplicates of saved proxies and repeats
        // within the pasted text.
        Set<String> seen = proxies.stream()
                .map(ProxyEntry::dedupeKey)
                .collect(Collectors.toCollection(HashSet::new));

        for (String line : text.split("\\R")) {
            String trimmed = line == null ? "" : line.trim();
            // Blank and "#" lines are not counted in lines.
            if (trimmed.isBlank() || trimmed.startsWith("#")) {
                continue;
            }

            lines++;
            Optional<ProxyEntry> parsedEntry = parseLine(line);
            if (parsedEntry.isEmpty()) {
                invalid++;
                continue;
            }

            ProxyEntry entry = parsedEntry.get();
            parsed++;
            if (seen.add(entry.dedupeKey())) {
                if (apply) {
                    // Preview runs the same counting without touching the list. Apply saves once
                    // at the end.
                    proxies.add(entry);
                }
                added++;
            } else {
                duplicates++;
            }
        }

        if (apply && added > 0) {
            save();
        }
        return new ImportResult(lines, parsed, added, duplicates, invalid);
    }

    public void load() {
        proxies.clear();
        serverProxies.clear();
        settings = new ProxySettings();
        activeId = "";
        currentServerAddress = "";

        // The current file wins over legacy ones. The save() after parsing writes to the current
        // path, which moves the data from a legacy file; the legacy file is left in place.
        Optional<Path> readPath = readableConfigPath();
        if (readPath.isEmpty()) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(readPath.get())) {
            FileData data = GSON.fromJson(reader, FileData.class);
            // An empty file parses to null and leaves the defaults in place.
            if (data == null) {
                return;
            }
            activeId = data.activeId == null ? "" : data.activeId;
            if (data.serverProxies != null) {
                data.serverProxies.forEach((server, proxyId) -> {
                    String key = normalizeServerAddress(server);
                    if (!key.isBlank() && proxyId != null && !proxyId.isBlank()) {
                        serverProxies.put(key, proxyId);
                    }
                });
            }
            if (data.proxies != null) {
                for (ProxyEntry proxy : data.proxies) {
                    proxy.sanitize();
                    proxies.add(proxy);
                }
            }
            if (data.settings != null) {
                settings = data.settings;
            }
            settings.sanitize();
            save();
        } catch (IOException ignored) {
            // A read error leaves empty defaults.
            activeId = "";
            proxies.clear();
            settings = new ProxySettings();
        }
    }

    public void save() {
        try {
            // Write errors are ignored, so changes stay in memory only.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                // Settings are normalized before serializing, so the file always holds sanitized
                // values.
                settings.sanitize();
                GSON.toJson(new FileData(activeId, proxies, serverProxies, settings), writer);
            }
        } catch (IOException ignored) {
        }
    }

    private static Optional<ProxyEntry> parseLine(String rawLine) {
        String line = rawLine == null ? "" : rawLine.trim();
        if (line.isBlank() || line.startsWith("#")) {
            return Optional.empty();
        }

        ProxyType type = ProxyType.SOCKS5;
        // A "(type)" prefix sets the type for both the plain and the URI form. In the URI form a
        // scheme overrides it.
        if (line.startsWith("(") && line.contains(")")) {
            int end = line.indexOf(')');
            type = ProxyType.parse(line.substring(1, end));
            line = line.substring(end + 1).trim();
        }

        if (line.contains("://")) {
            return parseUri(line, type);
        }

        String user = "";
        String pass = "";
        // Splits at the first "@", so a raw "@" cannot appear in the credentials. URLDecoder also
        // turns "+" into a space.
        if (line.contains("@")) {
            String[] userAndHost = line.split("@", 2);
            String[] auth = userAndHost[0].split(":", 2);
            user = decode(auth[0]);
            pass = auth.length > 1 ? decode(auth[1]) : "";
            line = userAndHost[1];
        }

        // Accepts host:port:user:pass as well as user:pass:host:port
        String[] parts = line.split(":");
        if (parts.length >= 4) {
            if (isPort(parts[1])) {
                user = parts[2];
                pass = parts[3];
            } else if (isPort(parts[3])) {
                user = parts[0];
                pass = parts[1];
                return create(type, parts[2], parts[3], user, pass);
            }
        }

        // Only the first two parts are used as host and port. Extra parts are ignored unless the
        // four-part rules above matched.
        if (parts.length >= 2) {
            return create(type, parts[0], parts[1], user, pass);
        }

        return Optional.empty();
    }

    private static Optional<ProxyEntry> parseUri(String line, ProxyType fallbackType) {
        try {
            URI uri = URI.create(line);
            ProxyType type = ProxyType.parse(uri.getScheme() == null ? fallbackType.name() : uri.getScheme());
            String host = uri.getHost();
            if (host == null) {
                return Optional.empty();
            }
            // getPort() is -1 when the URI has no port, which makes create() reject the entry.
            int port = uri.getPort();
            String user = "";
            String pass = "";
            if (uri.getUserInfo() != null) {
                String[] auth = uri.getUserInfo().split(":", 2);
                user = decode(auth[0]);
                pass = auth.length > 1 ? decode(auth[1]) : "";
            }
            return create(type, host, Integer.toString(port), user, pass);
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<ProxyEntry> create(ProxyType type, String host, String port, String user, String pass) {
        try {
            ProxyEntry entry = new ProxyEntry(type, host.trim(), Integer.parseInt(port.trim()), user, pass);
            entry.sanitize();
            return entry.isValid() ? Optional.of(entry) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static boolean isPort(String value) {
        try {
            int port = Integer.parseInt(value.trim());
            return port >= 1 && port <= 65535;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String normalizeServerAddress(String address) {
        // Keys are trimmed and lower-cased; the port stays in the key. "Play.Example.net " and
        // "play.example.net" share one rule.
        return address == null ? "" : address.trim().toLowerCase();
    }

    private Optional<ProxyEntry> resolveSelection(String selection, String serverKey, boolean advanceRotate) {
        if (selection == null || selection.isBlank() || GLOBAL_PROXY_ID.equals(selection)) {
            return activeProxy();
        }
        if (DIRECT_PROXY_ID.equals(selection)) {
            return Optional.empty();
        }

        Set<String> failed = joinFailures.getOrDefault(serverKey, Set.of());
        if (ROTATE_ALL_ID.equals(selection)) {
            return rotating(selection, candidates(null, failed), advanceRotate);
        }
        if (FASTEST_ALL_ID.equals(selection)) {
            return fastest(candidates(null, failed));
        }
        if (selection.startsWith(ROTATE_GROUP_PREFIX)) {
            String group = selection.substring(ROTATE_GROUP_PREFIX.length());
            return rotating(selection, candidates(group, failed), advanceRotate);
        }
        if (selection.startsWith(FASTEST_GROUP_PREFIX)) {
            String group = selection.substring(FASTEST_GROUP_PREFIX.length());
            return fastest(candidates(group, failed));
        }

        // A fixed proxy that already failed in this join chain resolves to empty.
        if (failed.contains(selection)) {
            return Optional.empty();
        }
        return proxyById(selection);
    }

    private List<ProxyEntry> candidates(String group, Set<String> failed) {
        String normalizedGroup = group == null ? "" : normalizeGroup(group);
        List<ProxyEntry> valid = proxies.stream()
                .filter(ProxyEntry::isValid)
                .filter(proxy -> normalizedGroup.isBlank() || normalizeGroup(proxy.group).equals(normalizedGroup))
                .filter(proxy -> failed == null || !failed.contains(proxy.id))
                .toList();
        List<ProxyEntry> usable = valid.stream()
                .filter(proxy -> proxy.status != ProxyStatus.OFFLINE)
                .toList();
        // If every candidate is OFFLINE, all valid ones are used rather than none.
        return usable.isEmpty() ? valid : usable;
    }

    private Optional<ProxyEntry> rotating(String key, List<ProxyEntry> candidates, boolean advanceRotate) {
        if (candidates.isEmpty()) {
            return Optional.empty();
        }

        // Starts at -1 so the first advance picks index 0. floorMod keeps the index in range when
        // the list shrinks. Example: counter 5 with 3 candidates gives index 2.
        int next = rotateIndexes.getOrDefault(key, -1);
        if (advanceRotate) {
            next++;
            rotateIndexes.put(key, next);
        }
        return Optional.of(candidates.get(Math.floorMod(next, candidates.size())));
    }

    private Optional<ProxyEntry> fastest(List<ProxyEntry> candidates) {
        // ONLINE first, then the lowest measured latency, with unmeasured (-1) last. host:port
        // gives a stable tie-break.
        return candidates.stream()
                .min(Comparator.comparingInt((ProxyEntry proxy) -> proxy.status == ProxyStatus.ONLINE ? 0 : 1)
                        .thenComparingLong(proxy -> proxy.latencyMs >= 0L ? proxy.latencyMs : Long.MAX_VALUE)
                        .thenComparing(this::shortProxy, String.CASE_INSENSITIVE_ORDER));
    }

    private boolean supportsFallback(String selection) {
        return ROTATE_ALL_ID.equals(selection)
                || FASTEST_ALL_ID.equals(selection)
                || (selection != null && (selection.startsWith(ROTATE_GROUP_PREFIX) || selection.startsWith(FASTEST_GROUP_PREFIX)));
    }

    private String shortProxy(ProxyEntry proxy) {
        return proxy.host + ":" + proxy.port;
    }

    private static String normalizeGroup(String group) {
        return group == null ? "" : group.trim().toLowerCase();
    }

    private Optional<Path> readableConfigPath() {
        if (Files.exists(configPath)) {
            return Optional.of(configPath);
        }
        for (Path legacyConfigPath : legacyConfigPaths) {
            if (Files.exists(legacyConfigPath)) {
                return Optional.of(legacyConfigPath);
            }
        }
        return Optional.empty();
    }

    private static String shortReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "connect failed";
        }
        String trimmed = reason.replace('\n', ' ').replace('\r', ' ').trim();
        // Example: a 120-char reason becomes the first 87 chars plus "...", 90 in all.
        return trimmed.length() <= 90 ? trimmed : trimmed.substring(0, 87) + "...";
    }

    /**
     * Component names are the JSON keys. Renaming one stops existing files from loading that
     * field.
     */
    private record FileData(String activeId, List<ProxyEntry> proxies, Map<String, String> serverProxies, ProxySettings settings) {
    }
}
