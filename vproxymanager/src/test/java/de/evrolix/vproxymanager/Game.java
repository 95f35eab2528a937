package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ProxyManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.client.main.Main;

/**
 * Test access to the booted game: runs code on the game thread and sends input the way the window does.
 */
public final class Game {
    private Game() {
    }

    public static class_310 client() {
        return Main.boot();
    }

    public static ProxyManager manager() {
        return ProxyManagerClient.manager();
    }

    /** Runs the supplier on the game thread and returns its result (exceptions are rethrown). */
    public static <T> T call(Supplier<T> supplier) {
        CompletableFuture<T> result = new CompletableFuture<>();
        client().execute(() -> {
            try {
                result.complete(supplier.get());
            } catch (Throwable throwable) {
                result.completeExceptionally(throwable);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception exception) {
            throw new IllegalStateException(exception.getCause() == null ? exception : exception.getCause());
        }
    }

    public static void run(Runnable task) {
        call(() -> {
            task.run();
            return null;
        });
    }

    /** Waits until the queued input has run and two more ticks have passed. */
    public static void settle() {
        run(() -> { });
        sleep(110);
        run(() -> { });
    }

    public static void click(double x, double y) {
        client().inputMousePress(x, y, 0);
        client().inputMouseRelease(x, y, 0);
        settle();
    }

    public static void key(int glfwKey, int mods) {
        client().inputKey(glfwKey, 0, mods);
        settle();
    }

    public static void type(String text) {
        for (char chr : text.toCharArray()) {
            client().inputChar(chr, 0);
        }
        settle();
    }

    /** Polls until the condition holds, failing after the timeout. */
    public static void await(BooleanSupplier condition, long timeoutMs, String what) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /**
     * Forgets the saved config and starts the manager from defaults, with the language prompt
     * answered and update checks off; the title screen is shown.
     */
    public static void fresh() {
        run(() -> {
            try {
                Path dir = FabricLoader.getInstance().getConfigDir();
                Files.deleteIfExists(dir.resolve("vproxymanager.json"));
                Files.deleteIfExists(dir.resolve("vortexproxy.json"));
                Files.deleteIfExists(dir.resolve("proxy-manager.json"));
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            manager().load();
            manager().settings().languageSelectionVersion = 1;
            manager().settings().updateChecks = false;
            manager().settings().language = "";
            de.evrolix.vproxymanager.config.Translations.setLanguage("");
            manager().save();
            client().field_1724 = null;
            client().method_1507(new class_442());
        });
        settle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
