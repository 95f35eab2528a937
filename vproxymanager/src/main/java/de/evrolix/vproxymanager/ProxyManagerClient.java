/*
 * Client entry point that loads the shared proxy manager and its settings, starts an optional
 * update check, registers the open-screen key and hooks a callback at the end of every client
 * tick. Each tick pass may show the language prompt once on a class_442 screen, opens a manager
 * screen for each pass of the key-press loop, marks a pending connection successful once
 * field_1724 is set, and drives timed background proxy tests. The key binding is built by
 * reflection: first a four-argument constructor whose last parameter is not a String, then the
 * String-category constructor. Auto-refresh state lives in static fields read on each tick and
 * updated by test callbacks posted back through client.execute.
 */
package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.ProxyStatus;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.net.ProxyTester;
import de.evrolix.vproxymanager.net.UpdateChecker;
import de.evrolix.vproxymanager.ui.LanguageSelectScreen;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_442;
import org.lwjgl.glfw.GLFW;

public final class ProxyManagerClient implements ClientModInitializer {
    public static final String MOD_ID = "vproxymanager";

    /**
     * Single shared instance returned by manager(); the tick callback and every auto-refresh pass
     * read settings and proxies from it.
     */
    private static final ProxyManager MANAGER = new ProxyManager();
    private static class_304 openScreenKey;
    /**
     * Never null, because setJoinNotice maps null to an empty string.
     */
    private static String joinNotice = "";
    /**
     * Epoch millis of the next auto-refresh; 0 means not scheduled, so the first enabled tick only
     * schedules and tests nothing.
     */
    private static long nextAutoRefreshAt;
    /**
     * Set while a refresh batch is in flight so no second batch starts; cleared by the callback
     * that completes the last test of the batch.
     */
    private static boolean autoRefreshRunning;
    /**
     * Limits the language prompt to one showing per run, even if the saved selection version stays
     * below 1.
     */
    private static boolean languagePromptShown;

    public static ProxyManager manager() {
        return MANAGER;
    }

    public static void setJoinNotice(String notice) {
        joinNotice = notice == null ? "" : notice;
    }

    public static String joinNotice() {
        return joinNotice;
    }

    public static String openScreenKeyLabel() {
        // Falls back to the default letter when called before onInitializeClient has registered
        // the binding.
        return openScreenKey == null ? "Y" : openScreenKey.method_16007().getString();
    }

    public static void notify(String message) {
        class_310 client = class_310.method_1551();
        // Returns quietly before the client exists or for blank text, so callers need no checks.
        if (client == null || message == null || message.isBlank()) {
            return;
        }
        // Posted to the client thread because background test callbacks call this; field_1724 is
        // checked again there since it can change in between.
        client.execute(() -> {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("[vProxyManager] " + message), true);
            }
        });
    }

    @Override
    public void onInitializeClient() {
        // Settings must be loaded before the language and update-check flags below are read.
        MANAGER.load();
        Translations.setLanguage(MANAGER.settings().language);
        if (MANAGER.settings().updateChecks) {
            UpdateChecker.check(false);
        }
        openScreenKey = KeyBindingHelper.registerKeyBinding(createOpenScreenKey());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The current screen is handed to the prompt, and the flag stops it from reopening
            // after it is closed while the version is still below 1.
            if (!languagePromptShown
                    && MANAGER.settings().languageSelectionVersion < 1
                    && client.field_1755 instanceof class_442) {
                languagePromptShown = true;
                client.method_1507(new LanguageSelectScreen(client.field_1755));
            }
            while (openScreenKey.method_1436()) {
                class_310.method_1551().method_1507(new ProxyManagerScreen(null));
            }
            if (client.field_1724 != null && MANAGER.hasPendingConnection()) {
                MANAGER.markConnectionSuccess();
            }
            tickAutoRefresh(client);
        });
    }

    private static class_304 createOpenScreenKey() {
        // Any reflective or runtime failure in the first path falls back to the String-category
        // constructor, which throws IllegalStateException if that fails too.
        try {
            return createModernKeyBinding();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return createLegacyKeyBinding();
        }
    }

    // Newer versions take a category object instead of a category string as the fourth argument.
    private static class_304 createModernKeyBinding() throws ReflectiveOperationException {
        // Takes the first public constructor shaped (String, class_3675.class_307, int, X) where X
        // is not String; the X argument comes from createKeyBindingCategory.
        for (Constructor<?> constructor : class_304.class.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != 4
                    || parameters[0] != String.class
                    || parameters[1] != class_3675.class_307.class
                    || parameters[2] != int.class
                    || parameters[3] == String.class) {
                continue;
            }

            Object category = createKeyBindingCategory(parameters[3]);
            return (class_304) constructor.newInstance(
                    "key.vproxymanager.open",
                    class_3675.class_307.field_1668,
                    GLFW.GLFW_KEY_Y,
                    category
            );
        }
        // Reached when no constructor matches, which sends createOpenScreenKey to the legacy path.
        throw new NoSuchMethodException("modern KeyBinding constructor");
    }

    private static Object createKeyBindingCategory(Class<?> categoryClass) throws ReflectiveOperationException {
        // Looks for a public static method on the category type that returns that type or a
        // subtype and takes one class_2960 or one String; the first match in getMethods order
        // wins.
        for (Method method : categoryClass.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())
                    || !categoryClass.isAssignableFrom(method.getReturnType())) {
                continue;
            }

            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length == 1 && parameters[0] == class_2960.class) {
                return method.invoke(null, class_2960.method_60655(MOD_ID, "proxy_manager"));
            }
            if (parameters.length == 1 && parameters[0] == String.class) {
                // Same category text as the legacy constructor, so both paths name the category
                // identically.
                return method.invoke(null, "category." + MOD_ID + ".proxy_manager");
            }
        }
        throw new NoSuchMethodException("KeyBinding category factory");
    }

    @SuppressWarnings("deprecation")
    private static class_304 createLegacyKeyBinding() {
        try {
            Constructor<class_304> constructor = class_304.class.getConstructor(
                    String.class,
                    class_3675.class_307.class,
                    int.class,
                    String.class
            );
            return constructor.newInstance(
                    "key.vproxymanager.open",
                    class_3675.class_307.field_1668,
                    GLFW.GLFW_KEY_Y,
                    "category." + MOD_ID + ".proxy_manager"
            );
        } catch (ReflectiveOperationException exception) {
            // Not recovered here, so the exception propagates out of onInitializeClient.
            throw new IllegalStateException("Could not create vProxyManager key binding", exception);
        }
    }

    /**
     * Runs every tick but starts at most one batch per interval. Example with 5 minutes: the first
     * tick sets the deadline to now + 300000 ms, and the first tick at or after it moves the
     * deadline on by 300000 and tests up to autoRefreshBatchSize due proxies.
     */
    private static void tickAutoRefresh(class_310 client) {
        int minutes = MANAGER.settings().autoRefreshMinutes;
        // Zero or negative minutes disables refresh and clears the deadline, so enabling it again
        // waits a full interval.
        if (minutes <= 0) {
            nextAutoRefreshAt = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        if (nextAutoRefreshAt <= 0L) {
            nextAutoRefreshAt = now + minutes * 60L * 1000L;
            return;
        }
        // While a batch is running the passed deadline is left as is, so the next batch starts on
        // the first tick after it finishes.
        if (autoRefreshRunning || now < nextAutoRefreshAt) {
            return;
        }
        long intervalMs = minutes * 60L * 1000L;
        // The deadline advances before targets are chosen, so an empty selection still waits a
        // full interval.
        nextAutoRefreshAt = now + intervalMs;
        // Keeps valid, enabled, not cooling down, not testing and stale entries; orders favorites
        // first (false sorts before true), then never-tested entries (lastTestedAt 0), then oldest
        // test first; then cuts to the batch size.
        List<ProxyEntry> targets = MANAGER.proxies().stream()
                .filter(ProxyEntry::isValid)
                .filter(ProxyEntry::isEnabled)
                .filter(entry -> !entry.isCoolingDown())
                .filter(entry -> entry.status != ProxyStatus.TESTING)
                .filter(entry -> shouldAutoRefresh(entry, now, intervalMs))
                .sorted(Comparator
                        .comparing((ProxyEntry entry) -> !entry.favorite)
                        .thenComparing(entry -> entry.lastTestedAt > 0L)
                        .thenComparingLong(entry -> entry.lastTestedAt))
                .limit(MANAGER.settings().autoRefreshBatchSize)
                .toList();
        if (targets.isEmpty()) {
            return;
        }

        autoRefreshRunning = true;
        // AtomicInteger gives every callback lambda of this batch one shared mutable counter.
        AtomicInteger done = new AtomicInteger();
        AtomicInteger online = new AtomicInteger();
        for (ProxyEntry proxy : targets) {
            // Each completion is handled on the client thread: the list is saved, ONLINE results
            // are counted, and the callback that brings done up to the target count clears the
            // running flag and reports, e.g. 3 online of 5 targets.
            ProxyTester.test(proxy, () -> client.execute(() -> {
                MANAGER.save();
                if (proxy.status == ProxyStatus.ONLINE) {
                    online.incrementAndGet();
                }
                if (done.incrementAndGet() >= targets.size()) {
                    autoRefreshRunning = false;
                    notify(Translations.tr("message.refresh_done", online.get(), targets.size()));
                }
            }));
        }
    }

    /**
     * Never-tested or UNKNOWN entries are always due; OFFLINE ones wait twice the interval, others
     * one. With 5 minutes, an OFFLINE proxy tested 7 minutes ago is skipped (420000 < 600000),
     * while an ONLINE one is due.
     */
    private static boolean shouldAutoRefresh(ProxyEntry proxy, long now, long intervalMs) {
        if (proxy.lastTestedAt <= 0L || proxy.status == ProxyStatus.UNKNOWN) {
            return true;
        }
        long age = now - proxy.lastTestedAt;
        if (proxy.status == ProxyStatus.OFFLINE) {
            return age >= intervalMs * 2L;
        }
        return age >= intervalMs;
    }
}
