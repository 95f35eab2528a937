// Stand-in for Fabric API's KeyBindingHelper: class_304's constructor already registers the binding.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        return binding;
    }
}
