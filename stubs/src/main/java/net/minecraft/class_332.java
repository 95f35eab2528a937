// Stand-in for Minecraft's class_332 (DrawContext): fills and text drawn with Java2D into the frame image.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class class_332 {
    private final Graphics2D g;

    class_332(Graphics2D g) {
        this.g = g;
        setHints(g);
        g.setFont(class_327.FONT);
    }

    static void setHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if ((color >>> 24) == 0) {
            return;
        }
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        if (text == null || (color >>> 24) == 0) {
            return x + renderer.method_1727(text);
        }
        // Shadow one pixel down-right at a quarter of the brightness, as in the game. Baseline 8 px below y.
        g.setColor(new Color((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2), true));
        g.drawString(text, x + 1, y + 9);
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + 8);
        return x + renderer.method_1727(text);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_25303(renderer, text, centerX - renderer.method_1727(text) / 2, y, color);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25300(renderer, text.getString(), centerX, y, color);
    }

    /** Centered text at an integer scale; the title screen's logo uses it. */
    void drawScaledCentered(class_327 renderer, String text, int centerX, int y, int scale, int color) {
        Graphics2D scaled = (Graphics2D) g.create();
        scaled.translate(centerX - renderer.method_1727(text) * scale / 2, y);
        scaled.scale(scale, scale);
        new class_332(scaled).method_25303(renderer, text, 0, 0, color);
        scaled.dispose();
    }
}
