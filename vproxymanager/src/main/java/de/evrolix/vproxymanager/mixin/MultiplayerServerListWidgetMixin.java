/*
 * After method_48579 renders a class_350, draws proxy badges beside server rows if the list is a
 * class_4267 and serverBadges is on. Each class_4270 entry that lies fully inside the visible area
 * and has a non-blank badge label for its address gets a badge. The label's prefix selects a
 * BadgeType, which supplies both the translated text and the accent color. The full text is tried
 * first, then the short text, and a badge that still ends past the screen's right edge minus 8 is
 * not drawn.
 */
package de.evrolix.vproxymanager.mixin;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.ui.BadgeType;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_350;
import net.minecraft.class_4267;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_350.class)
public abstract class MultiplayerServerListWidgetMixin {
    @Shadow @Final protected class_310 field_22740;
    @Shadow protected abstract int method_25337(int index);
    @Shadow protected abstract int method_25319(int index);

    @Inject(method = "method_48579", at = @At("RETURN"))
    private void proxyManager$drawOutsideProxyBadges(class_332 context, int mouseX, int mouseY, float deltaTicks, CallbackInfo ci) {
        // The mixin targets every class_350, so this pattern match limits badges to class_4267
        // lists.
        if (!((Object) this instanceof class_4267 list)) {
            return;
        }
        if (!ProxyManagerClient.manager().settings().serverBadges) {
            return;
        }

        class_327 renderer = this.field_22740.field_1772;
        int screenRight = this.field_22740.method_22683().method_4486() - 8;
        int visibleTop = list.method_46427();
        int visibleBottom = list.method_55443();

        for (int index = 0; index < list.method_25396().size(); index++) {
            class_4267.class_504 entry = list.method_25396().get(index);
            if (!(entry instanceof class_4267.class_4270 serverEntry)) {
                continue;
            }

            int rowTop = this.method_25337(index);
            int rowBottom = this.method_25319(index);
            // Rows that lie only partly inside visibleTop..visibleBottom are skipped, so badges
            // never hang over the list edges.
            if (rowTop < visibleTop || rowBottom > visibleBottom) {
                continue;
            }

            class_642 server = serverEntry.method_20133();
            // A missing label becomes "", which skips the row.
            String label = ProxyManagerClient.manager().serverBadgeLabel(server.field_3761).orElse("");
            if (label.isBlank()) {
                continue;
            }

            String text = badgeText(label);
            int width = renderer.method_1727(text) + 16;
            int x = list.method_31383() + ProxyManagerClient.manager().settings().badgeOffset;
            int y = rowTop + 6 + ProxyManagerClient.manager().settings().badgeOffsetY;
            // Example: with a right limit of 492, x = 400 and a 90px full text, the width is 106
            // and 506 overflows; a 60px short text gives 74, and 474 fits.
            if (x + width > screenRight) {
                text = compactBadgeText(label);
                width = renderer.method_1727(text) + 14;
            }
            if (x + width > screenRight) {
                continue;
            }

            drawBadge(context, renderer, text, x, y, width, badgeColor(label));
        }
    }

    /**
     * Draws a 14px-high badge: a dark fill, a one-pixel highlight on top and a shadow line at the
     * bottom, a 2x6 accent bar at x + 3, and text starting at x + 9.
     */
    private static void drawBadge(class_332 context, class_327 renderer, String text, int x, int y, int width, int accent) {
        context.method_25294(x, y, x + width, y + 14, 0xE805070A);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 2, 0xFF303744);
        context.method_25294(x + 1, y + 12, x + width - 1, y + 13, 0xFF020304);
        context.method_25294(x + 3, y + 4, x + 5, y + 10, accent);
        context.method_25303(renderer, text, x + 9, y + 3, 0xFFF3F5F7);
    }

    private static int badgeColor(String label) {
        return switch (badgeType(label)) {
            case ACTIVE, PROXY -> 0xFF47E58F;
            case ROTATE -> 0xFF6EA8FF;
            case FASTEST -> 0xFFFFCA5C;
        };
    }

    private static String badgeText(String label) {
        return Translations.tr("badge." + badgeType(label).key);
    }

    private static String compactBadgeText(String label) {
        return Translations.tr("badge." + badgeType(label).key + "_short");
    }

    /**
     * Classifies by prefix against translated selection texts: the one-argument forms are
     * formatted with "" and trimmed, and the "all" forms are cut at the first colon. ACTIVE is
     * tested first, then ROTATE, then FASTEST, and a label matching none of them counts as PROXY.
     */
    private static BadgeType badgeType(String label) {
        if (label.startsWith(Translations.tr("selection.active", "").trim())) return BadgeType.ACTIVE;
        if (label.startsWith(Translations.tr("selection.rotate_all").split(":", 2)[0]) || label.startsWith(Translations.tr("selection.rotate_group", "").trim())) return BadgeType.ROTATE;
        if (label.startsWith(Translations.tr("selection.fastest_all").split(":", 2)[0]) || label.startsWith(Translations.tr("selection.fastest_group", "").trim())) return BadgeType.FASTEST;
        return BadgeType.PROXY;
    }
}
