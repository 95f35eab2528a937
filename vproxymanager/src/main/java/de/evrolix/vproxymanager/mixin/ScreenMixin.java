/*
 * Hooks method_25402(DDI)Z on class_4069 at its head. When button 0 is pressed on a class_442 or
 * class_500 screen inside the 98x20 rectangle that the settings place, it opens ProxyManagerScreen
 * with that screen as parent. It then returns true, which cancels the rest of the method.
 */
package de.evrolix.vproxymanager.mixin;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxySettings;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;

import net.minecraft.class_310;
import net.minecraft.class_4069;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4069.class)
public interface ScreenMixin {
    @Inject(method = "method_25402(DDI)Z", at = @At("HEAD"), cancellable = true)
    private void proxyManager$openOnProxyButtonClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        Object self = this;
        if (button != 0 || !(self instanceof class_437 screen)) {
            return;
        }
        if (!(self instanceof class_442) && !(self instanceof class_500)) {
            return;
        }
        ProxySettings settings = ProxyManagerClient.manager().settings();
        int x = settings.managerButtonX(screen.field_22789, 98);
        int y = settings.managerButtonY(screen.field_22790, 20);
        // The ranges are half-open: with x = 10, mouseX 107.9 hits and 108 misses.
        if (mouseX >= x && mouseX < x + 98 && mouseY >= y && mouseY < y + 20) {
            class_310.method_1551().method_1507(new ProxyManagerScreen(screen));
            // Setting the return value cancels the method, so no other element on the screen
            // handles this click.
            cir.setReturnValue(true);
        }
    }
}
