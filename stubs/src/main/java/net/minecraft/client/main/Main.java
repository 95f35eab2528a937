// Stand-in for Minecraft's client Main: creates the client, runs the mods' "client" entrypoints, then the game loop.
package net.minecraft.client.main;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.standin.MixinClassLoader;
import net.minecraft.class_310;

public final class Main {
    private static class_310 booted;

    private Main() {
    }

    public static void main(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                System.setProperty("game.dir", Paths.get(args[i + 1]).toAbsolutePath().toString());
            }
        }
        start().run();
    }

    /**
     * For tests: starts the game once per JVM on a daemon "Render thread" and returns once its first tick has
     * run with the title screen shown (a mod may have opened another screen on that tick).
     */
    public static synchronized class_310 boot() {
        if (booted == null) {
            class_310 client = start();
            CountDownLatch firstTick = new CountDownLatch(1);
            ClientTickEvents.END_CLIENT_TICK.register(c -> firstTick.countDown());
            Thread thread = new Thread(client::run, "Render thread");
            thread.setDaemon(true);
            thread.start();
            long deadline = System.currentTimeMillis() + 30_000;
            try {
                while (!firstTick.await(10, TimeUnit.MILLISECONDS)) {
                    if (!thread.isAlive() || System.currentTimeMillis() > deadline) {
                        throw new IllegalStateException("The game did not reach the title screen");
                    }
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            booted = client;
        }
        return booted;
    }

    private static class_310 start() {
        try {
            MixinClassLoader.loadMixinTargets();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("A mixin target is missing", e);
        }
        class_310 client = new class_310();
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            System.out.println("Initializing client entrypoint " + mod.getClass().getName());
            mod.onInitializeClient();
        }
        return client;
    }
}
