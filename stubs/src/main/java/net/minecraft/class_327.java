// Stand-in for Minecraft's class_327 (TextRenderer): measures text in the Java2D font that class_332 draws with.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class class_327 {
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    public final int field_2000 = 9;
    private final FontMetrics metrics;

    public class_327() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        class_332.setHints(g);
        metrics = g.getFontMetrics(FONT);
        g.dispose();
    }

    /**
     * Widths come from a 10-point Java2D sans-serif font, not Minecraft's own glyph widths, so
     * they differ from the game's.
     */
    public int method_1727(String text) {
        return text == null || text.isEmpty() ? 0 : metrics.stringWidth(text);
    }

    public String method_27523(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && method_1727(text.substring(0, end + 1)) <= maxWidth) {
            end++;
        }
        return text.substring(0, end);
    }
}
