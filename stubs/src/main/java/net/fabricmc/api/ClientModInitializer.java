// Stand-in for Fabric Loader's ClientModInitializer: the interface of a mod's "client" entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
