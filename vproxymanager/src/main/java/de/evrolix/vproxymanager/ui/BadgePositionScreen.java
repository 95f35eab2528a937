/*
 * Shows a panel with a sample server row in which the user drags a badge to set its offset, stored
 * as badgeOffset and badgeOffsetY in ProxyManagerClient's settings. Each render recomputes the
 * panel layout, redraws everything and rebuilds the button list, so clicks are tested against the
 * rectangles from the latest frame. The badge rectangle is derived from the saved offsets plus a
 * fixed anchor in the row. Dragging inverts that formula, writing new offsets, calling sanitize
 * and saving on every drag event. Reset restores the default offsets, and Done runs method_25419.
 */
package de.evrolix.vproxymanager.ui;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxySettings;
import de.evrolix.vproxymanager.config.Translations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class BadgePositionScreen extends class_437 {
    private static final int PANEL = 0xF307090D;
    private static final int HEADER = 0xFF05070A;
    private static final int SURFACE = 0xFF0E1218;
    private static final int SURFACE_SOFT = 0xFF151A22;
    private static final int OUTLINE = 0xFF2D3440;
    private static final int TEXT_PRIMARY = 0xFFF3F5F7;
    private static final int TEXT_MUTED = 0xFF9AA3B2;
    private static final int TEXT_DIM = 0xFF667080;
    private static final int ACCENT = 0xFF6EA8FF;
    private static final int GREEN = 0xFF47E58F;

    /**
     * Passed to field_22787.method_1507 when method_25419 runs; it never changes after
     * construction.
     */
    private final class_437 parent;
    /**
     * Hit areas registered by drawButton while rendering, cleared at the start of each
     * method_25394 call and read by method_25402, so it stays empty until the first frame is
     * drawn.
     */
    private final List<RectButton> buttons = new ArrayList<>();

    /**
     * Panel bounds, recomputed by layout at the start of every render; rowRect and badgeRect read
     * them, so both follow the latest frame.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    /**
     * Set only when a press lands on the badge and cleared on every release; dragOffsetX and
     * dragOffsetY keep the grab point inside the badge so it does not jump to the cursor.
     */
    private boolean dragging;
    private int dragOffsetX;
    private int dragOffsetY;

    public BadgePositionScreen(class_437 parent) {
        super(class_2561.method_43470(Translations.tr("position.badge_title")));
        this.parent = parent;
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Layout must run before anything is drawn or registered, since every coordinate below
        // derives from the panel fields.
        layout();
        buttons.clear();

        context.method_25294(0, 0, field_22789, field_22790, 0x9A000000);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        drawFrame(context, panelX, panelY, panelW, panelH, OUTLINE, 0xFF030405);
        // The header band fills the 1-pixel frame down to y+36, followed by a 1-pixel divider.
        context.method_25294(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 36, HEADER);
        context.method_25294(panelX + 1, panelY + 36, panelX + panelW - 1, panelY + 37, 0xFF18243A);

        context.method_25303(field_22793, Translations.tr("position.badge_title"), panelX + 16, panelY + 14, TEXT_PRIMARY);
        drawPreview(context, mouseX, mouseY);

        // Buttons start 37 pixels above the panel bottom and, being 24 tall, end 13 pixels above
        // it, below the X/Y readout at panelH - 55.
        int y = panelY + panelH - 37;
        drawButton(context, mouseX, mouseY, panelX + 12, y, 72, 24, Translations.tr("common.reset"),
                () -> {
                    // Reset goes through the settings object and then saves; the preview follows
                    // on the next frame because badgeRect reads the settings directly.
                    ProxyManagerClient.manager().settings().resetBadgePosition();
                    ProxyManagerClient.manager().save();
                });
        drawButton(context, mouseX, mouseY, panelX + panelW - 84, y, 72, 24, Translations.tr("common.done"), this::method_25419);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        int mouseX = (int) click.comp_4798();
        int mouseY = (int) click.comp_4799();
        Rect badge = badgeRect();
        // The badge is tested before the buttons, so a badge dragged over a button starts a drag
        // instead of running the button.
        if (badge.hit(mouseX, mouseY)) {
            dragging = true;
            // Example: a badge at x=518 pressed at x=530 stores dragOffsetX=12.
            dragOffsetX = mouseX - badge.x;
            dragOffsetY = mouseY - badge.y;
            return true;
        }
        for (RectButton button : buttons) {
            if (button.hit(mouseX, mouseY)) {
                button.action.run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (!dragging) {
            return super.method_25403(click, offsetX, offsetY);
        }

        int mouseX = (int) click.comp_4798();
        int mouseY = (int) click.comp_4799();
        Rect row = rowRect();
        // This is the same anchor badgeRect uses, and subtracting it inverts that formula.
        // Example: row.x=116 and row.w=528 give contentRight=518; with dragOffsetX=12 and the
        // mouse at 540, badgeOffset becomes 540-12-518=10, and badgeRect then puts the badge at
        // 518+10=528.
        int contentRight = row.x + row.w - 126;
        ProxySettings settings = ProxyManagerClient.manager().settings();
        settings.badgeOffset = mouseX - dragOffsetX - contentRight;
        settings.badgeOffsetY = mouseY - dragOffsetY - (row.y + 16);
        // sanitize runs before save so whatever it applies to the offsets holds in what is stored;
        // saving happens on every drag event, not only on release.
        settings.sanitize();
        ProxyManagerClient.manager().save();
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Cleared on every release, whether or not a drag was active, before the default handling
        // runs.
        dragging = false;
        return super.method_25406(click);
    }

    private void layout() {
        // The width is field_22789 minus 42, clamped to 360..560: 400 gives 358, raised to 360,
        // and 1000 gives 958, cut to 560. The height is fixed, and integer division centres the
        // panel.
        panelW = Math.min(560, Math.max(360, field_22789 - 42));
        panelH = 230;
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
    }

    private void drawPreview(class_332 context, int mouseX, int mouseY) {
        Rect row = rowRect();
        context.method_25294(row.x, row.y, row.x + row.w, row.y + row.h, SURFACE);
        drawFrame(context, row.x, row.y, row.w, row.h, 0xFF1B2028, HEADER);

        // A 64-pixel square with a 3-pixel inner inset sits at the row's left; the text column
        // starts at row.x + 86, to its right.
        context.method_25294(row.x + 10, row.y + 10, row.x + 74, row.y + 74, HEADER);
        context.method_25294(row.x + 13, row.y + 13, row.x + 71, row.y + 71, 0xFF202734);
        context.method_25303(field_22793, Translations.tr("position.example"), row.x + 86, row.y + 17, TEXT_PRIMARY);
        context.method_25303(field_22793, "mc.example.net", row.x + 86, row.y + 34, TEXT_MUTED);
        context.method_25303(field_22793, Translations.tr("position.drag_badge"), row.x + 86, row.y + 52, TEXT_DIM);

        Rect badge = badgeRect();
        boolean hovered = badge.hit(mouseX, mouseY);
        drawBadge(context, Translations.tr("position.active"), badge.x, badge.y, badge.w, hovered ? ACCENT : GREEN);

        ProxySettings settings = ProxyManagerClient.manager().settings();
        String pos = "X " + settings.badgeOffset + "  Y " + settings.badgeOffsetY;
        context.method_25303(field_22793, pos, panelX + 16, panelY + panelH - 55, TEXT_DIM);
    }

    private Rect rowRect() {
        // The row is inset 16 pixels on each side, 92 pixels tall, and starts below the header;
        // its right edge minus 126 is the badge anchor.
        return new Rect(panelX + 16, panelY + 54, panelW - 32, 92);
    }

    private Rect badgeRect() {
        Rect row = rowRect();
        ProxySettings settings = ProxyManagerClient.manager().settings();
        // The badge width is the translated label's width plus 16, so the hit area changes with
        // the language; the height of 14 matches drawBadge.
        int textW = field_22793.method_1727(Translations.tr("position.active"));
        int badgeW = textW + 16;
        int contentRight = row.x + row.w - 126;
        // Zero offsets place the badge 126 pixels left of the row's right edge and 16 below its
        // top.
        return new Rect(contentRight + settings.badgeOffset, row.y + 16 + settings.badgeOffsetY, badgeW, 14);
    }

    private void drawBadge(class_332 context, String text, int x, int y, int w, int accent) {
        context.method_25294(x, y, x + w, y + 14, 0xE805070A);
        context.method_25294(x + 1, y + 1, x + w - 1, y + 2, 0xFF303744);
        context.method_25294(x + 1, y + 12, x + w - 1, y + 13, 0xFF020304);
        // The accent bar is 2 pixels wide at x+3..x+5 and the text starts at x+9, which together
        // account for the 16 pixels badgeRect adds.
        context.method_25294(x + 3, y + 4, x + 5, y + 10, accent);
        context.method_25303(field_22793, text, x + 9, y + 3, TEXT_PRIMARY);
    }

    /**
     * Drawing also registers the hit area, and this is the only place buttons gains entries.
     */
    private void drawButton(class_332 context, int mouseX, int mouseY, int x, int y, int w, int h, String label, Runnable action) {
        boolean hovered = hit(mouseX, mouseY, x, y, w, h);
        context.method_25294(x, y, x + w, y + h, HEADER);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, hovered ? SURFACE_SOFT : 0xFF11161D);
        context.method_25294(x + 1, y + 1, x + w - 1, y + 2, hovered ? ACCENT : OUTLINE);
        // The label is centred assuming an 8-pixel text height, so for h=24 it is drawn at y+8.
        context.method_25300(field_22793, label, x + w / 2, y + (h - 8) / 2, TEXT_PRIMARY);
        buttons.add(new RectButton(x, y, w, h, action));
    }

    /**
     * Draws a 1-pixel border with top and left in light and bottom and right in dark; the dark
     * edges are drawn last and overwrite the corners they share.
     */
    private void drawFrame(class_332 context, int x, int y, int w, int h, int light, int dark) {
        context.method_25294(x, y, x + w, y + 1, light);
        context.method_25294(x, y, x + 1, y + h, light);
        context.method_25294(x, y + h - 1, x + w, y + h, dark);
        context.method_25294(x + w - 1, y, x + w, y + h, dark);
    }

    /**
     * Half-open test: the left and top edges hit, the right and bottom do not. A 72-wide button at
     * x=12 covers 12 through 83.
     */
    private static boolean hit(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Rect and RectButton share the static hit, so the badge and the buttons follow the same edge
     * rule.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean hit(int mouseX, int mouseY) {
            return BadgePositionScreen.hit(mouseX, mouseY, x, y, w, h);
        }
    }

    private record RectButton(int x, int y, int w, int h, Runnable action) {
        boolean hit(int mouseX, int mouseY) {
            return BadgePositionScreen.hit(mouseX, mouseY, x, y, w, h);
        }
    }
}
