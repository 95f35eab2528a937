/*
 * After method_25426 runs on class_500, adds a 98x20 BlackProxyButton at the position the settings
 * compute. The button opens ProxyManagerScreen with this screen as its parent.
 */
package de.evrolix.vproxymanager.mixin;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxySettings;
import de.evrolix.vproxymanager.ui.BlackProxyButton;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_500.class)
public abstract class MultiplayerScreenMixin extends class_437 {
    protected MultiplayerScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("RETURN"))
    private void proxyManager$addProxyButton(CallbackInfo ci) {
        ProxySettings settings = ProxyManagerClient.manager().settings();
        // The 98 and 20 passed to managerButtonX/Y match the button size and the rectangle that
        // ScreenMixin tests clicks against.
        method_37063(new BlackProxyButton(
                settings.managerButtonX(this.field_22789, 98),
                settings.managerButtonY(this.field_22790, 20),
                98,
                20,
                class_2561.method_43471("button.vproxymanager.proxies"),
                () -> {
                    // Without a field_22787 value, the click does nothing.
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new ProxyManagerScreen(this));
                    }
                }
        ));
    }
}
