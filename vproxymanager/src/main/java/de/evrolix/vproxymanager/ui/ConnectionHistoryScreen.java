/*
 * Shows the connection history from ProxyManagerClient.manager().history() as rows inside a
 * centered panel, and redraws everything on each method_25394 call. layout() recomputes the panel
 * bounds from field_22789 and field_22790 at the start of every draw. method_25402 and
 * method_25401 reuse those stored bounds, so their hit areas follow the most recent frame. The
 * scroll field holds the index of the first row shown, and drawing and scrolling both clamp it to
 * the entry count minus the rows that fit. A click in the top-right corner goes back to the parent
 * screen, and a click on the lower-right button clears the history.
 */
package de.evrolix.vproxymanager.ui;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ConnectionHistoryEntry;
import de.evrolix.vproxymanager.config.Translations;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ConnectionHistoryScreen extends class_437
{
    private static final int PANEL = 0xF307090D;
    private static final int SURFACE = 0xFF0E1218;
    private static final int HOVER = 0xFF151A22;
    private static final int OUTLINE = 0xFF2D3440;
    private static final int TEXT = 0xFFF3F5F7;
    private static final int MUTED = 0xFF9AA3B2;
    private static final int DIM = 0xFF667080;
    private static final int GREEN = 0xFF47E58F;
    private static final int RED = 0xFFFF4264;
    private static final int YELLOW = 0xFFFFCA5C;
    /**
     * Row pitch in pixels: each row box is ROW_H - 5 = 42 high, which leaves a 5-pixel gap before
     * the next row.
     */
    private static final int ROW_H = 47;
    /**
     * The zone is resolved once, when the class loads, so later changes to the JVM default zone do
     * not affect the formatted times.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault());

    private final class_437 parent;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Index of the first visible entry. It is only changed by wheel events and by the clamp in
     * method_25394.
     */
    private int scroll;

    public ConnectionHistoryScreen(class_437 parent)
    {
        super(class_2561.method_43470(Translations.tr("history.title")));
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
        // When field_22787 is null nothing happens and this screen stays open.
        if (this.field_22787 != null)
        {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta)
    {
        // Runs before any drawing so that the bounds stored here match what the click and scroll
        // handlers test against later.
        this.layout();
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xB9000000);
        graphics.method_25294(this.panelX, this.panelY, this.panelX + this.panelW, this.panelY + this.panelH, PANEL);
        this.frame(graphics, this.panelX, this.panelY, this.panelW, this.panelH, OUTLINE);
        graphics.method_25303(this.field_22793, Translations.tr("history.title"), this.panelX + 14, this.panelY + 14, TEXT);
        graphics.method_25300(this.field_22793, "x", this.panelX + this.panelW - 18, this.panelY + 14, MUTED);
        // This rectangle must stay identical to the one tested in method_25402, or clicks on the
        // drawn button stop clearing the history.
        this.button(graphics, mouseX, mouseY, this.panelX + this.panelW - 94, this.panelY + this.panelH - 31, 80, 22, Translations.tr("history.clear"));
        List<ConnectionHistoryEntry> entries = ProxyManagerClient.manager().history();
        int listTop = this.panelY + 40;
        int listBottom = this.panelY + this.panelH - 40;
        // The list area is panelH - 80 high. For example, panelH 440 gives 360 / 47 = 7 rows and
        // the minimum panelH 260 gives 180 / 47 = 3 rows.
        int visible = Math.max(1, (listBottom - listTop) / ROW_H);
        // With 10 entries and 7 visible rows, scroll stays within 0..3. After a clear, the bound
        // drops to 0 and scroll snaps back.
        this.scroll = clamp(this.scroll, 0, Math.max(0, entries.size() - visible));

        if (entries.isEmpty())
        {
            graphics.method_25300(this.field_22793, Translations.tr("history.empty"), this.field_22789 / 2, listTop + 34, MUTED);
            // Returning here skips the row loop, so an empty history shows only the centered
            // message.
            return;
        }

        for (int i = this.scroll; i < Math.min(entries.size(), this.scroll + visible); i++)
        {
            ConnectionHistoryEntry entry = entries.get(i);
            int y = listTop + (i - this.scroll) * ROW_H;
            boolean hovered = hit(mouseX, mouseY, this.panelX + 12, y, this.panelW - 24, ROW_H - 5);
            // A null or blank result gets RED here and is labelled with the "history.failed" key
            // below. Any other unrecognised value also gets RED but looks up "history." plus its
            // own text.
            int color = resultColor(entry.result);
            graphics.method_25294(this.panelX + 12, y, this.panelX + this.panelW - 12, y + ROW_H - 5, hovered ? HOVER : SURFACE);
            graphics.method_25294(this.panelX + 13, y + 1, this.panelX + 17, y + ROW_H - 6, color);
            String result = Translations.tr("history." + (entry.result == null || entry.result.isBlank() ? "failed" : entry.result));
            graphics.method_25303(this.field_22793, result, this.panelX + 25, y + 8, color);
            graphics.method_25303(this.field_22793, TIME.format(Instant.ofEpochMilli(entry.timestamp)), this.panelX + 105, y + 8, DIM);
            this.drawTrimmed(graphics, entry.server, this.panelX + 220, y + 8, this.panelW - 245, TEXT);
            this.drawTrimmed(graphics, entry.proxy + " | " + Translations.tr("history.duration", entry.durationMs), this.panelX + 25, y + 25, this.panelW / 2 - 26, MUTED);
            // A blank detail is drawn in DIM, a non-blank one in MUTED.
            this.drawTrimmed(graphics, entry.detail, this.panelX + this.panelW / 2, y + 25, this.panelW / 2 - 26, entry.detail.isBlank() ? DIM : MUTED);
        }
    }

    @Override
    public boolean method_25402(double clickX, double clickY, int mouseButton)
    {
        int mouseX = (int) clickX;
        int mouseY = (int) clickY;

        // A 25x24 box around the "x" drawn near the top-right corner of the panel.
        if (hit(mouseX, mouseY, this.panelX + this.panelW - 30, this.panelY + 5, 25, 24))
        {
            this.method_25419();
            return true;
        }

        if (hit(mouseX, mouseY, this.panelX + this.panelW - 94, this.panelY + this.panelH - 31, 80, 22))
        {
            ProxyManagerClient.manager().clearHistory();
            return true;
        }

        // Every click is reported as handled, including clicks outside the panel.
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical)
    {
        // panelH - 80 equals listBottom - listTop in method_25394, so both compute the same row
        // count from the last layout.
        int visible = Math.max(1, (this.panelH - 80) / ROW_H);
        // signum turns any wheel amount into a single-row step. A positive vertical value moves
        // toward earlier entries.
        this.scroll = clamp(this.scroll - (int) Math.signum(vertical), 0, Math.max(0, ProxyManagerClient.manager().history().size() - visible));
        return true;
    }

    private void layout()
    {
        // Width is screen width minus 44, held between 420 and 760. A 500-wide screen gives 456,
        // and a 400-wide screen gives 420, which makes panelX -10.
        this.panelW = Math.min(760, Math.max(420, this.field_22789 - 44));
        this.panelH = Math.min(440, Math.max(260, this.field_22790 - 38));
        this.panelX = (this.field_22789 - this.panelW) / 2;
        this.panelY = (this.field_22790 - this.panelH) / 2;
    }

    private void button(class_332 graphics, int mx, int my, int x, int y, int w, int h, String label)
    {
        graphics.method_25294(x, y, x + w, y + h, hit(mx, my, x, y, w, h) ? HOVER : SURFACE);
        this.frame(graphics, x, y, w, h, OUTLINE);
        graphics.method_25300(this.field_22793, label, x + w / 2, y + 7, TEXT);
    }

    private void drawTrimmed(class_332 graphics, String value, int x, int y, int width, int color)
    {
        // A null value draws as "", and the trim width never goes below 8 even when width is
        // smaller or negative.
        graphics.method_25303(this.field_22793, this.field_22793.method_27523(value == null ? "" : value, Math.max(8, width)), x, y, color);
    }

    private static int resultColor(String result)
    {
        // The constants are compared first, so a null result falls through to RED without
        // throwing.
        return "success".equals(result) ? GREEN : "cancelled".equals(result) ? YELLOW : RED;
    }

    private static void frame(class_332 graphics, int x, int y, int w, int h, int color)
    {
        graphics.method_25294(x, y, x + w, y + 1, color);
        graphics.method_25294(x, y, x + 1, y + h, color);
        graphics.method_25294(x, y + h - 1, x + w, y + h, color);
        graphics.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    private static boolean hit(int mx, int my, int x, int y, int w, int h)
    {
        // The bounds are half-open: x + w and y + h themselves are outside the box.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static int clamp(int value, int min, int max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
