// Stand-in for Fabric Loader's Knot class loader: defines the game's, the stand-ins' and the mods' classes
// itself (child first), with the mixins of every fabric.mod.json applied. Use it as the JVM's system class
// loader: -Djava.system.class.loader=net.fabricmc.loader.standin.MixinClassLoader
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinClassLoader extends ClassLoader {
    private static final String[] OWN_PACKAGES = {
        "net.minecraft.", "com.mojang.", "net.fabricmc.api.", "net.fabricmc.fabric.", "net.fabricmc.loader.api.",
        "com.terraformersmc.", "de.evrolix."
    };

    static volatile MixinClassLoader instance;

    private IMixinTransformer transformer;
    private final List<Config> configs = new ArrayList<>();

    static {
        registerAsParallelCapable();
    }

    public MixinClassLoader(ClassLoader parent) {
        super(parent);
        instance = this;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Only names under the OWN_PACKAGES prefixes are defined and transformed here; any other
        // class comes unchanged from the parent, so a mixin aimed at it never applies, unlike
        // Fabric Loader's Knot, which transforms every game and mod class.
        if (!isOwn(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = readClassBytes(getParent(), name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                // A class with no bytes may be one Mixin generates (a mixin's inner class copied per target).
                bytes = bytes == null ? transformer().generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                        // A mixin that does not apply throws here (Mixin's own error): the class load fails.
                        : transformer().transformClassBytes(name, name, bytes);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    /** Loads every mixin target now, so that a mixin that does not apply stops the start with Mixin's error. */
    public static void loadMixinTargets() throws ClassNotFoundException {
        MixinClassLoader loader = instance;
        if (loader == null) {
            return;
        }
        loader.transformer();
        for (Config config : loader.configs) {
            for (String target : config.getConfig().getTargets()) {
                Class.forName(target.replace('/', '.'), false, loader);
            }
        }
    }

    private static boolean isOwn(String name) {
        for (String prefix : OWN_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static byte[] readClassBytes(ClassLoader from, String name) throws IOException {
        try (InputStream in = from.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            addMixinConfigs();
            configs.addAll(Mixins.getConfigs());
            gotoPhase(MixinEnvironment.Phase.INIT);
            gotoPhase(MixinEnvironment.Phase.DEFAULT);
            transformer = MixinService.transformerFactory.createTransformer();
        }
        return transformer;
    }

    private void addMixinConfigs() {
        try {
            for (URL url : Collections.list(getParent().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    if (!mod.has("mixins")) {
                        continue;
                    }
                    for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                        // For the object form only config is read and its environment field is
                        // ignored, so server-only configs are added too, where Fabric Loader skips
                        // configs meant for the other side.
                        Mixins.addConfiguration(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            method.setAccessible(true);
            method.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move Mixin to phase " + phase, e);
        }
    }
}
