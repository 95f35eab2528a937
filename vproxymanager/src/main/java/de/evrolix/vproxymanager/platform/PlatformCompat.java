package de.evrolix.vproxymanager.platform;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loader facts shown in the manager and the debug info.
 */
public final class PlatformCompat {
    private PlatformCompat() {
    }

    public static String loaderName() {
        return "Fabric";
    }

    /**
     * "unknown" when the mod is not loaded.
     */
    public static String modVersion(String id) {
        return FabricLoader.getInstance().getModContainer(id)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }
}
