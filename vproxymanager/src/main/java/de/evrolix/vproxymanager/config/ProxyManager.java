/*
 * Holds the proxy list, the per-server rules, settings, join history and statistics, and stores
 * them as one JSON file in the Fabric config directory. A join runs beginJoin, then
 * connectionProxy, which resolves the address's rule and fills in the pending history entry, then
 * either markConnectionSuccess or prepareFallback, which records the attempt. prepareFallback also
 * notes the failed proxy for that server, and a retry flagged with markNextJoinAsFallback keeps
 * those notes so the next pick skips it. A rule value is either a proxy id or a reserved
 * selection: global (the active proxy), direct, or rotate/fastest over all proxies or over one
 * group. load is expected before save, because a failed load blocks every save so the unreadable
 * file is kept; passwords pass through a CredentialCipher on load and save. The join and
 * statistics methods are synchronized, while the list and rule editors are not.
 */
package de.evrolix.vproxymanager.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

public final class ProxyManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Reserved selection values, stored in serverProxies in place of a proxy id; the two group
     * prefixes are followed by the trimmed group name.
     */
    public static final String GLOBAL_PROXY_ID = "__global__";
    public static final String DIRECT_PROXY_ID = "__direct__";
    public static final String ROTATE_ALL_ID = "__rotate_all__";
    public static final String FASTEST_ALL_ID = "__fastest_all__";
    private static final String ROTATE_GROUP_PREFIX = "__rotate_group__:";
    private static final String FASTEST_GROUP_PREFIX = "__fastest_group__:";

    private final Path configPath = FabricLoader.getInstance().getConfigDir().resolve("vproxymanager.json");
    /**
     * Read only when vproxymanager.json is missing; load then saves to configPath, so their
     * content moves to the new file.
     */
    private final List<Path> legacyConfigPaths = List.of(
            FabricLoader.getInstance().getConfigDir().resolve("vortexproxy.json"),
            FabricLoader.getInstance().getConfigDir().resolve("proxy-manager.json")
    );
    private final List<ProxyEntry> proxies = new ArrayList<>();
    /**
     * Key is a normalized address or a pattern with '*'; the value is a proxy id or a reserved
     * selection.
     */
    private final Map<String, String> serverProxies = new HashMap<>();
    /**
     * Rotation counters per selection value, shared by every server using that selection; they are
     * not saved, so a restart begins at the first candidate again.
     */
    private final Map<String, Integer> rotateIndexes = new HashMap<>();
    /**
     * Normalized address to the ids of proxies that failed during the current fallback chain;
     * memory only.
     */
    private final Map<String, Set<String>> joinFailures = new HashMap<>();
    private ProxySettings settings = new ProxySettings();
    private String activeId = "";
    private String currentServerAddress = "";
    /**
     * Selection that connectionProxy chose for the running join; the kill switch and
     * prepareFallback read it.
     */
    private String currentSelection = "";
    /**
     * Proxy picked for the running join, null when it goes direct or none was found.
     */
    private ProxyEntry currentProxy;
    private boolean nextJoinIsFallback;
    private final CredentialCipher cipher = new CredentialCipher(FabricLoader.getInstance().getConfigDir().resolve("vproxymanager.key"));
    private final List<ConnectionHistoryEntry> history = new ArrayList<>();
    /**
     * Epoch millis; history entries older than this are left out of statistics.
     */
    private long statisticsResetAt;
    /**
     * The join attempt that has neither succeeded nor failed yet; null when none is running.
     */
    private ConnectionHistoryEntry pendingJoin;
    /**
     * Set when the config file could not be read or parsed; save() then leaves the file as it is.
     */
    private boolean loadFailed;

    public List<ProxyEntry> proxies() {
        return proxies;
    }

    public ProxySettings settings() {
        return settings;
    }

    /**
     * An id naming an invalid entry counts as no active proxy.
     */
    public Optional<ProxyEntry> activeProxy() {
        return proxies.stream().filter(proxy -> proxy.id.equals(activeId) && proxy.isValid()).findFirst();
    }

    /**
     * Only a rule advances rotation here; with no rule the join uses the active proxy, and an
     * empty result means a direct connection or a blocked one.
     */
    public synchronized Optional<ProxyEntry> connectionProxy() {
        String serverKey = normalizeServerAddress(currentServerAddress);
        Optional<String> ruleKey = serverRuleKey(serverKey);
        boolean hasServerRule = ruleKey.isPresent();
        // Without a rule the selection is recorded as global, so the kill switch applies and
        // prepareFallback refuses a retry.
        currentSelection = hasServerRule ? serverProxies.get(ruleKey.get()) : GLOBAL_PROXY_ID;
        Optional<ProxyEntry> proxy = hasServerRule
                ? resolveSelection(currentSelection, serverKey, true)
                : activeProxy();
        currentProxy = proxy.orElse(null);
        if (pendingJoin != null) {
            // An empty proxyId marks a direct join; statistics then count it in the totals but
            // under no proxy.
            pendingJoin.proxyId = proxy.map(entry -> entry.id).orElse("");
            pendingJoin.proxy = proxy.map(this::shortProxy).orElse(selectionLabel(DIRECT_PROXY_ID));
        }
        return proxy;
    }

    /**
     * Must run before connectionProxy for the same join, since it resets currentSelection and
     * currentProxy and opens the history entry that connectionProxy fills.
     */
    public synchronized void beginJoin(String address) {
        // An attempt still pending here was left on the connect screen.
        finishJoin("cancelled", "");
        currentServerAddress = normalizeServerAddress(address);
        currentSelection = "";
        currentProxy = null;
        // A fresh join clears this server's failures; a fallback retry keeps them, so proxies that
        // already failed stay excluded.
        if (!nextJoinIsFallback) {
            joinFailures.remove(currentServerAddress);
        }
        nextJoinIsFallback = false;
        // Duration and result stay blank until finishJoin records the attempt.
        pendingJoin = new ConnectionHistoryEntry(System.currentTimeMillis(), 0L, currentServerAddress, "", "", "");
    }

    public synchronized boolean hasPendingConnection() {
        return pendingJoin != null;
    }

    public synchronized void markConnectionSuccess() {
        finishJoin("success", "");
        save();
    }

    /**
     * Records the pending attempt, newest first and capped at historyLimit, and clears it.
     */
    private void finishJoin(String result, String detail) {
        if (pendingJoin == null) {
            return;
        }
        // Clamped at 0 so a clock set backwards cannot give a negative duration.
        pendingJoin.durationMs = Math.max(0L, System.currentTimeMillis() - pendingJoin.timestamp);
        pendingJoin.result = result;
        pendingJoin.detail = detail;
        // Newest first: statistics take get(0) as the latest use of a proxy or server.
        history.add(0, pendingJoin);
        pendingJoin = null;
        // Drops the oldest entries; several go at once after historyLimit is lowered.
        while (history.size() > settings.historyLimit) {
            history.remove(history.size() - 1);
        }
    }

    public synchronized List<ConnectionHistoryEntry> history() {
        // An unmodifiable copy, so callers cannot change the history list.
        return List.copyOf(history);
    }

    public synchronized void clearHistory() {
        history.clear();
        save();
    }

    /**
     * Must be called before the retry's beginJoin, which reads and then clears the flag.
     */
    public synchronized void markNextJoinAsFallback() {
        nextJoinIsFallback = true;
    }

    /**
     * Records the failure even when no retry follows, then returns true only when auto fallback is
     * on and a rotate or fastest selection still has a proxy this server has not failed with.
     * Example: rotate over group with A and B; A fails, failures {A}, B remains, true; then B
     * fails, failures {A, B}, no candidate, false.
     */
    public synchronized boolean prepareFallback(String reason) {
        if (pendingJoin != null) {
            finishJoin("failed", shortReason(reason));
            save();
        }
        if (!settings.autoFallback || currentServerAddress.isBlank() || currentProxy == null || !supportsFallback(currentSelection)) {
            return false;
        }

        // resolveSelection leaves out ids in this set for this server.
        joinFailures.computeIfAbsent(currentServerAddress, ignored -> new HashSet<>()).add(currentProxy.id);
        // OFFLINE also moves the proxy behind the others in candidates for every server until its
        // status changes.
        currentProxy.status = ProxyStatus.OFFLINE;
        currentProxy.latencyMs = -1L;
        currentProxy.lastError = shortReason(reason);
        // A peek with the rotation held, so only the retry's connectionProxy moves it.
        boolean hasAnother = resolveSelection(currentSelection, currentServerAddress, false).isPresent();
        if (hasAnother) {
            save();
        }
        return hasAnother;
    }

    public Optional<ProxyEntry> proxyById(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        // Invalid entries are never returned, even by their id.
        return proxies.stream().filter(proxy -> proxy.id.equals(id) && proxy.isValid()).findFirst();
    }

    public List<String> groups() {
        // Duplicates are removed by exact case before the case-insensitive sort, so "Foo" and
        // "foo" can both appear.
        return proxies.stream()
                .filter(ProxyEntry::isValid)
                .map(proxy -> proxy.group)
                .filter(group -> group != null && !group.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new))
                .stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Groups compare trimmed and lowercased, so " EU" and "eu" match; a null or blank group
     * returns the proxies without a group.
     */
    public List<ProxyEntry> proxiesInGroup(String group) {
        String normalized = normalizeGroup(group);
        return proxies.stream()
                .filter(proxy -> proxy.isValid() && normalizeGroup(proxy.group).equals(normalized))
                .toList();
    }

    /**
     * No rule, or a blank value, reads as the global selection.
     */
    public String serverSelection(String address) {
        String value = serverRuleKey(address).map(serverProxies::get).orElse(null);
        return value == null || value.isBlank() ? GLOBAL_PROXY_ID : value;
    }

    public String serverSelectionLabel(String address) {
        String value = serverRuleKey(address).map(serverProxies::get).orElse(null);
        if (value != null && !value.isBlank()) {
            return selectionLabel(value);
        }
        // Without a rule the label describes the active proxy, or says there is none.
        return activeProxy().map(proxy -> Translations.tr("selection.active", shortProxy(proxy))).orElse(Translations.tr("manager.no_active"));
    }

    /**
     * Empty for a "No proxy" rule, and for no rule while no proxy is active.
     */
    public Optional<String> serverBadgeLabel(String address) {
        String value = serverRuleKey(address).map(serverProxies::get).orElse(null);
        if (value != null && !value.isBlank()) {
            if (DIRECT_PROXY_ID.equals(value)) {
                return Optional.empty();
            }
            return Optional.of(selectionLabel(value));
        }
        return activeProxy().map(proxy -> Translations.tr("selection.active", shortProxy(proxy)));
    }

    public String selectionLabel(String selection) {
        // Exact reserved ids are checked before the group prefixes; anything left is treated as a
        // proxy id.
        if (selection == null || selection.isBlank() || GLOBAL_PROXY_ID.equals(selection)) {
            return activeProxy().map(proxy -> Translations.tr("selection.active", shortProxy(proxy))).orElse(Translations.tr("manager.no_active"));
        }
        if (DIRECT_PROXY_ID.equals(selection)) {
            return Translations.tr("select.no_proxy");
        }
        if (ROTATE_ALL_ID.equals(selection)) {
            return Translations.tr("selection.rotate_all");
        }
        if (FASTEST_ALL_ID.equals(selection)) {
            return Translations.tr("selection.fastest_all");
        }
        if (selection.startsWith(ROTATE_GROUP_PREFIX)) {
            return Translations.tr("selection.rotate_group", selection.substring(ROTATE_GROUP_PREFIX.length()));
        }
        if (selection.startsWith(FASTEST_GROUP_PREFIX)) {
            return Translations.tr("selection.fastest_group", selection.substring(FASTEST_GROUP_PREFIX.length()));
        }
        // An unknown id, or one naming an invalid entry, shows as "Missing proxy".
        return proxyById(selection).map(this::shortProxy).orElse("Missing proxy");
    }

    public static String rotateGroupId(String group) {
        // A null or blank group gives the bare prefix, which resolveSelection treats as all
        // proxies because candidates skips the group filter for a blank name.
        return ROTATE_GROUP_PREFIX + (group == null ? "" : group.trim());
    }

    public static String fastestGroupId(String group) {
        return FASTEST_GROUP_PREFIX + (group == null ? "" : group.trim());
    }

    public boolean isActive(ProxyEntry proxy) {
        // Compares ids only; an invalid entry can still be the active one.
        return proxy != null && proxy.id.equals(activeId);
    }

    public void setActive(ProxyEntry proxy) {
        // Toggles: passing the proxy that is already active, or null, clears the active proxy.
        activeId = proxy == null || isActive(proxy) ? "" : proxy.id;
        save();
    }

    public void clearActive() {
        activeId = "";
        save();
    }

    public void setCurrentServerAddress(String address) {
        // Unlike beginJoin, this neither opens a history entry nor touches the failure notes.
        currentServerAddress = normalizeServerAddress(address);
    }

    public Optional<String> serverProxyId(String address) {
        String value = serverRuleKey(address).map(serverProxies::get).orElse(null);
        // The raw rule value, which may be a reserved selection.
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    public int serverRuleCount() {
        return (int) serverProxies.values().stream()
                .filter(value -> value != null && !value.isBlank() && !GLOBAL_PROXY_ID.equals(value) && !DIRECT_PROXY_ID.equals(value))
                .count();
    }

    public void setServerProxyId(String address, String proxyId) {
        String key = normalizeServerAddress(address);
        // Global is stored as no rule at all, while direct and group selections are kept as
        // values.
        if (key.isBlank() || proxyId == null || proxyId.isBlank() || GLOBAL_PROXY_ID.equals(proxyId)) {
            serverProxies.remove(key);
        } else {
            serverProxies.put(key, proxyId);
        }
        save();
    }

    /**
     * The exact normalized address when it has a rule, else the most specific wildcard rule (the
     * most characters besides '*') whose pattern matches the address's host.
     */
    public Optional<String> serverRuleKey(String address) {
        String key = normalizeServerAddress(address);
        if (key.isBlank()) {
            return Optional.empty();
        }
        // An exact rule beats any wildcard.
        if (serverProxies.containsKey(key)) {
            return Optional.of(key);
        }
        // Example: host play.eu.example.net matches *.example.net (12 other characters) and
        // *.eu.example.net (15), and the second wins; on a tie the pattern sorting first wins, so
        // HashMap order does not decide.
        String host = hostOf(key);
        return serverProxies.keySet().stream()
                .filter(pattern -> pattern.contains("*") && wildcardMatches(pattern, host))
                .max(Comparator.comparingInt((String pattern) -> pattern.replace("*", "").length())
                        .thenComparing(Comparator.reverseOrder()));
    }

    /**
     * The wildcard for the address's sibling hosts: play.example.net:25565 gives *.example.net.
     */
    public String suggestedWildcard(String address) {
        String host = hostOf(normalizeServerAddress(address));
        String[] labels = host.split("\\.");
        if (ProxyEntry.looksLikeIp(host)) {
            return host.substring(0, host.lastIndexOf('.') + 1) + "*";
        }
        if (labels.length >= 3) {
            return "*" + host.substring(host.indexOf('.'));
        }
        // example.net gives *.example.net; a single label such as localhost gives *localhost.
        return labels.length == 2 ? "*." + host : "*" + host;
    }

    /**
     * Drops the rule under the key that stood before editing and stores the new one with
     * setServerProxyId's meaning, saving once.
     */
    public void replaceServerRule(String oldKey, String newKey, String proxyId) {
        // Removing first means an edit that changes the key leaves no stale rule; with the same
        // key setServerProxyId simply writes it again, and a blank or global proxyId drops it.
        serverProxies.remove(normalizeServerAddress(oldKey));
        setServerProxyId(newKey, proxyId);
    }

    /**
     * True while the kill switch is on, unless the current join's rule says "No proxy".
     */
    public synchronized boolean killSwitchBlocksCurrentConnection() {
        return killSwitchBlocks(currentSelection);
    }

    private boolean killSwitchBlocks(String selection) {
        // With no rule the selection is global, and before connectionProxy runs it is "", so both
        // block while the switch is on.
        return settings.killSwitch && !DIRECT_PROXY_ID.equals(selection);
    }

    /**
     * outcome is proxy, direct, blocked or unavailable_direct; latencyMs is -1 when no proxy is
     * picked.
     */
    public record RuleSimulation(String address, String ruleType, String ruleKey, String selectionLabel, String proxyLabel,
                                 long latencyMs, String outcome) {
    }

    /**
     * What a join to the address would use now. The rotation does not move.
     */
    public synchronized RuleSimulation simulateRule(String address) {
        String key = normalizeServerAddress(address);
        Optional<String> ruleKey = serverRuleKey(key);
        String selection = ruleKey.map(serverProxies::get).orElse(GLOBAL_PROXY_ID);
        // The type follows the matched key: one containing '*' is a wildcard rule.
        String ruleType = ruleKey.map(rule -> rule.contains("*") ? "wildcard" : "exact").orElse("global");
        // A join started now begins a new chain: the failures of the last chain do not count.
        Optional<ProxyEntry> proxy = ruleKey.isPresent() ? resolveSelection(selection, "", false) : activeProxy();
        // When a rule other than direct finds no proxy, the kill switch decides between blocked
        // and unavailable_direct.
        String outcome = proxy.isPresent() ? "proxy"
                : DIRECT_PROXY_ID.equals(selection) ? "direct"
                : killSwitchBlocks(selection) ? "blocked" : "unavailable_direct";
        return new RuleSimulation(key, ruleType, ruleKey.orElse(""), selectionLabel(selection),
                proxy.map(ProxyEntry::displayName).orElse(""), proxy.map(entry -> entry.latencyMs).orElse(-1L), outcome);
    }

    /**
     * Rates are whole percentages from 0 to 100; durations are milliseconds.
     */
    public record StatisticsSnapshot(int attempts, int successes, int failures, int successRate, long averageDurationMs,
                                     int uniqueServers, List<ProxyStatistics> proxies, List<ServerStatistics> servers) {
    }

    public record ProxyStatistics(String name, int attempts, int successRate, long averageDurationMs, int uniqueServers,
                                  int testsPassed, int testsFailed, long latencyMs, long lastUsedAt) {
    }

    public record ServerStatistics(String server, int attempts, int successRate, long averageDurationMs, String lastProxy,
                                   long lastUsedAt) {
    }

    /**
     * Counted from the history since the last reset; tests come from the proxies' own counters.
     * Durations average the successful joins.
     */
    public synchronized StatisticsSnapshot statistics() {
        List<ConnectionHistoryEntry> attempts = history.stream().filter(entry -> entry.timestamp >= statisticsResetAt).toList();
        // One row per proxy, including unused ones with zero counts; entries are matched by
        // proxyId, so joins through a deleted proxy count only in the totals.
        List<ProxyStatistics> proxyRows = proxies.stream().map(proxy -> {
            List<ConnectionHistoryEntry> used = attempts.stream().filter(entry -> proxy.id.equals(entry.proxyId)).toList();
            return new ProxyStatistics(proxy.displayName(), used.size(), successRate(used), averageDuration(used), uniqueServers(used),
                    proxy.testsPassed, proxy.testsFailed, proxy.latencyMs, used.isEmpty() ? 0L : used.get(0).timestamp);
        }).toList();
        // distinct keeps first appearance, so servers are listed from the most recently joined.
        List<ServerStatistics> serverRows = attempts.stream().map(entry -> entry.server).distinct().map(server -> {
            List<ConnectionHistoryEntry> joins = attempts.stream().filter(entry -> entry.server.equals(server)).toList();
            // joins is never empty because each server comes from attempts; get(0) is its latest
            // attempt.
            return new ServerStatistics(server, joins.size(), successRate(joins), averageDuration(joins), joins.get(0).proxy,
                    joins.get(0).timestamp);
        }).toList();
        // Cancelled attempts count as attempts but as neither successes nor failures, and they
        // lower the success rate.
        int successes = (int) attempts.stream().filter(entry -> "success".equals(entry.result)).count();
        int failures = (int) attempts.stream().filter(entry -> "failed".equals(entry.result)).count();
        return new StatisticsSnapshot(attempts.size(), successes, failures, successRate(attempts), averageDuration(attempts),
                uniqueServers(attempts), proxyRows, serverRows);
    }

    /**
     * Statistics start again from now; the history stays and the proxies' test counts go to 0.
     */
    public synchronized void clearStatistics() {
        // Entries before this moment drop out of statistics but stay in history.
        statisticsResetAt = System.currentTimeMillis();
        for (ProxyEntry proxy : proxies) {
            proxy.testsPassed = 0;
            proxy.testsFailed = 0;
        }
        save();
    }

    /**
     * Example: 2 successes in 3 entries is 66.67, rounded to 67; an empty list gives 0.
     */
    private static int successRate(List<ConnectionHistoryEntry> entries) {
        long successes = entries.stream().filter(entry -> "success".equals(entry.result)).count();
        return entries.isEmpty() ? 0 : Math.round(successes * 100.0f / entries.size());
    }

    /**
     * Failed and cancelled joins do not count; with no success the average is 0.
     */
    private static long averageDuration(List<ConnectionHistoryEntry> entries) {
        return Math.round(entries.stream().filter(entry -> "success".equals(entry.result))
                .mapToLong(entry -> entry.durationMs).average().orElse(0));
    }

    private static int uniqueServers(List<ConnectionHistoryEntry> entries) {
        return (int) entries.stream().map(entry -> entry.server).distinct().count();
    }

    public void add(ProxyEntry proxy) {
        // No duplicate check here, unlike import and cleanup.
        proxy.sanitize();
        proxies.add(proxy);
        save();
    }

    public void remove(ProxyEntry proxy) {
        // Also clears the active proxy and every rule naming this proxy's id.
        forget(proxy);
        save();
    }

    /**
     * Removes every OFFLINE proxy the way remove does and saves once.
     */
    public int removeOffline() {
        // Collected before removing so proxies is not changed while being streamed.
        List<ProxyEntry> offline = proxies.stream().filter(proxy -> proxy.status == ProxyStatus.OFFLINE).toList();
        offline.forEach(this::forget);
        if (!offline.isEmpty()) {
            save();
        }
        return offline.size();
    }

    private void forget(ProxyEntry proxy) {
        proxies.remove(proxy);
        if (proxy != null && proxy.id.equals(activeId)) {
            activeId = "";
        }
        if (proxy != null) {
            // Removing through the values view deletes the whole rule; group and pooled selections
            // are left alone.
            serverProxies.values().removeIf(proxy.id::equals);
        }
    }

    /**
     * Counts only rules naming this proxy's id directly, not group or pool selections that may
     * pick it.
     */
    public int serverRuleUses(ProxyEntry proxy) {
        if (proxy == null || proxy.id == null || proxy.id.isBlank()) {
            return 0;
        }
        return (int) serverProxies.values().stream().filter(proxy.id::equals).count();
    }

    /**
     * Sanitizes each entry, then drops invalid ones and any later entry whose dedupeKey repeats an
     * earlier one; returns how many went and saves even when none did.
     */
    public int cleanup() {
        int before = proxies.size();
        Set<String> seen = new HashSet<>();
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
            // The summary leaves out the line count.
            return "Import: " + parsed + " found, " + added + " new, " + duplicates + " duplicates, " + invalid + " invalid";
        }
    }

    public ImportResult previewImport(String text) {
        // Counts what an import would do without adding or saving.
        return scanImport(text, null, false);
    }

    public ImportResult importText(String text) {
        return scanImport(text, null, true);
    }

    /**
     * A non-null forcedType replaces the type each line names; null keeps the line's own.
     */
    public ImportResult previewImport(String text, ProxyType forcedType) {
        return scanImport(text, forcedType, false);
    }

    public ImportResult importText(String text, ProxyType forcedType) {
        return scanImport(text, forcedType, true);
    }

    /**
     * One URI line per valid proxy, which importText reads back. Credentials are URL-encoded.
     */
    public String exportText(boolean includeCredentials) {
        return proxies.stream()
                .filter(ProxyEntry::isValid)
                .map(proxy -> proxy.type.name().toLowerCase() + "://"
                        + (includeCredentials && proxy.hasCredentials()
                        ? encode(proxy.username) + ":" + encode(proxy.password) + "@" : "")
                        + proxy.host + ":" + proxy.port)
                .collect(Collectors.joining("\n"));
    }

    private ImportResult scanImport(String text, ProxyType forcedType, boolean apply) {
        if (text == null || text.isBlank()) {
            return new ImportResult(0, 0, 0, 0, 0);
        }

        int lines = 0;
        int parsed = 0;
        int added = 0;
        int duplicates = 0;
        int invalid = 0;
        // Seeded with the existing keys, so a line repeating a stored proxy or an earlier line
        // counts as a duplicate.
        Set<String> seen = proxies.stream()
                .map(ProxyEntry::dedupeKey)
                .collect(Collectors.toCollection(HashSet::new));

        // \R splits on any line break, so CRLF and LF text both work.
        for (String line : text.split("\\R")) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isBlank() || trimmed.startsWith("#")) {
                continue;
            }

            // Every counted line ends up either parsed or invalid, so lines equals parsed plus
            // invalid.
            lines++;
            Optional<ProxyEntry> parsedEntry = parseLine(line);
            if (parsedEntry.isEmpty()) {
                invalid++;
                continue;
            }

            ProxyEntry entry = parsedEntry.get();
            // Applied before the dedupe check, so dedupeKey sees the type the entry will be stored
            // with.
            if (forcedType != null) {
                entry.type = forcedType;
            }
            parsed++;
            if (seen.add(entry.dedupeKey())) {
                if (apply) {
                    proxies.add(entry);
                }
                added++;
            } else {
                duplicates++;
            }
        }

        // A preview never saves, and an import that added nothing does not save either.
        if (apply && added > 0) {
            save();
        }
        return new ImportResult(lines, parsed, added, duplicates, invalid);
    }

    public void load() {
        // Resets the saved state first so a reload replaces rather than merges.
        proxies.clear();
        serverProxies.clear();
        settings = new ProxySettings();
        activeId = "";
        currentServerAddress = "";
        history.clear();
        statisticsResetAt = 0L;
        pendingJoin = null;
        loadFailed = false;

        // vproxymanager.json comes first, then the legacy names in list order.
        Optional<Path> readPath = readableConfigPath();
        if (readPath.isEmpty()) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(readPath.get())) {
            FileData data = GSON.fromJson(reader, FileData.class);
            // Gson returns null for an empty file; the defaults then stay and loadFailed stays
            // false, so later saves write.
            if (data == null) {
                return;
            }
            activeId = data.activeId == null ? "" : data.activeId;
            if (data.serverProxies != null) {
                data.serverProxies.forEach((server, proxyId) -> {
                    // Keys are normalized so hand-edited rules with capitals or spaces still
                    // match; blank keys and blank values are dropped.
                    String key = normalizeServerAddress(server);
                    if (!key.isBlank() && proxyId != null && !proxyId.isBlank()) {
                        serverProxies.put(key, proxyId);
                    }
                });
            }
            if (data.proxies != null) {
                for (ProxyEntry proxy : data.proxies) {
                    proxy.sanitize();
                    // Decrypts the stored password with the key file next to the config.
                    proxy.loadPassword(cipher);
                    proxies.add(proxy);
                }
            }
            if (data.settings != null) {
                settings = data.settings;
            }
            if (data.history != null) {
                data.history.forEach(ConnectionHistoryEntry::sanitize);
                history.addAll(data.history);
            }
            statisticsResetAt = data.statisticsResetAt;
            // Runs for loaded and default settings alike.
            settings.sanitize();
            // Writes back to configPath, moving legacy content to the new name and storing the
            // sanitized values.
            save();
        } catch (IOException | JsonParseException ignored) {
            // A read or parse error leaves empty defaults, which are not saved over the file.
            loadFailed = true;
            activeId = "";
            proxies.clear();
            settings = new ProxySettings();
        }
    }

    public void save() {
        // After a failed load nothing is written until a later load succeeds.
        if (loadFailed) {
            return;
        }
        try {
            Files.createDirectories(configPath.getParent());
            // newBufferedWriter truncates the file before the new JSON is written.
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                settings.sanitize();
                for (ProxyEntry proxy : proxies) {
                    try {
                        // Encrypts each password into the field that is serialized.
                        proxy.stageEncryptedPassword(cipher);
                    } catch (CredentialCipher.CredentialException ignored) {
                        // The stored value stays as it was.
                    }
                }
                // Rotation counters, failure notes and the pending join are not part of the file.
                GSON.toJson(new FileData(activeId, proxies, serverProxies, settings, history, statisticsResetAt), writer);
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
        // user:pass@host:port; both parts are URL-decoded and the text after the first '@' is
        // parsed on.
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

        // Plain host:port, keeping credentials taken from an '@' prefix.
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
            // -1 when the URI names no port, passed on to create like any other value.
            int port = uri.getPort();
            String user = "";
            String pass = "";
            // The raw form is split before decoding, so a ':' written as %3A stays inside the
            // password.
            if (uri.getRawUserInfo() != null) {
                String[] auth = uri.getRawUserInfo().split(":", 2);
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
            // Parsed entries are sanitized and must be valid, or the line counts as invalid.
            return entry.isValid() ? Optional.of(entry) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static boolean isPort(String value) {
        try {
            int port = Integer.parseInt(value.trim());
            // Only 1 to 65535 counts as a port.
            return port >= 1 && port <= 65535;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String normalizeServerAddress(String address) {
        // Lowercased so rule lookups ignore case.
        return address == null ? "" : address.trim().toLowerCase();
    }

    /**
     * The host part of a normalized address: "[::1]:25565" gives "::1", "play.example.net:25565"
     * gives "play.example.net".
     */
    private static String hostOf(String address) {
        if (address.startsWith("[") && address.contains("]")) {
            return address.substring(1, address.indexOf(']'));
        }
        int colon = address.indexOf(':');
        // Only a single colon splits off a port; an unbracketed IPv6 address such as ::1 is
        // returned whole.
        return colon >= 0 && colon == address.lastIndexOf(':') ? address.substring(0, colon) : address;
    }

    private static boolean wildcardMatches(String pattern, String host) {
        // '*' matches any run of characters; everything else is literal.
        return host.matches(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
    }

    private Optional<ProxyEntry> resolveSelection(String selection, String serverKey, boolean advanceRotate) {
        if (selection == null || selection.isBlank() || GLOBAL_PROXY_ID.equals(selection)) {
            return activeProxy();
        }
        if (DIRECT_PROXY_ID.equals(selection)) {
            return Optional.empty();
        }

        // simulateRule passes "" as the key, and no failures are noted under a blank address.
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

        // A single proxy already in this server's failures gives none.
        if (failed.contains(selection)) {
            return Optional.empty();
        }
        return proxyById(selection);
    }

    /**
     * A null or blank group means every proxy; failed ids are always removed.
     */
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
        // When all remaining candidates are OFFLINE they are used anyway rather than leaving
        // nothing.
        return usable.isEmpty() ? valid : usable;
    }

    private Optional<ProxyEntry> rotating(String key, List<ProxyEntry> candidates, boolean advanceRotate) {
        if (candidates.isEmpty()) {
            return Optional.empty();
        }

        // Starts at -1 so the first advance picks index 0. floorMod keeps the index in range when
        // the list shrinks. Example: counter 5 with 3 candidates gives index 2.
        // Without advanceRotate this peeks at the pick the next advance would make.
        int next = rotateIndexes.getOrDefault(key, -1) + 1;
        if (advanceRotate) {
            rotateIndexes.put(key, next);
        }
        return Optional.of(candidates.get(Math.floorMod(next, candidates.size())));
    }

    /**
     * ONLINE proxies come first, then the lowest known latency with negative values last, then
     * host:port alphabetically. Example: ONLINE at 120 ms beats ONLINE at 300 ms, and both beat an
     * unchecked one at 40 ms.
     */
    private Optional<ProxyEntry> fastest(List<ProxyEntry> candidates) {
        return candidates.stream()
                .min(Comparator.comparingInt((ProxyEntry proxy) -> proxy.status == ProxyStatus.ONLINE ? 0 : 1)
                        .thenComparingLong(proxy -> proxy.latencyMs >= 0L ? proxy.latencyMs : Long.MAX_VALUE)
                        .thenComparing(this::shortProxy, String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Only pooled selections can retry; a fixed proxy, global or direct cannot.
     */
    private boolean supportsFallback(String selection) {
        return ROTATE_ALL_ID.equals(selection)
                || FASTEST_ALL_ID.equals(selection)
                || (selection != null && (selection.startsWith(ROTATE_GROUP_PREFIX) || selection.startsWith(FASTEST_GROUP_PREFIX)));
    }

    private String shortProxy(ProxyEntry proxy) {
        // Host and port only, so labels never show credentials.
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
        // Line breaks become spaces so the reason fits one history line; example: a 100-character
        // reason keeps 87 characters plus "...", 90 in total.
        return trimmed.length() <= 90 ? trimmed : trimmed.substring(0, 87) + "...";
    }

    /**
     * The shape of the JSON file; Gson writes each component under its own name.
     */
    private record FileData(String activeId, List<ProxyEntry> proxies, Map<String, String> serverProxies, ProxySettings settings,
                            List<ConnectionHistoryEntry> history, long statisticsResetAt) {
    }
}
