/*
 * Edits the manager's shared ProxySettings through toggles, cycling value buttons, links to
 * position and language screens, and host and port text fields for the test target. Buttons are
 * immediate-mode: every render clears the buttons list and each drawButton call registers its
 * rectangle and action again, so clicks act on whatever the last frame drew. Toggle and cycle
 * actions change settings and save at once through saveSettings. The text fields are written back
 * only by saveFields, which runs when closing and before switching to any sub-screen. Layout and
 * widget positions are recomputed every frame.
 */
package de.evrolix.vproxymanager.ui;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxySettings;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.net.UpdateChecker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class ProxySettingsScreen extends class_437 {
    private static final int PANEL = 0xF307090D;
    private static final int HEADER = 0xFF05070A;
    private static final int SURFACE = 0xFF0E1218;
    private static final int SURFACE_DARK = 0xFF080B10;
    private static final int OUTLINE = 0xFF2D3440;
    private static final int OUTLINE_SOFT = 0xFF1B2028;
    private static final int TEXT_PRIMARY = 0xFFF3F5F7;
    private static final int TEXT_MUTED = 0xFF9AA3B2;
    private static final int TEXT_DIM = 0xFF667080;
    private static final int GREEN = 0xFF47E58F;
    private static final int RED = 0xFFFF4264;
    private static final int YELLOW = 0xFFFFCA5C;

    private final class_437 parent;
    /**
     * These widgets are created in method_25426 and are null before it runs, hence the null checks
     * in renderWidgets, saveFields and positionWidgets.
     */
    private class_342 hostField;
    private class_342 portField;
    private BlackProxyButton doneButton;
    /**
     * Holds only the buttons drawn in the latest frame; it is cleared at the start of each render.
     */
    private final List<RectButton> buttons = new ArrayList<>();

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public ProxySettingsScreen(class_437 parent) {
        super(class_2561.method_43470(Translations.tr("settings.title")));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The panel geometry must exist before positionWidgets moves the widgets, which are
        // created at 0,0.
        layout();
        ProxySettings settings = ProxyManagerClient.manager().settings();
        hostField = new class_342(field_22793, 0, 0, 100, 20, class_2561.method_43470(Translations.tr("settings.host")));
        hostField.method_1852(settings.testHost);
        hostField.method_1880(120);
        method_37063(hostField);

        portField = new class_342(field_22793, 0, 0, 76, 20, class_2561.method_43470(Translations.tr("settings.port")));
        portField.method_1852(Integer.toString(settings.testPort));
        portField.method_1880(5);
        // The filter accepts only empty or all-digit text, so the parse in saveFields normally
        // succeeds.
        portField.method_1890(value -> value.isBlank() || value.chars().allMatch(Character::isDigit));
        method_37063(portField);

        // Done runs method_25419, which saves the fields before returning to the parent.
        doneButton = new BlackProxyButton(0, 0, 70, 24, class_2561.method_43470(Translations.tr("common.done")), this::method_25419);
        method_37063(doneButton);
        positionWidgets();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
        int mouseXi = (int) mouseX;
        int mouseYi = (int) mouseY;
        // Buttons are tested in draw order and the first hit wins. Clicks outside them go to the
        // superclass, which handles the added text fields and Done button.
        for (RectButton button : buttons) {
            if (button.hit(mouseXi, mouseYi)) {
                button.action.run();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, mouseButton);
    }

    @Override
    public void method_25419() {
        // Typed host and port values are written back first, so leaving never drops edits.
        saveFields();
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        layout();
        positionWidgets();
        // Cleared before any drawing, so the list only gets the buttons drawn in this frame.
        buttons.clear();
        context.method_25294(0, 0, field_22789, field_22790, 0x9A000000);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        drawFrame(context, panelX, panelY, panelW, panelH, OUTLINE, 0xFF030405);
        context.method_25294(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 36, HEADER);
        context.method_25294(panelX + 1, panelY + 36, panelX + panelW - 1, panelY + 37, 0xFF18243A);
        context.method_25303(field_22793, Translations.tr("settings.title"), panelX + 16, panelY + 14, TEXT_PRIMARY);

        drawToggles(context, mouseX, mouseY);
        drawFields(context);
        // The superclass render is not called, so the fields and Done button are drawn here, after
        // the panel backgrounds, to sit on top of them.
        renderWidgets(context, mouseX, mouseY, delta);
    }

    private void renderWidgets(class_332 context, int mouseX, int mouseY, float delta) {
        if (hostField != null) {
            hostField.method_25394(context, mouseX, mouseY, delta);
        }
        if (portField != null) {
            portField.method_25394(context, mouseX, mouseY, delta);
        }
        if (doneButton != null) {
            doneButton.method_25394(context, mouseX, mouseY, delta);
        }
    }

    private void drawToggles(class_332 context, int mouseX, int mouseY) {
        ProxySettings settings = ProxyManagerClient.manager().settings();
        int x = panelX + 12;
        int generalY = panelY + 48;
        drawSection(context, x, generalY, panelW - 24, 126, Translations.tr("settings.general"));
        // Each toggle flips its flag and saves at once, without waiting for Done.
        drawToggle(context, mouseX, mouseY, x + 12, generalY + 22, Translations.tr("settings.badges"), settings.serverBadges, () -> {
            settings.serverBadges = !settings.serverBadges;
            saveSettings();
        });
        drawToggle(context, mouseX, mouseY, x + 12, generalY + 46, Translations.tr("settings.overlay"), settings.joinOverlay, () -> {
            settings.joinOverlay = !settings.joinOverlay;
            saveSettings();
        });
        drawToggle(context, mouseX, mouseY, x + 12, generalY + 70, Translations.tr("settings.fallback"), settings.autoFallback, () -> {
            settings.autoFallback = !settings.autoFallback;
            saveSettings();
        });

        drawToggle(context, mouseX, mouseY, x + 12, generalY + 94, Translations.tr("settings.updates"), settings.updateChecks, () -> {
            settings.updateChecks = !settings.updateChecks;
            saveSettings();
            // An update check starts only when the option is switched on, not when it is switched
            // off.
            if (settings.updateChecks) {
                UpdateChecker.check(true);
            }
        });

        int layoutY = panelY + 182;
        drawSection(context, x, layoutY, panelW - 24, 72, Translations.tr("settings.layout"));
        context.method_25303(field_22793, Translations.tr("settings.auto_refresh"), x + 12, layoutY + 25, TEXT_MUTED);
        drawButton(context, mouseX, mouseY, panelX + panelW - 102, layoutY + 19, 76, 22, autoRefreshLabel(settings.autoRefreshMinutes), () -> {
            // Cycles 0, 5, 15, 30, 60, then back to 0. Any other stored value, such as 20, resets
            // to 0.
            settings.autoRefreshMinutes = nextAutoRefresh(settings.autoRefreshMinutes);
            saveSettings();
        }, settings.autoRefreshMinutes > 0 ? YELLOW : TEXT_PRIMARY);
        context.method_25303(field_22793, Translations.tr("settings.badge_position"), x + 12, layoutY + 50, TEXT_MUTED);
        String badgePos = settings.badgeOffset + ", " + settings.badgeOffsetY;
        context.method_25303(field_22793, badgePos, panelX + 150, layoutY + 54, TEXT_DIM);
        drawButton(context, mouseX, mouseY, panelX + panelW - 102, layoutY + 43, 76, 22, Translations.tr("common.position"), () -> {
            // The host and port fields are written into settings before this screen is replaced;
            // method_25426 builds the fields from settings, so unsaved text would otherwise be
            // lost.
            saveFields();
            if (field_22787 != null) {
                field_22787.method_1507(new BadgePositionScreen(this));
            }
        });
        int buttonY = panelY + 262;
        drawSection(context, x, buttonY, panelW - 24, 100, Translations.tr("settings.manager_button"));
        // The manager button position is resolved against the current screen size and a 98x20
        // button, so the label shows the actual pixel coordinates.
        String managerPos = settings.managerButtonX(field_22789, 98) + ", " + settings.managerButtonY(field_22790, 20);
        context.method_25303(field_22793, Translations.tr("common.position"), x + 12, buttonY + 24, TEXT_MUTED);
        context.method_25303(field_22793, managerPos, panelX + 150, buttonY + 24, TEXT_DIM);
        drawButton(context, mouseX, mouseY, panelX + panelW - 102, buttonY + 18, 76, 22, Translations.tr("common.position"), () -> {
            saveFields();
            if (field_22787 != null) {
                field_22787.method_1507(new ManagerButtonPositionScreen(this));
            }
        });
        context.method_25303(field_22793, Translations.tr("settings.cooldown"), x + 12, buttonY + 52, TEXT_MUTED);
        drawButton(context, mouseX, mouseY, panelX + panelW - 102, buttonY + 45, 76, 22, Translations.tr("settings.cooldown_value", settings.cooldownMinutes), () -> {
            // Cycles 0, 5, 10, 15, 30, then back to 0. Any other value resets to 0.
            settings.cooldownMinutes = nextCooldown(settings.cooldownMinutes);
            saveSettings();
        }, settings.cooldownMinutes > 0 ? YELLOW : TEXT_PRIMARY);

        context.method_25303(field_22793, Translations.tr("settings.language"), x + 12, buttonY + 79, TEXT_MUTED);
        drawButton(context, mouseX, mouseY, panelX + panelW - 142, buttonY + 72, 116, 22, Translations.languageName(), () -> {
            saveFields();
            if (field_22787 != null) {
                field_22787.method_1507(new LanguageSelectScreen(this));
            }
        }, TEXT_PRIMARY);
    }

    private void drawFields(class_332 context) {
        // The labels line up with the fields placed by positionWidgets at +27 and +53 from the
        // same testTargetY.
        int y = testTargetY();
        drawSection(context, panelX + 12, y, panelW - 24, 86, Translations.tr("settings.test_target"));
        context.method_25303(field_22793, Translations.tr("settings.test_hint"), panelX + panelW - 175, y + 11, TEXT_DIM);
        context.method_25303(field_22793, Translations.tr("settings.host"), panelX + 24, y + 29, TEXT_MUTED);
        context.method_25303(field_22793, Translations.tr("settings.port"), panelX + 24, y + 57, TEXT_MUTED);
    }

    private String autoRefreshLabel(int minutes) {
        // Zero or negative shows the off label; otherwise the value is shown as minutes, for
        // example 15 gives "15m".
        return minutes <= 0 ? Translations.tr("common.off") : minutes + "m";
    }

    private int nextCooldown(int minutes) {
        return switch (minutes) {
            case 0 -> 5;
            case 5 -> 10;
            case 10 -> 15;
            case 15 -> 30;
            default -> 0;
        };
    }

    private int nextAutoRefresh(int minutes) {
        return switch (minutes) {
            case 0 -> 5;
            case 5 -> 15;
            case 15 -> 30;
            case 30 -> 60;
            default -> 0;
        };
    }

    private void drawToggle(class_332 context, int mouseX, int mouseY, int x, int y, String label, boolean enabled, Runnable action) {
        context.method_25303(field_22793, label, x, y + 7, TEXT_MUTED);
        drawButton(context, mouseX, mouseY, panelX + panelW - 102, y, 76, 22, enabled ? Translations.tr("common.on") : Translations.tr("common.off"), action, enabled ? GREEN : RED);
    }

    private void drawSection(class_332 context, int x, int y, int w, int h, String title) {
        context.method_25294(x, y, x + w, y + h, SURFACE);
        drawFrame(context, x, y, w, h, OUTLINE_SOFT, HEADER);
        context.method_25294(x + 1, y + 1, x + w - 1, y + 18, SURFACE_DARK);
        context.method_25303(field_22793, title, x + 10, y + 7, TEXT_PRIMARY);
    }

    private void drawButton(class_332 context, int mouseX, int mouseY, int x, int y, int w, int h, String label, Runnable action) {
        drawButton(context, mouseX, mouseY, x, y, w, h, label, action, TEXT_PRIMARY);
    }

    /**
     * Drawing and registering the hit area happen together, so a button is clickable only once it
     * has been drawn in a frame.
     */
    private void drawButton(class_332 context, int mouseX, int mouseY, int x, int y, int w, int h, String label, Runnable action, int color) {
        boolean hovered = hit(mouseX, mouseY, x, y, w, h);
        context.method_25294(x, y, x + w, y + h, HEADER);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, hovered ? 0xFF1B2430 : 0xFF11161D);
        context.method_25294(x + 1, y + 1, x + w - 1, y + 2, hovered ? 0xFF6EA8FF : OUTLINE);
        // The label is centred vertically for 8 px text, for example (22-8)/2 gives 7.
        context.method_25300(field_22793, label, x + w / 2, y + (h - 8) / 2, color);
        buttons.add(new RectButton(x, y, w, h, action));
    }

    private void saveFields() {
        ProxySettings settings = ProxyManagerClient.manager().settings();
        if (hostField != null) {
            settings.testHost = hostField.method_1882();
        }
        // A blank port field leaves the previous testPort unchanged.
        if (portField != null && !portField.method_1882().isBlank()) {
            try {
                settings.testPort = Integer.parseInt(portField.method_1882());
            } catch (NumberFormatException ignored) {
                // Text that does not parse falls back to port 25565.
                settings.testPort = 25565;
            }
        }
        saveSettings();
    }

    private void saveSettings() {
        ProxySettings settings = ProxyManagerClient.manager().settings();
        // Settings go through sanitize before the manager writes them, both after toggles and
        // after field saves.
        settings.sanitize();
        ProxyManagerClient.manager().save();
    }

    private void positionWidgets() {
        // The host field runs from panelX+142 with width panelW-170, for example 330 px for a 500
        // px panel, ending 28 px before the right edge. The port field sits 26 px below it.
        int fieldsY = testTargetY() + 27;
        if (hostField != null) {
            hostField.method_46421(panelX + 142);
            hostField.method_46419(fieldsY);
            hostField.method_25358(panelW - 170);
        }
        if (portField != null) {
            portField.method_46421(panelX + 142);
            portField.method_46419(fieldsY + 26);
            portField.method_25358(76);
        }
        if (doneButton != null) {
            doneButton.method_46421(panelX + panelW - 82);
            doneButton.method_46419(panelY + panelH - 35);
        }
    }

    private int testTargetY() {
        // This fixed offset is shared by drawFields and positionWidgets, which keeps the labels
        // and fields aligned.
        return panelY + 366;
    }

    private void layout() {
        panelW = Math.min(500, Math.max(360, field_22789 - 42));
        // The height is clamped to 450..480, so on windows shorter than 450 the panel overflows
        // and panelY becomes negative; for example height 400 gives panelY -25.
        panelH = Math.min(480, Math.max(450, field_22790 - 32));
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
    }

    private void drawFrame(class_332 context, int x, int y, int w, int h, int light, int dark) {
        context.method_25294(x, y, x + w, y + 1, light);
        context.method_25294(x, y, x + 1, y + h, light);
        context.method_25294(x, y + h - 1, x + w, y + h, dark);
        context.method_25294(x + w - 1, y, x + w, y + h, dark);
    }

    private static boolean hit(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Captures one drawn button rectangle together with its action; hit uses the same half-open
     * test as drawing.
     */
    private record RectButton(int x, int y, int w, int h, Runnable action) {
        boolean hit(int mouseX, int mouseY) {
            return ProxySettingsScreen.hit(mouseX, mouseY, x, y, w, h);
        }
    }
}
