/*
 * Fetches a project record and its version list from a Modrinth-style API on a daemon thread,
 * picks the version with the latest publish date, and compares it with the installed version to
 * set a shared State. check() starts the thread, and run() writes the version strings, slug,
 * Discord link and final state. The UI then polls state(), badgeLabel(), badgeColor() and
 * summary(), and the two link openers use whatever slug and Discord link the last successful fetch
 * stored.
 */
package de.evrolix.vproxymanager.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.platform.PlatformCompat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;

import net.minecraft.class_156;

/**
 * Asks the Modrinth API for the mod's newest version on a daemon thread. The base URL is
 * https://api.modrinth.com/v2 unless the system property vproxymanager.updateApi says otherwise.
 * State is written by the check thread and read by the game thread, hence the volatile fields.
 */
public final class UpdateChecker {
    private static final String MOD_ID = "vproxymanager";
    public static final String API_PROPERTY = "vproxymanager.updateApi";
    private static final String DEFAULT_API = "https://api.modrinth.com/v2";
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    /**
     * One client shared by all checks. The connect timeout is set here, the per-request timeout in
     * get(); both are 5 seconds.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public enum State { NOT_CHECKED, CHECKING, UP_TO_DATE, UPDATE_AVAILABLE, FAILED }

    private static volatile State state = State.NOT_CHECKED;
    private static volatile String installedVersion = "";
    private static volatile String latestVersion = "";
    private static volatile String failReason = "";
    private static volatile String projectSlug = MOD_ID;
    private static volatile String discordUrl;
    /**
     * Not volatile because it is only read and written inside the synchronized check().
     */
    private static boolean startCheckDone;

    private UpdateChecker() {
    }

    public static boolean check(boolean manual) {
        return check(manual, null);
    }

    /**
     * Starts a check unless one is running, or, for the check at start (manual false), unless that
     * one already ran in this run. Returns whether a check started; onDone runs on the check
     * thread when a started check ends, and not at all otherwise.
     */
    public static synchronized boolean check(boolean manual, Runnable onDone) {
        // A manual check is refused only while another is running. The automatic one runs at most
        // once, even if it failed.
        if (state == State.CHECKING || (!manual && startCheckDone)) {
            return false;
        }
        if (!manual) {
            startCheckDone = true;
        }
        // Set before the thread starts, so a second caller is refused and the UI shows CHECKING at
        // once.
        state = State.CHECKING;
        Thread thread = new Thread(() -> run(onDone), "vProxyManager update check");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public static State state() {
        return state;
    }

    public static String badgeLabel() {
        return switch (state) {
            case NOT_CHECKED -> Translations.tr("update.badge.idle");
            case CHECKING -> Translations.tr("update.badge.checking");
            case UP_TO_DATE -> Translations.tr("update.badge.up_to_date");
            case UPDATE_AVAILABLE -> Translations.tr("update.badge.available");
            case FAILED -> Translations.tr("update.badge.failed");
        };
    }

    /**
     * NOT_CHECKED and CHECKING both return the idle color.
     */
    public static int badgeColor(int upToDate, int available, int failed, int idle) {
        return switch (state) {
            case UP_TO_DATE -> upToDate;
            case UPDATE_AVAILABLE -> available;
            case FAILED -> failed;
            default -> idle;
        };
    }

    public static String summary() {
        return switch (state) {
            case NOT_CHECKED -> Translations.tr("update.summary.idle");
            case CHECKING -> Translations.tr("update.summary.checking");
            case UP_TO_DATE -> Translations.tr("update.summary.up_to_date", installedVersion);
            // The newest version is passed first and the installed one second, so the translated
            // text must take its arguments in that order.
            case UPDATE_AVAILABLE -> Translations.tr("update.summary.available", latestVersion, installedVersion);
            case FAILED -> Translations.tr("update.summary.failed", failReason);
        };
    }

    public static void openModrinthPage() {
        class_156.method_668().method_670(projectPage());
    }

    /**
     * Opens the Discord link from the project JSON. Until a check has fetched one (or when the
     * project has none), the project's Modrinth page is opened instead.
     */
    public static void openDiscordInvite() {
        String url = discordUrl;
        // discordUrl stays null when the project has no Discord link or a blank one, because
        // text() falls back to null.
        class_156.method_668().method_670(url == null ? projectPage() : url);
    }

    private static String projectPage() {
        return "https://modrinth.com/mod/" + projectSlug;
    }

    private static void run(Runnable onDone) {
        try {
            String base = System.getProperty(API_PROPERTY, DEFAULT_API);
            // Only one trailing slash is removed, so "…/v2/" and "…/v2" build the same request
            // URLs.
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            String installed = PlatformCompat.modVersion(MOD_ID);
            // Both requests finish before any field is written, so a failure in either leaves the
            // slug and Discord link from an earlier check in place.
            JsonObject project = JsonParser.parseString(get(base + "/project/" + MOD_ID)).getAsJsonObject();
            JsonArray versions = JsonParser.parseString(get(base + "/project/" + MOD_ID + "/version")).getAsJsonArray();
            projectSlug = text(project, "slug", MOD_ID);
            discordUrl = text(project, "discord_url", null);
            String newest = null;
            Instant newestAt = null;
            for (JsonElement element : versions) {
                JsonObject version = element.getAsJsonObject();
                // A version without date_published counts as the epoch. Because the comparison is
                // strict, the earliest listed of several equally dated versions is kept.
                Instant published = Instant.parse(text(version, "date_published", "1970-01-01T00:00:00Z"));
                if (newestAt == null || published.isAfter(newestAt)) {
                    newest = text(version, "version_number", "");
                    newestAt = published;
                }
            }
            if (newest == null) {
                // An empty version list ends in FAILED, with "no versions" as the reason.
                throw new IllegalStateException("no versions");
            }
            // These are written before state, so a reader that sees the new volatile state also
            // sees the matching version strings.
            installedVersion = installed;
            latestVersion = newest;
            // A remote version equal to or older than the installed one counts as up to date.
            state = compareVersions(newest, installed) > 0 ? State.UPDATE_AVAILABLE : State.UP_TO_DATE;
        } catch (Exception exception) {
            String reason = exception.getMessage();
            // A message-less exception shows its simple class name; a bad status shows, for
            // example, "HTTP 404".
            failReason = reason == null || reason.isBlank() ? exception.getClass().getSimpleName() : reason;
            state = State.FAILED;
        } finally {
            // onDone runs after both success and failure, on this check thread.
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    private static String get(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .header("User-Agent", "evrolix/vproxymanager")
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the check. This includes redirects, which HttpClient
        // does not follow under its default policy.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + response.statusCode());
        }
        return response.body();
    }

    private static String text(JsonObject object, String name, String fallback) {
        JsonElement value = object.get(name);
        // A non-primitive value makes getAsString throw. run() catches that and turns it into
        // FAILED.
        return value == null || value.isJsonNull() || value.getAsString().isBlank() ? fallback : value.getAsString();
    }

    /**
     * Compares dotted numbers part by part (1.10.0 > 1.9.3; missing parts count as 0). A build
     * suffix after '+' is ignored; with equal numbers, a version with a '-' suffix (1.2.0-beta)
     * ranks below the plain one. A leading 'v' is skipped.
     */
    static int compareVersions(String a, String b) {
        // For example, "v1.2.0-beta+build5" becomes "1.2.0-beta", which splits into ["1.2.0",
        // "beta"]; length 2 marks a pre-release suffix.
        String[] left = a.replaceFirst("^[vV]", "").split("\\+", 2)[0].split("-", 2);
        String[] right = b.replaceFirst("^[vV]", "").split("\\+", 2)[0].split("-", 2);
        String[] leftParts = left[0].split("\\.");
        String[] rightParts = right[0].split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int diff = Long.compare(number(leftParts, i), number(rightParts, i));
            if (diff != 0) {
                return diff;
            }
        }
        // With equal numbers, left is 2 long and right 1 long when only left has a suffix, so the
        // result is -1. Two suffixed versions compare equal whatever their suffix text.
        return Integer.compare(right.length, left.length);
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Everything from the first non-digit on is dropped, so "3rc1" counts as 3. A part that
        // starts with a non-digit, or has more than 18 digits, counts as 0, and parseLong never
        // overflows.
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() || digits.length() > 18 ? 0 : Long.parseLong(digits);
    }
}
