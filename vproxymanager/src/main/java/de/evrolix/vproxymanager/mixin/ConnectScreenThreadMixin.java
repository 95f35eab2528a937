/*
 * Intercepts method_36879 in the class_412$1 inner class. When the manager's prepareFallback
 * accepts the failure reason, it marks the next join as a fallback, posts notices and restarts the
 * join through class_412.method_36877 with the same address, server info and field_48396. It then
 * cancels the original method.
 */
package de.evrolix.vproxymanager.mixin;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.Translations;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_9112;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_412$1")
public abstract class ConnectScreenThreadMixin {
    @Shadow @Final private class_639 field_33737;
    @Shadow @Final private class_642 field_40415;
    @Shadow @Final private class_9112 field_48396;
    @Shadow @Final private class_412 field_2416;

    @Inject(method = "method_36879", at = @At("HEAD"), cancellable = true)
    private void proxyManager$autoFallback(class_310 client, String reason, CallbackInfo ci) {
        if (!ProxyManagerClient.manager().prepareFallback(reason)) {
            return;
        }

        ProxyManagerClient.manager().markNextJoinAsFallback();
        ProxyManagerClient.setJoinNotice(Translations.tr("connection.fallback"));
        ProxyManagerClient.notify(Translations.tr("connection.fallback_notice"));

        // field_2412 is private, so the parent of the outer class_412 is read through
        // ConnectScreenAccessor.
        class_437 parent = ((ConnectScreenAccessor) field_2416).proxyManager$getParent();
        client.method_1507(parent);
        class_412.method_36877(parent, client, field_33737, field_40415, false, field_48396);
        // Cancelling keeps the original failure handling from running after the retry has started.
        ci.cancel();
    }
}
