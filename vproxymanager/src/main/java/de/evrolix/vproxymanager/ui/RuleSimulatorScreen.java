/*
 * Lets the user type a server address and shows, on every frame, what manager.simulateRule returns
 * for it: the normalized address, the matched rule, the selection, the chosen proxy with its
 * latency, and the outcome. layout() derives the panel geometry from the screen size. Rendering
 * re-runs layout() and moves the address field, and the click handler reads the same geometry
 * fields, so click areas line up with what was drawn. A button toggles the manager's kill switch
 * setting and saves it, and closing returns to the parent screen.
 */
package de.evrolix.vproxymanager.ui;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.Translations;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class RuleSimulatorScreen extends class_437 {
    /**
     * Colours are packed as 0xAARRGGBB ints; PANEL's 0xF3 alpha leaves the panel slightly
     * see-through, while the other colours are fully opaque.
     */
    private static final int PANEL = 0xF307090D;
    private static final int SURFACE = 0xFF0E1218;
    private static final int HOVER = 0xFF1B2430;
    private static final int OUTLINE = 0xFF2D3440;
    private static final int TEXT = 0xFFF3F5F7;
    private static final int MUTED = 0xFF9AA3B2;
    private static final int DIM = 0xFF667080;
    private static final int GREEN = 0xFF47E58F;
    private static final int RED = 0xFFFF4264;
    private static final int YELLOW = 0xFFFFCA5C;
    private static final int ACCENT = 0xFF6EA8FF;

    private final class_437 parent;
    /**
     * Fetched once when the screen is built; the same instance serves both the simulation and the
     * kill switch toggle.
     */
    private final ProxyManager manager = ProxyManagerClient.manager();
    private class_342 addressField;
    /**
     * Written only by layout() and read by rendering, the field placement and hit testing, so they
     * are meaningful only once layout() has run.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public RuleSimulatorScreen(class_437 parent) {
        super(class_2561.method_43470(Translations.tr("simulator.title")));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // layout() must run first because the field's position and width come from panelX, panelY
        // and panelW: inset 22 px on each side and 63 px below the panel top.
        layout();
        addressField = new class_342(
                this.field_22793,
                this.panelX + 22,
                this.panelY + 63,
                this.panelW - 44,
                22,
                class_2561.method_43470(Translations.tr("simulator.address"))
        );
        // Input is capped at 255 characters, and a sample address is pre-filled so the result box
        // shows a simulation as soon as the screen opens.
        addressField.method_1880(255);
        addressField.method_1852("play.example.net:25565");
        method_37063(addressField);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // The null check avoids switching screens when no client reference is set.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mx, int my, float delta) {
        // Geometry is recomputed and the field repositioned every frame, so a window resize after
        // init is picked up without rebuilding the screen.
        layout();
        addressField.method_46421(panelX + 22);
        addressField.method_46419(panelY + 63);
        addressField.method_25358(panelW - 44);
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB9000000);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        frame(context, panelX, panelY, panelW, panelH);
        context.method_25303(this.field_22793, Translations.tr("simulator.title"), panelX + 16, panelY + 15, TEXT);
        context.method_25303(this.field_22793, Translations.tr("simulator.subtitle"), panelX + 16, panelY + 34, MUTED);
        context.method_25300(this.field_22793, "x", panelX + panelW - 18, panelY + 15, MUTED);

        context.method_25303(this.field_22793, Translations.tr("simulator.address"), panelX + 22, panelY + 52, DIM);
        addressField.method_25394(context, mx, my, delta);
        // The simulation runs against the field's current text on every frame, so the results
        // follow each keystroke; nothing is cached between frames.
        ProxyManager.RuleSimulation simulation = manager.simulateRule(addressField.method_1882());
        int resultX = panelX + 16;
        int resultY = panelY + 96;
        int resultW = panelW - 32;
        // The result box is 150 px tall and holds five rows spaced 25 px apart, starting 13 px
        // below its top.
        context.method_25294(resultX, resultY, resultX + resultW, resultY + 150, SURFACE);
        frame(context, resultX, resultY, resultW, 150);
        row(context, Translations.tr("simulator.normalized"), blank(simulation.address()), resultX + 12, resultY + 13, TEXT);
        // The rule type is translated through a key built from ruleType(), and the rule key is
        // appended after two spaces only when it is not blank.
        String rule = Translations.tr("simulator.rule_type." + simulation.ruleType())
                + (simulation.ruleKey().isBlank() ? "" : "  " + simulation.ruleKey());
        row(context, Translations.tr("simulator.matched_rule"), rule, resultX + 12, resultY + 38, ACCENT);
        row(context, Translations.tr("simulator.selection"), simulation.selectionLabel(), resultX + 12, resultY + 63, TEXT);
        // A blank proxy label falls back to the translated "none" text drawn in MUTED, and latency
        // is appended only when it is non-negative, for example 42 gives "label  42 ms".
        String proxy = simulation.proxyLabel().isBlank() ? Translations.tr("simulator.none") : simulation.proxyLabel();
        if (simulation.latencyMs() >= 0) {
            proxy += "  " + simulation.latencyMs() + " ms";
        }
        row(context, Translations.tr("simulator.proxy"), proxy, resultX + 12, resultY + 88,
                simulation.proxyLabel().isBlank() ? MUTED : GREEN);
        // The outcome colour is used both for the outcome row text and for the 4 px strip down the
        // left edge of the result box.
        int outcomeColor = outcome(simulation.outcome());
        row(context, Translations.tr("simulator.outcome"), Translations.tr("simulator.outcome." + simulation.outcome()), resultX + 12,
                resultY + 113, outcomeColor);
        context.method_25294(resultX + 1, resultY + 1, resultX + 5, resultY + 149, outcomeColor);

        int buttonY = panelY + panelH - 34;
        button(context, mx, my, panelX + 16, buttonY, 170, 22,
                manager.settings().killSwitch ? Translations.tr("kill_switch.on") : Translations.tr("kill_switch.off"),
                manager.settings().killSwitch ? GREEN : RED);
        button(context, mx, my, panelX + panelW - 86, buttonY, 70, 22, Translations.tr("common.done"), TEXT);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        int x = (int) mx;
        int y = (int) my;
        int buttonY = panelY + panelH - 34;
        // The close area is a 25x24 box around the "x" drawn near the top right; it and the Done
        // button both leave through method_25419.
        if (hit(x, y, panelX + panelW - 30, panelY + 5, 25, 24) || hit(x, y, panelX + panelW - 86, buttonY, 70, 22)) {
            method_25419();
            return true;
        }
        if (hit(x, y, panelX + 16, buttonY, 170, 22)) {
            // The setting is flipped and saved immediately; the next frame draws the new label and
            // colour.
            manager.settings().killSwitch = !manager.settings().killSwitch;
            manager.save();
            return true;
        }
        // Unhandled clicks go to the superclass so the address field can still receive them.
        return super.method_25402(mx, my, button);
    }

    private void row(class_332 context, String label, String value, int x, int y, int color) {
        context.method_25303(this.field_22793, label, x, y, DIM);
        // The value column starts 125 px right of the label and is trimmed to panelW - 185 px, but
        // never below 20; for example, panelW 380 leaves 195 px.
        context.method_25303(this.field_22793, this.field_22793.method_27523(value, Math.max(20, panelW - 185)), x + 125, y, color);
    }

    private void button(class_332 context, int mx, int my, int x, int y, int w, int h, String label, int color) {
        context.method_25294(x, y, x + w, y + h, hit(mx, my, x, y, w, h) ? HOVER : SURFACE);
        frame(context, x, y, w, h);
        context.method_25300(this.field_22793, this.field_22793.method_27523(label, w - 8), x + w / 2, y + 7, color);
    }

    private void layout() {
        // Width is clamped to 380..620 and height to 310..340. For example, an 854x480 screen
        // gives 620x340 at (117, 70). On screens narrower than 424 px the panel is wider than the
        // screen and panelX goes negative.
        this.panelW = Math.min(620, Math.max(380, this.field_22789 - 44));
        this.panelH = Math.min(340, Math.max(310, this.field_22790 - 40));
        this.panelX = (this.field_22789 - this.panelW) / 2;
        this.panelY = (this.field_22790 - this.panelH) / 2;
    }

    /**
     * Unknown outcome strings fall back to MUTED.
     */
    private static int outcome(String value) {
        return switch (value) {
            case "proxy" -> GREEN;
            case "blocked" -> YELLOW;
            case "unavailable_direct" -> RED;
            default -> MUTED;
        };
    }

    private static String blank(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private static void frame(class_332 context, int x, int y, int w, int h) {
        // Draws four one-pixel strips along the inside edges of the rectangle.
        context.method_25294(x, y, x + w, y + 1, OUTLINE);
        context.method_25294(x, y, x + 1, y + h, OUTLINE);
        context.method_25294(x, y + h - 1, x + w, y + h, OUTLINE);
        context.method_25294(x + w - 1, y, x + w, y + h, OUTLINE);
    }

    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds exclude the right and bottom edges, so areas placed side by side never
        // both match the same pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
