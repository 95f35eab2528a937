/*
 * Exposes the private field_2412 of class_412 so other mixins can read the screen it holds.
 */
package de.evrolix.vproxymanager.mixin;

import net.minecraft.class_412;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_412.class)
public interface ConnectScreenAccessor {
    @Accessor("field_2412")
    class_437 proxyManager$getParent();
}
