/*
 * Lets the user drag a preview of the manager button over a mock menu and stores where it ends up
 * in ProxySettings. managerButtonRect reads the position back from settings for the current
 * field_22789 and field_22790, and both drawing and click testing use that rectangle. A press
 * inside it starts a drag and records the grab offset. Each method_25403 call during the drag
 * writes the new position and saves, and method_25406 ends the drag. The Reset and Done controls
 * are added to buttons as they are drawn, so clicks are matched against the last frame.
 */
package de.evrolix.vproxymanager.ui;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxySettings;
import de.evrolix.vproxymanager.config.Translations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ManagerButtonPositionScreen extends class_437
{
    /**
     * BUTTON_W and BUTTON_H are passed with the screen size to every ProxySettings position call
     * here, so the preview and the stored position use the same size.
     */
    private static final int BUTTON_W = 98;
    private static final int BUTTON_H = 20;
    private static final int PANEL = 0xF307090D;
    private static final int SURFACE = 0xFF11161D;
    private static final int SURFACE_HOVER = 0xFF1B2430;
    private static final int OUTLINE = 0xFF2D3440;
    private static final int TEXT_PRIMARY = 0xFFF3F5F7;
    private static final int TEXT_MUTED = 0xFF9AA3B2;
    private static final int TEXT_DIM = 0xFF667080;
    private static final int ACCENT = 0xFF6EA8FF;
    private static final int GREEN = 0xFF47E58F;

    private final class_437 parent;
    private final List<RectButton> buttons = new ArrayList<>();
    /**
     * Set by a press on the manager button and cleared by any mouse release.
     */
    private boolean dragging;
    /**
     * Distance from the button's top-left corner to the pointer at the moment of the press.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    public ManagerButtonPositionScreen(class_437 parent)
    {
        super(class_2561.method_43470(Translations.tr("position.button_title")));
        this.parent = parent;
    }

    @Override
    public boolean method_25421()
    {
        return false;
    }

    @Override
    public void method_25419()
    {
        if (this.field_22787 != null)
        {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta)
    {
        // drawControls appends to buttons on every frame, so the list must be emptied first or it
        // would keep growing.
        this.buttons.clear();

        this.drawPreviewBackground(graphics);
        this.drawManagerButton(graphics, mouseX, mouseY);
        this.drawControls(graphics, mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double clickX, double clickY, int mouseButton)
    {
        int mouseX = (int) clickX;
        int mouseY = (int) clickY;

        // The manager button is tested before the controls, so where it covers Reset or Done a
        // press starts a drag instead.
        Rect managerButton = this.managerButtonRect();
        if (managerButton.hit(mouseX, mouseY))
        {
            this.dragging = true;
            // A button at (40, 30) pressed at (70, 38) gives an offset of (30, 8). Dragging to
            // (200, 100) then requests (170, 92), so the grab point stays under the pointer.
            this.dragOffsetX = mouseX - managerButton.x;
            this.dragOffsetY = mouseY - managerButton.y;
            return true;
        }

        for (RectButton rectButton : this.buttons)
        {
            if (rectButton.hit(mouseX, mouseY))
            {
                rectButton.action.run();
                return true;
            }
        }

        // Clicks that hit nothing here are passed on to the superclass.
        return super.method_25402(clickX, clickY, mouseButton);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY)
    {
        if (!this.dragging)
        {
            return super.method_25403(mouseX, mouseY, button, dragX, dragY);
        }

        ProxySettings settings = ProxyManagerClient.manager().settings();
        settings.setManagerButtonPosition((int) mouseX - this.dragOffsetX, (int) mouseY - this.dragOffsetY, this.field_22789, this.field_22790, BUTTON_W, BUTTON_H);
        // Saves on every drag event, not only when the drag ends.
        ProxyManagerClient.manager().save();
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button)
    {
        this.dragging = false;
        // Clears dragging for any button's release before passing the event on.
        return super.method_25406(mouseX, mouseY, button);
    }

    private void drawPreviewBackground(class_332 graphics)
    {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xE8000000);
        graphics.method_25294(0, 0, this.field_22789, 36, 0xFF05070A);
        graphics.method_25294(0, 36, this.field_22789, 37, 0xFF18243A);
        graphics.method_25303(this.field_22793, Translations.tr("position.preview"), 14, 14, TEXT_PRIMARY);

        int centerX = this.field_22789 / 2;
        // Three mock 200-wide buttons, centered horizontally, 24 pixels apart, starting 8 pixels
        // above the vertical center.
        int centerY = this.field_22790 / 2 - 8;
        this.drawMenuButton(graphics, centerX - 100, centerY, 200, BUTTON_H, Translations.tr("position.singleplayer"));
        this.drawMenuButton(graphics, centerX - 100, centerY + 24, 200, BUTTON_H, Translations.tr("position.multiplayer"));
        this.drawMenuButton(graphics, centerX - 100, centerY + 48, 200, BUTTON_H, Translations.tr("position.options"));
    }

    private void drawManagerButton(class_332 graphics, int mouseX, int mouseY)
    {
        Rect rect = this.managerButtonRect();
        // Stays highlighted during a drag even if the pointer moves off the button.
        boolean hovered = rect.hit(mouseX, mouseY) || this.dragging;
        graphics.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0xFF05070A);
        graphics.method_25294(rect.x + 1, rect.y + 1, rect.x + rect.w - 1, rect.y + rect.h - 1, hovered ? SURFACE_HOVER : SURFACE);
        graphics.method_25294(rect.x + 1, rect.y + 1, rect.x + rect.w - 1, rect.y + 2, hovered ? ACCENT : OUTLINE);
        graphics.method_25294(rect.x + 2, rect.y + 2, rect.x + 5, rect.y + rect.h - 2, hovered ? GREEN : 0xFF18243A);
        // (rect.h - 8) / 2 places the label 6 pixels down for the 20-pixel height.
        graphics.method_25300(this.field_22793, Translations.tr("manager.title"), rect.x + rect.w / 2, rect.y + (rect.h - 8) / 2, TEXT_PRIMARY);
    }

    private void drawControls(class_332 graphics, int mouseX, int mouseY)
    {
        // The control panel is at most 420 wide, never wider than the screen minus 24, and sits 12
        // pixels above the bottom edge.
        int w = Math.min(420, this.field_22789 - 24);
        int h = 70;
        int x = (this.field_22789 - w) / 2;
        int y = this.field_22790 - h - 12;
        ProxySettings settings = ProxyManagerClient.manager().settings();

        graphics.method_25294(x, y, x + w, y + h, PANEL);
        this.drawFrame(graphics, x, y, w, h, OUTLINE, 0xFF030405);
        graphics.method_25303(this.field_22793, Translations.tr("position.drag_button"), x + 12, y + 12, TEXT_PRIMARY);
        // The coordinates are read back from settings for the current screen size, not taken from
        // the drag request.
        graphics.method_25303(this.field_22793, "X " + settings.managerButtonX(this.field_22789, BUTTON_W) + "  Y " + settings.managerButtonY(this.field_22790, BUTTON_H), x + 12, y + 29, TEXT_DIM);

        // The lambda captures the settings object fetched above, and it runs only when
        // method_25402 finds a click inside this button.
        this.drawButton(graphics, mouseX, mouseY, x + w - 160, y + 42, 72, 20, Translations.tr("common.reset"), () ->
        {
            settings.resetManagerButtonPosition();
            ProxyManagerClient.manager().save();
        });
        // Done uses the same method_25419 path as any other close, returning to the parent screen.
        this.drawButton(graphics, mouseX, mouseY, x + w - 80, y + 42, 68, 20, Translations.tr("common.done"), this::method_25419);
    }

    private void drawMenuButton(class_332 graphics, int x, int y, int w, int h, String label)
    {
        graphics.method_25294(x, y, x + w, y + h, 0xFF05070A);
        graphics.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF151A22);
        graphics.method_25300(this.field_22793, label, x + w / 2, y + (h - 8) / 2, TEXT_MUTED);
    }

    private void drawButton(class_332 graphics, int mouseX, int mouseY, int x, int y, int w, int h, String label, Runnable action)
    {
        boolean hovered = hit(mouseX, mouseY, x, y, w, h);
        graphics.method_25294(x, y, x + w, y + h, 0xFF05070A);
        graphics.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, hovered ? SURFACE_HOVER : SURFACE);
        graphics.method_25294(x + 1, y + 1, x + w - 1, y + 2, hovered ? ACCENT : OUTLINE);
        graphics.method_25300(this.field_22793, label, x + w / 2, y + (h - 8) / 2, TEXT_PRIMARY);
        this.buttons.add(new RectButton(x, y, w, h, action));
    }

    private Rect managerButtonRect()
    {
        ProxySettings settings = ProxyManagerClient.manager().settings();
        return new Rect(settings.managerButtonX(this.field_22789, BUTTON_W), settings.managerButtonY(this.field_22790, BUTTON_H), BUTTON_W, BUTTON_H);
    }

    /**
     * Top and left edges use the light color and bottom and right edges the dark one, which gives
     * a bevelled look.
     */
    private void drawFrame(class_332 graphics, int x, int y, int w, int h, int light, int dark)
    {
        graphics.method_25294(x, y, x + w, y + 1, light);
        graphics.method_25294(x, y, x + 1, y + h, light);
        graphics.method_25294(x, y + h - 1, x + w, y + h, dark);
        graphics.method_25294(x + w - 1, y, x + w, y + h, dark);
    }

    private static boolean hit(int mouseX, int mouseY, int x, int y, int w, int h)
    {
        // The bounds are half-open, so a point at x + w or y + h is outside.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * A plain hit box, used for the draggable manager button.
     */
    private record Rect(int x, int y, int w, int h)
    {
        boolean hit(int mouseX, int mouseY)
        {
            return ManagerButtonPositionScreen.hit(mouseX, mouseY, this.x, this.y, this.w, this.h);
        }
    }

    /**
     * A hit box paired with the action that method_25402 runs when it is clicked.
     */
    private record RectButton(int x, int y, int w, int h, Runnable action)
    {
        boolean hit(int mouseX, int mouseY)
        {
            return ManagerButtonPositionScreen.hit(mouseX, mouseY, this.x, this.y, this.w, this.h);
        }
    }
}
