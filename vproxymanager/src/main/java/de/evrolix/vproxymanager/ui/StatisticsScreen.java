/*
 * Shows connection statistics from a snapshot taken from the manager on each frame: six summary
 * cells, then a scrollable list of either per-proxy or per-server cards. Three fields carry state
 * between the render, click and scroll handlers: servers selects the list, scroll is the first
 * visible row, and confirm arms the reset. Reset needs two clicks on the same button, and any
 * other click disarms it. Geometry is recomputed by layout() at the start of each render, and the
 * click handler reuses those values.
 */
package de.evrolix.vproxymanager.ui;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.Translations;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StatisticsScreen extends class_437 {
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
    private static final int ACCENT = 0xFF6EA8FF;
    /**
     * Each card is drawn ROW - 5 = 38 px tall, leaving a 5 px gap between cards.
     */
    private static final int ROW = 43;
    /**
     * Formats day.month hour:minute in the system default time zone, without a year.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault());

    private final class_437 parent;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Index of the first visible list entry; it is clamped on each render and on each wheel step.
     */
    private int scroll;
    private boolean servers;
    private boolean confirm;

    public StatisticsScreen(class_437 parent) {
        super(class_2561.method_43470(Translations.tr("statistics.title")));
        this.parent = parent;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mx, int my, float delta) {
        layout();
        // A fresh snapshot is taken every frame, so the counts stay current while the screen is
        // open.
        ProxyManager.StatisticsSnapshot snapshot = ProxyManagerClient.manager().statistics();
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB9000000);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        frame(context, panelX, panelY, panelW, panelH);
        context.method_25303(this.field_22793, Translations.tr("statistics.title"), panelX + 14, panelY + 14, TEXT);
        context.method_25300(this.field_22793, "x", panelX + panelW - 18, panelY + 14, MUTED);

        int metricY = panelY + 39;
        // The first five cells are (panelW - 30) / 6 wide, and the last one takes the remainder so
        // the row ends at panelX + panelW - 12; for example, panelW 790 gives five 126 px cells
        // and a final 136 px one.
        int cell = (panelW - 30) / 6;
        stat(context, Translations.tr("statistics.attempts"), snapshot.attempts() + "", panelX + 12, metricY, cell, TEXT);
        stat(context, Translations.tr("statistics.successes"), snapshot.successes() + "", panelX + 12 + cell, metricY, cell, GREEN);
        stat(context, Translations.tr("statistics.failures"), snapshot.failures() + "", panelX + 12 + cell * 2, metricY, cell, RED);
        // Unlike color(), this has no zero-attempt case, so an empty rate below 80 shows in
        // YELLOW.
        stat(context, Translations.tr("statistics.rate"), snapshot.successRate() + "%", panelX + 12 + cell * 3, metricY, cell,
                snapshot.successRate() >= 80 ? GREEN : YELLOW);
        stat(context, Translations.tr("statistics.average"), snapshot.averageDurationMs() + "ms", panelX + 12 + cell * 4, metricY, cell, ACCENT);
        stat(context, Translations.tr("statistics.servers"), snapshot.uniqueServers() + "", panelX + 12 + cell * 5, metricY, panelW - 24 - cell * 5, TEXT);

        int toolsY = panelY + 75;
        button(context, mx, my, panelX + 12, toolsY, 110, 22, Translations.tr("statistics.proxies"), servers ? MUTED : ACCENT);
        button(context, mx, my, panelX + 128, toolsY, 110, 22, Translations.tr("statistics.servers"), servers ? ACCENT : MUTED);
        button(context, mx, my, panelX + panelW - 142, toolsY, 130, 22, confirm
                ? Translations.tr("statistics.confirm_reset") : Translations.tr("statistics.reset"), confirm ? RED : MUTED);

        int listY = panelY + 105;
        int listBottom = panelY + panelH - 40;
        int rows = servers ? snapshot.servers().size() : snapshot.proxies().size();
        // The list runs from panelY + 105 to panelY + panelH - 40, so it fits (panelH - 145) / ROW
        // rows, for example 305 / 43 = 7 when panelH is 450, and at least 1.
        int visibleRows = Math.max(1, (listBottom - listY) / ROW);
        // Re-clamping each frame keeps scroll valid when the list shrinks, for example after a
        // reset or a tab switch.
        scroll = clamp(scroll, 0, Math.max(0, rows - visibleRows));
        if (rows == 0) {
            context.method_25300(this.field_22793, Translations.tr("statistics.empty"), this.field_22789 / 2, listY + 35, MUTED);
        } else {
            // Draws at most visibleRows entries starting at scroll, with each row offset from the
            // list top by its distance from scroll.
            for (int i = scroll; i < Math.min(rows, scroll + visibleRows); i++) {
                int rowY = listY + (i - scroll) * ROW;
                if (servers) {
                    serverRow(context, snapshot.servers().get(i), rowY, mx, my);
                } else {
                    proxyRow(context, snapshot.proxies().get(i), rowY, mx, my);
                }
            }
        }
        button(context, mx, my, panelX + panelW - 86, panelY + panelH - 31, 72, 22, Translations.tr("common.done"), TEXT);
    }

    private void proxyRow(class_332 context, ProxyManager.ProxyStatistics item, int y, int mx, int my) {
        int x = panelX + 12;
        int w = panelW - 24;
        // The 38 px hover height matches the drawn card height.
        context.method_25294(x, y, x + w, y + ROW - 5, hit(mx, my, x, y, w, 38) ? HOVER : SURFACE);
        context.method_25294(x + 1, y + 1, x + 5, y + ROW - 6, color(item.successRate(), item.attempts()));
        // The left half holds the name and the summary details, and the right half holds the tests
        // and ping, then the last-used time; a negative latency shows as "-".
        trim(context, item.name(), x + 12, y + 8, w / 2 - 18, TEXT);
        trim(context, Translations.tr("statistics.proxy_detail", item.attempts(), item.successRate(), item.averageDurationMs(), item.uniqueServers()),
                x + 12, y + 24, w / 2 - 18, MUTED);
        trim(context, Translations.tr("statistics.tests", item.testsPassed(), item.testsFailed()) + " | "
                + Translations.tr("statistics.ping", item.latencyMs() >= 0 ? item.latencyMs() + "ms" : "-"), x + w / 2, y + 8, w / 2 - 12, DIM);
        trim(context, Translations.tr("statistics.last_used", time(item.lastUsedAt())), x + w / 2, y + 24, w / 2 - 12, MUTED);
    }

    private void serverRow(class_332 context, ProxyManager.ServerStatistics item, int y, int mx, int my) {
        int x = panelX + 12;
        int w = panelW - 24;
        context.method_25294(x, y, x + w, y + ROW - 5, hit(mx, my, x, y, w, 38) ? HOVER : SURFACE);
        context.method_25294(x + 1, y + 1, x + 5, y + ROW - 6, color(item.successRate(), item.attempts()));
        trim(context, item.server(), x + 12, y + 8, w / 2 - 18, TEXT);
        trim(context, Translations.tr("statistics.server_detail", item.attempts(), item.successRate(), item.averageDurationMs()),
                x + 12, y + 24, w / 2 - 18, MUTED);
        trim(context, Translations.tr("statistics.last_proxy", item.lastProxy()), x + w / 2, y + 8, w / 2 - 12, DIM);
        trim(context, Translations.tr("statistics.last_used", time(item.lastUsedAt())), x + w / 2, y + 24, w / 2 - 12, MUTED);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        int x = (int) mx;
        int y = (int) my;
        int toolsY = panelY + 75;
        // Both the top-right close box and the Done button return to the parent.
        if (hit(x, y, panelX + panelW - 30, panelY + 5, 25, 24) || hit(x, y, panelX + panelW - 86, panelY + panelH - 31, 72, 22)) {
            method_25419();
            return true;
        }
        // Switching tabs resets scroll and disarms a pending reset, so the new list starts at the
        // top.
        if (hit(x, y, panelX + 12, toolsY, 110, 22)) {
            servers = false;
            scroll = 0;
            confirm = false;
            return true;
        }
        if (hit(x, y, panelX + 128, toolsY, 110, 22)) {
            servers = true;
            scroll = 0;
            confirm = false;
            return true;
        }
        if (hit(x, y, panelX + panelW - 142, toolsY, 130, 22)) {
            // The first click only arms the reset; the second clears the statistics and resets
            // scroll.
            if (confirm) {
                ProxyManagerClient.manager().clearStatistics();
                confirm = false;
                scroll = 0;
            } else {
                confirm = true;
            }
            return true;
        }
        // Any click outside the handled buttons disarms the reset before passing the click on.
        confirm = false;
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        int rows = servers ? ProxyManagerClient.manager().statistics().servers().size()
                : ProxyManagerClient.manager().statistics().proxies().size();
        // Uses the same (panelH - 145) / ROW row count as rendering; each wheel event moves one
        // row by the sign of the vertical amount, ignores horizontal scrolling and always reports
        // the event as handled.
        int visible = Math.max(1, (panelH - 145) / ROW);
        scroll = clamp(scroll - (int) Math.signum(vertical), 0, Math.max(0, rows - visible));
        return true;
    }

    private void stat(class_332 context, String label, String value, int x, int y, int w, int color) {
        // The background is drawn 2 px narrower than the cell to leave a gap, and the label is
        // trimmed to w - 8 px; label and value are centred on the drawn width.
        context.method_25294(x, y, x + w - 2, y + 28, SURFACE);
        context.method_25300(this.field_22793, this.field_22793.method_27523(label, w - 8), x + (w - 2) / 2, y + 6, DIM);
        context.method_25300(this.field_22793, value, x + (w - 2) / 2, y + 17, color);
    }

    private void button(class_332 context, int mx, int my, int x, int y, int w, int h, String label, int color) {
        context.method_25294(x, y, x + w, y + h, hit(mx, my, x, y, w, h) ? HOVER : SURFACE);
        frame(context, x, y, w, h);
        context.method_25300(this.field_22793, this.field_22793.method_27523(label, w - 8), x + w / 2, y + 7, color);
    }

    private void trim(class_332 context, String value, int x, int y, int w, int color) {
        // A null value is drawn as empty, and the trim width never drops below 8 px.
        context.method_25303(this.field_22793, this.field_22793.method_27523(value == null ? "" : value, Math.max(8, w)), x, y, color);
    }

    private void layout() {
        // Width is clamped to 430..790 and height to 300..450, and the panel is centred, so a
        // panel larger than the screen gets a negative origin.
        this.panelW = Math.min(790, Math.max(430, this.field_22789 - 44));
        this.panelH = Math.min(450, Math.max(300, this.field_22790 - 38));
        this.panelX = (this.field_22789 - this.panelW) / 2;
        this.panelY = (this.field_22790 - this.panelH) / 2;
    }

    private static int color(int rate, long attempts) {
        // Zero attempts always give DIM whatever the rate; otherwise 80 and above is GREEN, 50..79
        // is YELLOW and lower is RED, so a rate of 65 is YELLOW.
        return attempts == 0 ? DIM : rate >= 80 ? GREEN : rate >= 50 ? YELLOW : RED;
    }

    private static String time(long value) {
        // Zero or negative timestamps show as "-"; other values are read as epoch milliseconds.
        return value <= 0 ? "-" : TIME.format(Instant.ofEpochMilli(value));
    }

    private static void frame(class_332 context, int x, int y, int w, int h) {
        context.method_25294(x, y, x + w, y + 1, OUTLINE);
        context.method_25294(x, y, x + 1, y + h, OUTLINE);
        context.method_25294(x, y + h - 1, x + w, y + h, OUTLINE);
        context.method_25294(x + w - 1, y, x + w, y + h, OUTLINE);
    }

    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static int clamp(int value, int min, int max) {
        // Callers always pass max >= min = 0, so the result lies in 0..max.
        return Math.max(min, Math.min(max, value));
    }
}
