/*
 * Shows a modal list that picks which proxy, or which proxy strategy, a server address should use,
 * and whether the choice is stored under the exact address or under a wildcard rule. The
 * constructor normalises the address and reuses any existing rule key from the manager. Each
 * render first runs layout() to recompute panel geometry, then rebuilds the rows from the manager
 * state. The click and scroll handlers read that geometry and the same row order from the last
 * render. A row click reports the rule address and the row id through onSelect, then returns to
 * the parent screen.
 */
package de.evrolix.vproxymanager.ui;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.Translations;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ProxySelectScreen extends class_437 {
    private static final int PANEL = 0xF307090D;
    private static final int HEADER = 0xFF05070A;
    private static final int SURFACE = 0xFF0E1218;
    private static final int SURFACE_HOVER = 0xFF151A22;
    private static final int OUTLINE = 0xFF2D3440;
    private static final int TEXT_PRIMARY = 0xFFF3F5F7;
    private static final int TEXT_MUTED = 0xFF9AA3B2;
    private static final int TEXT_DIM = 0xFF667080;
    private static final int GREEN = 0xFF47E58F;
    private static final int BLUE = 0xFF6EA8FF;
    private static final int YELLOW = 0xFFFFCA5C;
    /**
     * Each row slot is 42 px tall, with the row drawn 37 px tall and a 5 px gap below it. Drawing,
     * click mapping and scroll limits all divide by this value, so changing it moves all three
     * together.
     */
    private static final int ROW_HEIGHT = 42;

    private final class_437 parent;
    private final BiConsumer<String, String> onSelect;
    /**
     * Holds the address trimmed and lowercased, or "" for null. The mode toggle switches back to
     * this value.
     */
    private final String exactAddress;
    /**
     * This key is passed to onSelect. A "*" in it means wildcard mode, both for the label and for
     * the toggle.
     */
    private String ruleAddress;
    private String selectedProxyId;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listTop;
    private int listBottom;
    /**
     * Holds the index of the first visible row. It is clamped to 0..rows-visibleRows on every
     * render and every wheel event.
     */
    private int scroll;

    public ProxySelectScreen(class_437 parent, String address, String selectedProxyId, BiConsumer<String, String> onSelect) {
        super(class_2561.method_43470(Translations.tr("select.title")));
        this.parent = parent;
        this.exactAddress = address == null ? "" : address.trim().toLowerCase();
        // Starts from the manager's matching rule key when one exists, so an existing wildcard
        // rule opens in wildcard mode; otherwise it starts from the exact address.
        this.ruleAddress = ProxyManagerClient.manager().serverRuleKey(exactAddress).orElse(exactAddress);
        // A null or blank id maps to GLOBAL_PROXY_ID, which rows() always puts first, so some row is
        // always highlighted.
        this.selectedProxyId = selectedProxyId == null || selectedProxyId.isBlank() ? ProxyManager.GLOBAL_PROXY_ID : selectedProxyId;
        this.onSelect = onSelect;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The panel geometry is recomputed every frame, so window resizes apply at once; the mouse
        // handlers use these fields as last set here.
        layout();
        context.method_25294(0, 0, field_22789, field_22790, 0xBD000000);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        drawFrame(context, panelX, panelY, panelW, panelH, OUTLINE, 0xFF030405);
        context.method_25294(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 34, HEADER);
        context.method_25294(panelX + 1, panelY + 34, panelX + panelW - 1, panelY + 35, 0xFF18243A);
        context.method_25303(field_22793, Translations.tr("select.title"), panelX + 14, panelY + 13, TEXT_PRIMARY);
        // The drawn "x" sits inside the 26x22 close hit box tested in method_25402.
        context.method_25300(field_22793, "x", panelX + panelW - 18, panelY + 13, TEXT_MUTED);

        String mode = ruleAddress.contains("*") ? Translations.tr("select.wildcard") : Translations.tr("select.exact");
        // The mode box is 168 px wide and ends 16 px before the panel's right edge. The click test
        // in method_25402 repeats this rectangle, so both must change together.
        int modeX = panelX + panelW - 184;
        boolean modeHover = hit(mouseX, mouseY, modeX, panelY + 39, 168, 24);
        context.method_25294(modeX, panelY + 39, modeX + 168, panelY + 63, modeHover ? SURFACE_HOVER : SURFACE);
        drawFrame(context, modeX, panelY + 39, 168, 24, BLUE, HEADER);
        context.method_25300(field_22793, Translations.tr("select.rule", mode), modeX + 84, panelY + 47, BLUE);
        // The address gets the width left of the mode box: it starts 14 px in and stops 10 px
        // before the box.
        drawTrimmed(context, ruleAddress, panelX + 14, panelY + 47, modeX - panelX - 24, TEXT_MUTED);
        drawRows(context, mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
        int mouseXi = (int) mouseX;
        int mouseYi = (int) mouseY;
        if (hit(mouseXi, mouseYi, panelX + panelW - 32, panelY + 6, 26, 22)) {
            method_25419();
            return true;
        }
        if (hit(mouseXi, mouseYi, panelX + panelW - 184, panelY + 39, 168, 24)) {
            // In wildcard mode this goes back to the exact address; otherwise the manager's
            // suggested wildcard is used. The screen stays open.
            ruleAddress = ruleAddress.contains("*") ? exactAddress : ProxyManagerClient.manager().suggestedWildcard(exactAddress);
            return true;
        }
        // Rebuilt in the same order as drawRows, so the computed index points at the row the user
        // saw, provided the manager state has not changed since the frame.
        List<Row> rows = rows();
        // The hit area uses the full ROW_HEIGHT, including the 5 px gap under each drawn row. For
        // example, listTop 100, mouseY 190 and scroll 2 give 90 / 42 = 2, plus 2, so index 4.
        // Points above listTop are rejected by the y check below, and points past the last drawn
        // row by the visible-row check.
        int index = ((mouseYi - listTop) / ROW_HEIGHT) + scroll;
        if (mouseXi >= panelX + 10 && mouseXi < panelX + panelW - 10
            && mouseYi >= listTop && mouseYi < listBottom
            && index >= 0 && index < rows.size() && index - scroll < Math.max(1, (listBottom - listTop) / ROW_HEIGHT)) {
            selectedProxyId = rows.get(index).id();
            // The id is stored before the callback, and the screen closes only after the callback
            // has run.
            onSelect.accept(ruleAddress, selectedProxyId);
            method_25419();
            return true;
        }
        return super.method_25402(mouseX, mouseY, mouseButton);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int maxScroll = Math.max(0, rows().size() - visibleRows);
        // Signum moves exactly one row per wheel event, whatever the magnitude; scrolling up
        // (positive amount) lowers the index. Example: 10 rows with 7 visible gives maxScroll 3.
        scroll = clamp(scroll - (int) Math.signum(verticalAmount), 0, maxScroll);
        return true;
    }

    private void layout() {
        // The width is clamped to 320..520, for example window width 400 gives 358. A window
        // narrower than 362 still gets 320, so panelX can go negative.
        panelW = Math.min(520, Math.max(320, field_22789 - 42));
        panelH = Math.min(390, Math.max(240, field_22790 - 36));
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
        // The list starts under the mode box, which ends at +63. With panelH 390 the list is 306
        // px, which fits 7 rows.
        listTop = panelY + 72;
        listBottom = panelY + panelH - 12;
    }

    private void drawRows(class_332 context, int mouseX, int mouseY) {
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        List<Row> rows = rows();
        int total = rows.size();
        int maxScroll = Math.max(0, total - visibleRows);
        // The row count is re-read every frame, so a scroll value kept from an earlier frame is
        // pulled back into range here.
        scroll = clamp(scroll, 0, maxScroll);
        for (int i = scroll; i < Math.min(total, scroll + visibleRows); i++) {
            Row row = rows.get(i);
            int rowY = listTop + ((i - scroll) * ROW_HEIGHT);
            int rowX = panelX + 10;
            int rowW = panelW - 20;
            boolean selected = row.id().equals(selectedProxyId);
            // Hover excludes the 5 px gap under the row, while the click mapping includes it.
            boolean hovered = hit(mouseX, mouseY, rowX, rowY, rowW, ROW_HEIGHT - 5);
            context.method_25294(rowX, rowY, rowX + rowW, rowY + ROW_HEIGHT - 5, hovered ? SURFACE_HOVER : SURFACE);
            drawFrame(context, rowX, rowY, rowW, ROW_HEIGHT - 5, selected ? 0xFF18243A : 0xFF1B2028, HEADER);
            // The 4 px accent stripe takes the row's colour only for the selected row.
            context.method_25294(rowX + 1, rowY + 1, rowX + 5, rowY + ROW_HEIGHT - 6, selected ? row.color() : 0xFF161C24);
            drawTrimmed(context, row.title(), rowX + 16, rowY + 8, rowW - 32, TEXT_PRIMARY);
            drawTrimmed(context, row.subtitle(), rowX + 16, rowY + 23, rowW - 32, row.dim() ? TEXT_DIM : TEXT_MUTED);
        }
    }

    /**
     * Rows are ordered: active-proxy row, direct row, the two all-proxy strategies (only if any
     * proxy exists), two strategy rows per non-empty group, then each proxy. Click indices depend
     * on this order.
     */
    private List<Row> rows() {
        ProxyManager manager = ProxyManagerClient.manager();
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(ProxyManager.GLOBAL_PROXY_ID, Translations.tr("select.active"),
            manager.activeProxy().map(active -> Translations.tr("select.use_proxy", active.displayName()))
                .orElse(Translations.tr("select.no_active_selected")),
            manager.activeProxy().isPresent() ? GREEN : TEXT_DIM, manager.activeProxy().isEmpty()));
        rows.add(new Row(ProxyManager.DIRECT_PROXY_ID, Translations.tr("select.no_proxy"), Translations.tr("select.no_proxy_hint"), TEXT_DIM, false));
        if (!manager.proxies().isEmpty()) {
            // An empty string is appended when auto-fallback is off, so the subtitle is just the
            // base hint.
            String fallback = manager.settings().autoFallback ? Translations.tr("select.fallback_hint") : "";
            rows.add(new Row(ProxyManager.ROTATE_ALL_ID, Translations.tr("select.rotate_all"), Translations.tr("select.next_join") + fallback, BLUE, false));
            rows.add(new Row(ProxyManager.FASTEST_ALL_ID, Translations.tr("select.fastest_all"), Translations.tr("select.lowest_ping") + fallback, YELLOW, false));
        }
        for (String group : manager.groups()) {
            int count = manager.proxiesInGroup(group).size();
            // Groups without members get no strategy rows.
            if (count <= 0) {
                continue;
            }
            String fallback = manager.settings().autoFallback ? Translations.tr("select.fallback_hint") : "";
            rows.add(new Row(ProxyManager.rotateGroupId(group), Translations.tr("select.rotate_group", group), Translations.tr("select.group_count", count, fallback), BLUE, false));
            // Unlike the rotate row, the fastest-group subtitle does not receive the fallback
            // hint.
            rows.add(new Row(ProxyManager.fastestGroupId(group), Translations.tr("select.fastest_group", group), Translations.tr("select.best_group", count), YELLOW, false));
        }
        for (ProxyEntry proxy : manager.proxies()) {
            rows.add(new Row(proxy.id, proxy.displayName(), proxyMeta(proxy) + " | " + proxy.group, GREEN, false));
        }
        return rows;
    }

    private String proxyMeta(ProxyEntry proxy) {
        // A location without a resolved IP is never shown; the translated placeholder is used
        // instead.
        if (!proxy.resolvedIp.isBlank() && !proxy.location.isBlank()) {
            return proxy.resolvedIp + " - " + proxy.location;
        }
        if (!proxy.resolvedIp.isBlank()) {
            return proxy.resolvedIp;
        }
        return Translations.tr("select.proxy_location");
    }

    private void drawTrimmed(class_332 context, String text, int x, int y, int maxWidth, int color) {
        String trimmed = text;
        // Each pass keeps all but the last 4 characters and adds "...", so the text shrinks by one
        // character per pass. For example "abcdefgh" becomes "abcd..." then "abc...". The loop
        // stops at 3 characters, even if "..." is still too wide.
        while (field_22793.method_1727(trimmed) > maxWidth && trimmed.length() > 3) {
            trimmed = trimmed.substring(0, trimmed.length() - 4) + "...";
        }
        context.method_25303(field_22793, trimmed, x, y, color);
    }

    private void drawFrame(class_332 context, int x, int y, int w, int h, int light, int dark) {
        // Top and left edges use the light colour and bottom and right edges the dark colour; the
        // dark edges are drawn last, so they cover the shared corners.
        context.method_25294(x, y, x + w, y + 1, light);
        context.method_25294(x, y, x + 1, y + h, light);
        context.method_25294(x, y + h - 1, x + w, y + h, dark);
        context.method_25294(x + w - 1, y, x + w, y + h, dark);
    }

    private static boolean hit(int mouseX, int mouseY, int x, int y, int w, int h) {
        // The rectangle is half-open: x+w and y+h are outside.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The id is what onSelect receives; color is used for the selected stripe, and dim switches
     * the subtitle to TEXT_DIM.
     */
    private record Row(String id, String title, String subtitle, int color, boolean dim) {
    }
}
