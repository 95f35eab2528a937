/*
 * On entry to the static method_36877, records the target address with the manager and sets a join
 * notice naming that address's proxy selection. While the class_412 screen renders, it draws the
 * current notice in a box just above the vertical center. Other hooks can overwrite the notice
 * later, so the box always shows the last value set.
 */
package de.evrolix.vproxymanager.mixin;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.Translations;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_412;
import net.minecraft.class_437;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_9112;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_412.class)
public abstract class ConnectScreenMixin extends class_437 {
    protected ConnectScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_36877", at = @At("HEAD"))
    private static void proxyManager$rememberServer(class_437 screen, class_310 client, class_639 address, class_642 serverInfo, boolean quickPlay, class_9112 cookieStorage, CallbackInfo ci) {
        // Prefers field_3761 of the server info; without one, the address is rebuilt as host + ":"
        // + port from class_639.
        String serverAddress = serverInfo == null ? address.method_2952() + ":" + address.method_2954() : serverInfo.field_3761;
        // Runs at HEAD, so the manager knows the target before this call opens any connection.
        ProxyManagerClient.manager().beginJoin(serverAddress);
        ProxyManagerClient.setJoinNotice(Translations.tr("connection.proxy", ProxyManagerClient.manager().serverSelectionLabel(serverAddress)));
    }

    @Inject(method = "method_25394", at = @At("RETURN"))
    private void proxyManager$drawJoinProxy(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        String notice = ProxyManagerClient.joinNotice();
        if (!ProxyManagerClient.manager().settings().joinOverlay || notice.isBlank()) {
            return;
        }
        // The width is the text width + 28, capped at the screen width - 32: on a 427-wide screen
        // with 150px of text, the box is 178 wide and starts at x = (427 - 178) / 2 = 124.
        int boxW = Math.min(field_22789 - 32, field_22793.method_1727(notice) + 28);
        int boxX = (field_22789 - boxW) / 2;
        int boxY = field_22790 / 2 - 32;
        context.method_25294(boxX, boxY, boxX + boxW, boxY + 22, 0xDD05070A);
        context.method_25294(boxX + 1, boxY + 1, boxX + boxW - 1, boxY + 2, 0xFF2D3440);
        context.method_25294(boxX + 1, boxY + 2, boxX + 5, boxY + 21, 0xFF6EA8FF);
        context.method_25300(field_22793, notice, field_22789 / 2, boxY + 7, 0xFFF3F5F7);
    }
}
