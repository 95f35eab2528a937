/*
 * Shows the proxy list as a full-screen panel: it lists proxies and lets the user activate, pin,
 * test, edit, delete, import and export them, and opens the related screens. Each frame the render
 * method recalculates the layout, clears the button list and redraws the header, stats, search
 * bar, the visible rows and the bottom buttons. Each draw helper that makes a clickable area
 * records a RectButton, and the next mouse click is tested against those rectangles. A
 * ConfirmDialog or a ProxyEditor, when set, is drawn on top and gets mouse and keyboard input
 * before the list does. Long-running tests and update checks report back through callbacks that
 * hop onto the client thread before they change the shared message text.
 */
package de.evrolix.vproxymanager.ui;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.ProxyStatus;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.net.ProxyTester;
import de.evrolix.vproxymanager.net.UpdateChecker;
import de.evrolix.vproxymanager.platform.PlatformCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class ProxyManagerScreen extends class_437 {
    /**
     * Colors are packed ARGB ints with alpha in the high byte, so PANEL (0xF3) is slightly
     * translucent while the 0xFF values are opaque.
     */
    private static final int ACCENT = 0xFF6EA8FF;
    private static final int ACCENT_DARK = 0xFF18243A;
    private static final int PANEL = 0xF307090D;
    private static final int PANEL_SOFT = 0xFF0B0E13;
    private static final int HEADER = 0xFF05070A;
    private static final int SURFACE = 0xFF0E1218;
    private static final int SURFACE_HOVER = 0xFF151A22;
    private static final int SURFACE_ACTIVE = 0xFF101824;
    private static final int OUTLINE = 0xFF2D3440;
    private static final int OUTLINE_SOFT = 0xFF1B2028;
    private static final int BUTTON = 0xFF11161D;
    private static final int BUTTON_HOVER = 0xFF1B2430;
    private static final int FIELD = 0xFF080B10;
    private static final int FIELD_ACTIVE = 0xFF101824;
    private static final int SELECTION = 0xAA2867D8;
    private static final int TEXT_PRIMARY = 0xFFF3F5F7;
    private static final int TEXT_MUTED = 0xFF9AA3B2;
    private static final int TEXT_DIM = 0xFF667080;
    private static final int RED = 0xFFFF4264;
    private static final int GREEN = 0xFF47E58F;
    private static final int YELLOW = 0xFFFFCA5C;
    private static final int DISCORD = 0xFF5865F2;
    /**
     * Vertical pitch of one list row: each row is drawn ROW_HEIGHT - 6 = 40 pixels tall, leaving a
     * 6 pixel gap, and the scroll math divides the list height by this value.
     */
    private static final int ROW_HEIGHT = 46;

    private final class_437 parent;
    private final ProxyManager manager = ProxyManagerClient.manager();
    /**
     * Rebuilt on every frame by the draw helpers; a click is tested against the rectangles
     * recorded in the last frame, in the order they were added, and the first match wins.
     */
    private final List<RectButton> buttons = new ArrayList<>();
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Both list bounds are set by layout(); rows are drawn from listTop, and only as many whole
     * rows as fit above listBottom are shown.
     */
    private int listTop;
    private int listBottom;
    /**
     * Index into the filtered list of the first row shown; it is clamped again on every draw,
     * because the list can shrink between frames.
     */
    private int scroll;
    /**
     * Status line shown near the bottom of the panel; while it is blank, the Discord invite button
     * takes the same slot.
     */
    private String message = "";
    private ProxyEditor editor;
    /**
     * At most one of editor and confirmDialog is drawn; for mouse and key input the dialog is
     * checked before the editor.
     */
    private ConfirmDialog confirmDialog;
    private ProxyFilter filter = ProxyFilter.ALL;
    private ImportPreset importPreset = ImportPreset.AUTO;
    private ProxySort sort = ProxySort.NAME;
    private class_342 searchField;
    // The N that opens the editor also arrives as a typed character right after the key.
    private boolean ignoreNextChar;

    public ProxyManagerScreen(class_437 parent) {
        super(class_2561.method_43470(Translations.tr("manager.title")));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Carries the typed query over when the screen is initialised again (for example after a
        // resize), which replaces the text field widget.
        String query = searchField == null ? "" : searchField.method_1882();
        layout();
        // The position here must match the one drawSearchControls sets on each frame, or the field
        // jumps after the first frame.
        searchField = new class_342(field_22793, panelX + 12, panelY + 117,
                Math.max(100, panelW - 190), 22, class_2561.method_43470(Translations.tr("manager.search")));
        searchField.method_1880(120);
        searchField.method_1852(query);
        method_37063(searchField);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void method_25419() {
        // Going back shows the screen that opened this one, which was stored by the constructor.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Layout is recalculated on every frame so the panel follows window size changes, and
        // buttons is cleared because each draw call below registers its click area again.
        layout();
        buttons.clear();
        context.method_25294(0, 0, field_22789, field_22790, 0x9A000000);
        drawPanel(context, mouseX, mouseY);
        drawSearchControls(context, mouseX, mouseY, delta);
        drawProxyRows(context, mouseX, mouseY);
        drawBottomButtons(context, mouseX, mouseY);
        // The editor takes priority over the dialog when both are set; the input handlers check
        // them in the reverse order.
        if (editor != null) {
            editor.render(context, mouseX, mouseY);
        } else if (confirmDialog != null) {
            confirmDialog.render(context, mouseX, mouseY);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int mx = (int) mouseX;
        int my = (int) mouseY;
        // The dialog consumes every click, including those outside it, so the list behind it
        // cannot be clicked while it is open.
        if (confirmDialog != null) {
            confirmDialog.mouseClicked(mx, my);
            return true;
        }
        if (editor != null) {
            editor.mouseClicked(mx, my);
            return true;
        }
        // This 24x22 area covers the "x" that drawPanel draws at panelX + panelW - 18, and it is
        // checked before the registered buttons.
        if (hit(mx, my, panelX + panelW - 28, panelY + 4, 24, 22)) {
            method_25419();
            return true;
        }
        // Hit areas come from the last rendered frame; in each row the activate area (row x +
        // 0..45) is added before the pin area (x + 32..55), so clicks in x + 32..45 activate the
        // proxy and pinning only responds at x + 46..55.
        for (RectButton rectButton : buttons) {
            if (rectButton.hit(mx, my)) {
                rectButton.action.run();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (editor != null) {
            // Drags only matter for selecting text in the editor; without an editor they go to the
            // base class.
            return editor.mouseDragged((int) mouseX, (int) mouseY);
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (editor != null) {
            editor.mouseReleased();
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the dialog blocks scrolling; with the editor open, the list behind it still
        // scrolls.
        if (confirmDialog != null) {
            return true;
        }
        // Example: with panelH 470, the list spans 150..358 (208 px), giving 208 / 46 = 4 rows, so
        // with 10 matching proxies maxScroll is 6.
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int maxScroll = Math.max(0, filteredProxies().size() - visibleRows);
        // Only the sign of the wheel delta is used, so each event moves exactly one row; a
        // positive amount (wheel up) lowers scroll toward the top.
        scroll = clamp(scroll - (int) Math.signum(verticalAmount), 0, maxScroll);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Cleared on every key press, so only the character arriving right after an N press is
        // swallowed.
        ignoreNextChar = false;
        if (confirmDialog != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                confirmDialog = null;
                return true;
            }
            // Enter or keypad Enter runs the dialog's action; every other key, Escape included, is
            // consumed here so nothing reaches the list.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmDialog.confirm();
                return true;
            }
            return true;
        }
        if (editor != null) {
            editor.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        // While the search field is focused, keys go to the base class first, so typing n or r
        // there does not trigger the shortcuts below.
        if (searchField != null && searchField.method_25370()) {
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_N) {
            // A null entry makes the editor create a new proxy on save.
            editor = new ProxyEditor(null);
            ignoreNextChar = true;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_R) {
            refreshAll();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Drops the single character that follows the N shortcut, so it does not land in the
        // editor's host field.
        if (ignoreNextChar) {
            ignoreNextChar = false;
            return true;
        }
        // Like keys, typed characters are swallowed while the dialog is open.
        if (confirmDialog != null) {
            return true;
        }
        if (editor != null) {
            editor.charTyped(chr);
            return true;
        }
        // With no overlay open, characters go to the base class, which feeds the focused search
        // field.
        return super.method_25400(chr, modifiers);
    }

    private void layout() {
        // Example: on a 427-pixel-wide window, 427 - 48 = 379 is raised to the 380 minimum, and
        // panelX = (427 - 380) / 2 = 23.
        panelW = Math.min(820, Math.max(380, field_22789 - 48));
        panelH = Math.min(470, Math.max(310, field_22790 - 32));
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
        // All sections sit at fixed offsets from panelY: header 0..41, active bar 50..78, stats
        // 84..109, search 117..139, list from 150 to 112 above the bottom, message 100 above the
        // bottom, and the two button rows 67 and 37 above the bottom.
        listTop = panelY + 150;
        listBottom = panelY + panelH - 112;
    }

    private void drawSearchControls(class_332 context, int mouseX, int mouseY, float delta) {
        if (searchField != null) {
            // The field is moved and resized on each frame to follow layout(), using the same
            // formula as the initialisation method.
            searchField.method_46421(panelX + 12);
            searchField.method_46419(panelY + 117);
            searchField.method_25358(Math.max(100, panelW - 190));
            searchField.method_25394(context, mouseX, mouseY, delta);
        }
        // The sort button fills the 154 pixels to the right of the search field, whose width of
        // panelW - 190 leaves room for it and the margins.
        drawButton(context, mouseX, mouseY, panelX + panelW - 166, panelY + 117, 154, 22,
                Translations.tr("manager.sort", sort.label()), this::cycleSort, ACCENT);
    }

    private void drawPanel(class_332 context, int mouseX, int mouseY) {
        context.method_25294(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, 0xD8000000);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        drawFrame(context, panelX, panelY, panelW, panelH, OUTLINE, 0xFF030405);
        context.method_25294(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 39, HEADER);
        context.method_25294(panelX + 1, panelY + 39, panelX + panelW - 1, panelY + 40, OUTLINE_SOFT);
        context.method_25294(panelX + 1, panelY + 40, panelX + panelW - 1, panelY + 41, ACCENT_DARK);
        // Shows the game version when the client is available; otherwise it shows the loader name.
        String versionLabel = field_22787 == null ? PlatformCompat.loaderName()
                : "MC " + field_22787.method_1515();
        context.method_25303(field_22793, "vProxyManager", panelX + 16, panelY + 14, TEXT_PRIMARY);
        context.method_25303(field_22793, versionLabel,
                panelX + panelW - field_22793.method_1727(versionLabel) - 35, panelY + 14, TEXT_DIM);
        // Only the glyph is drawn here; the click area for it is tested in the mouse-click method,
        // not registered in buttons.
        context.method_25300(field_22793, "x", panelX + panelW - 18, panelY + 14, TEXT_MUTED);

        int activeY = panelY + 50;
        context.method_25294(panelX + 12, activeY, panelX + panelW - 12, activeY + 28, PANEL_SOFT);
        drawFrame(context, panelX + 12, activeY, panelW - 24, 28, OUTLINE_SOFT, HEADER);
        // The 4-pixel stripe at the left of the active bar is green only while a proxy is active.
        context.method_25294(panelX + 13, activeY + 1, panelX + 17, activeY + 27,
                manager.activeProxy().isPresent() ? GREEN : TEXT_DIM);
        context.method_25303(field_22793, Translations.tr("manager.active"), panelX + 25, activeY + 10, TEXT_DIM);
        String updateLabel = UpdateChecker.badgeLabel();
        // The update badge grows with its label, with a 46-pixel minimum, and is right-aligned 22
        // pixels from the panel edge.
        int updateW = Math.max(46, field_22793.method_1727(updateLabel) + 16);
        int updateX = panelX + panelW - 22 - updateW;
        drawUpdateButton(context, mouseX, mouseY, updateX, activeY + 5, updateW, 18, updateLabel);
        // The kill switch button is sized from whichever label applies now (minimum 92) and placed
        // 6 pixels to the left of the update badge.
        int killW = Math.max(92, field_22793.method_1727(manager.settings().killSwitch
                ? Translations.tr("kill_switch.on") : Translations.tr("kill_switch.off")) + 14);
        int killX = updateX - killW - 6;
        drawButton(context, mouseX, mouseY, killX, activeY + 4, killW, 20,
                manager.settings().killSwitch ? Translations.tr("kill_switch.on") : Translations.tr("kill_switch.off"),
                this::toggleKillSwitch, manager.settings().killSwitch ? GREEN : RED);
        String active = manager.activeProxy().map(ProxyEntry::displayName)
                .orElse(Translations.tr("manager.no_active"));
        // The active proxy name may use the space up to 8 pixels before the kill switch button and
        // is shortened with an ellipsis beyond that.
        drawTrimmed(context, active, panelX + 78, activeY + 10, killX - panelX - 86,
                manager.activeProxy().isPresent() ? TEXT_PRIMARY : TEXT_MUTED);
        drawHealth(context);
        // The message and the Discord invite share one slot, so the invite button can be clicked
        // only while message is blank.
        if (!message.isBlank()) {
            int messageY = panelY + panelH - 100;
            context.method_25294(panelX + 12, messageY, panelX + panelW - 12, messageY + 23, 0xEE080B10);
            drawFrame(context, panelX + 12, messageY, panelW - 24, 23, OUTLINE_SOFT, HEADER);
            drawTrimmed(context, message, panelX + 22, messageY + 8, panelW - 44, TEXT_MUTED);
        } else {
            drawDiscordInvite(context, mouseX, mouseY);
        }
    }

    private void drawHealth(class_332 context) {
        int y = panelY + 84;
        context.method_25294(panelX + 12, y, panelX + panelW - 12, y + 25, PANEL_SOFT);
        drawFrame(context, panelX + 12, y, panelW - 24, 25, OUTLINE_SOFT, HEADER);
        int total = manager.proxies().size();
        // Each count makes its own pass over the proxy list; proxies in TESTING or UNKNOWN count
        // toward the total but toward neither online nor offline.
        long online = manager.proxies().stream().filter(proxy -> proxy.status == ProxyStatus.ONLINE).count();
        long offline = manager.proxies().stream().filter(proxy -> proxy.status == ProxyStatus.OFFLINE).count();
        // The fastest value considers only online proxies with a measured latency (not negative)
        // and falls back to "-" when none qualify.
        String fastest = manager.proxies().stream()
                .filter(proxy -> proxy.status == ProxyStatus.ONLINE && proxy.latencyMs >= 0)
                .min((a, b) -> Long.compare(a.latencyMs, b.latencyMs))
                .map(proxy -> proxy.latencyMs + "ms").orElse("-");
        int statsX = panelX + 16;
        int statsW = panelW - 32;
        // Example: panelW 820 gives statsW 788 and columnW 131, and the last column takes the
        // remainder, 788 - 655 = 133.
        int columnW = statsW / 6;
        drawStat(context, Translations.tr("manager.total"), Integer.toString(total), statsX, y + 7, columnW, TEXT_PRIMARY);
        drawStat(context, Translations.tr("manager.online"), Long.toString(online), statsX + columnW, y + 7, columnW, GREEN);
        drawStat(context, Translations.tr("manager.off"), Long.toString(offline), statsX + columnW * 2, y + 7, columnW, RED);
        drawStat(context, Translations.tr("manager.groups"), Integer.toString(manager.groups().size()), statsX + columnW * 3, y + 7, columnW, YELLOW);
        drawStat(context, Translations.tr("manager.rules"), Integer.toString(manager.serverRuleCount()), statsX + columnW * 4, y + 7, columnW, ACCENT);
        drawStat(context, Translations.tr("manager.fastest"), fastest, statsX + columnW * 5, y + 7, statsW - columnW * 5, TEXT_PRIMARY);
    }

    private void drawStat(class_332 context, String label, String value, int x, int y, int width, int valueColor) {
        // The label is cut to leave room for the value plus 10 pixels, with an 8-pixel floor, so
        // the number stays visible in narrow columns.
        String shown = field_22793.method_27523(label, Math.max(8, width - field_22793.method_1727(value) - 10));
        int total = field_22793.method_1727(shown) + 6 + field_22793.method_1727(value);
        // The label and value pair, with 6 pixels between them, is centred in its column, but
        // never starts less than 2 pixels inside it.
        int start = x + Math.max(2, (width - total) / 2);
        context.method_25303(field_22793, shown, start, y, TEXT_DIM);
        context.method_25303(field_22793, value, start + field_22793.method_1727(shown) + 6, y, valueColor);
    }

    private void drawProxyRows(class_332 context, int mouseX, int mouseY) {
        List<ProxyEntry> proxies = filteredProxies();
        int visibleRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int maxScroll = Math.max(0, proxies.size() - visibleRows);
        // Clamped here on every frame because filtering, deletion or a shrinking window can leave
        // scroll past the new end.
        scroll = clamp(scroll, 0, maxScroll);
        if (proxies.isEmpty()) {
            context.method_25294(panelX + 12, listTop, panelX + panelW - 12, listBottom - 4, SURFACE);
            drawFrame(context, panelX + 12, listTop, panelW - 24, listBottom - listTop - 4, OUTLINE_SOFT, HEADER);
            // Tells "no proxies at all" apart from "proxies exist but none pass the filter or
            // search".
            context.method_25300(field_22793,
                    manager.proxies().isEmpty() ? Translations.tr("manager.no_proxies") : Translations.tr("manager.no_match"),
                    panelX + panelW / 2, listTop + 50, TEXT_MUTED);
            return;
        }
        int start = scroll;
        int end = Math.min(proxies.size(), start + visibleRows);
        for (int index = start; index < end; index++) {
            ProxyEntry proxy = proxies.get(index);
            int rowY = listTop + (index - start) * ROW_HEIGHT;
            int rowX = panelX + 12;
            int rowW = panelW - 24;
            boolean active = manager.isActive(proxy);
            boolean hovered = hit(mouseX, mouseY, rowX, rowY, rowW, ROW_HEIGHT - 6);
            // Precedence is disabled first, then active, then hovered, so a disabled active proxy
            // still gets the dark disabled fill.
            int rowColor = !proxy.isEnabled() ? 0xFF090B0F : active ? SURFACE_ACTIVE : hovered ? SURFACE_HOVER : SURFACE;
            context.method_25294(rowX, rowY, rowX + rowW, rowY + ROW_HEIGHT - 6, rowColor);
            drawFrame(context, rowX, rowY, rowW, ROW_HEIGHT - 6, active ? ACCENT_DARK : OUTLINE_SOFT, HEADER);
            context.method_25294(rowX + 1, rowY + 1, rowX + 5, rowY + ROW_HEIGHT - 7, active ? GREEN : 0xFF161C24);
            int checkX = rowX + 14;
            drawBox(context, checkX, rowY + 11, 18, proxy);
            // The first 46 pixels of the row toggle the proxy as active; this area overlaps the
            // pin area registered below.
            addButton(rowX, rowY, 46, ROW_HEIGHT - 6, () -> toggleProxy(proxy));

            // The four 48-pixel action buttons are spaced 52 apart, so they occupy
            // actionX..actionX + 204, ending 4 pixels before the row edge; the 64-pixel status
            // badge ends 14 pixels before the first of them.
            int actionX = rowX + rowW - 208;
            int statusX = actionX - 78;
            int color = statusColor(proxy);
            // Pinned proxies show a yellow "*", all others a dim "-".
            context.method_25303(field_22793, proxy.favorite ? "*" : "-", rowX + 40, rowY + 17,
                    proxy.favorite ? YELLOW : TEXT_DIM);
            addButton(rowX + 32, rowY, 24, ROW_HEIGHT - 6, () -> toggleFavorite(proxy));
            drawTrimmed(context, proxy.displayName(), rowX + 60, rowY + 9, statusX - rowX - 72, TEXT_PRIMARY);
            drawTrimmed(context, statusDetail(proxy), rowX + 60, rowY + 24, statusX - rowX - 72,
                    proxy.status == ProxyStatus.OFFLINE ? RED : TEXT_MUTED);
            drawStatusBadge(context, proxy, statusX, rowY + 11, 64, 18, color);

            drawSmallButton(context, mouseX, mouseY, actionX, rowY + 8,
                    proxy.isEnabled() ? Translations.tr("common.on") : Translations.tr("common.off"),
                    () -> toggleEnabled(proxy), proxy.isEnabled() ? GREEN : RED);
            drawSmallButton(context, mouseX, mouseY, actionX + 52, rowY + 8, Translations.tr("manager.test"), () -> refresh(proxy));
            drawSmallButton(context, mouseX, mouseY, actionX + 104, rowY + 8, Translations.tr("manager.edit"), () -> editor = new ProxyEditor(proxy));
            drawSmallButton(context, mouseX, mouseY, actionX + 156, rowY + 8, Translations.tr("manager.delete"), () -> confirmDelete(proxy), RED);
        }
    }

    private void drawBottomButtons(class_332 context, int mouseX, int mouseY) {
        int gap = 6;
        int x = panelX + 12;
        int firstY = panelY + panelH - 67;
        int secondY = panelY + panelH - 37;
        int firstW = Math.max(50, (panelW - 54) / 6);
        // Six buttons share the first row: 54 = 24 pixels of margins plus five 6-pixel gaps, so
        // with panelW 820 each is (820 - 54) / 6 = 127 wide.
        drawButton(context, mouseX, mouseY, x, firstY, firstW, 27, Translations.tr("manager.new"), () -> editor = new ProxyEditor(null));
        x += firstW + gap;
        drawButton(context, mouseX, mouseY, x, firstY, firstW, 27, Translations.tr("manager.import"), this::importClipboard);
        x += firstW + gap;
        // The preset button text is accent-coloured whenever a type is forced rather than detected
        // automatically.
        drawButton(context, mouseX, mouseY, x, firstY, firstW, 27, importPreset.buttonLabel(), this::cycleImportPreset,
                importPreset == ImportPreset.AUTO ? TEXT_PRIMARY : ACCENT);
        x += firstW + gap;
        drawButton(context, mouseX, mouseY, x, firstY, firstW, 27, Translations.tr("manager.refresh"), this::refreshAll);
        x += firstW + gap;
        drawButton(context, mouseX, mouseY, x, firstY, firstW, 27, filter.buttonLabel(), this::cycleFilter);
        x += firstW + gap;
        drawButton(context, mouseX, mouseY, x, firstY, firstW, 27, Translations.tr("manager.delete_offline"), this::confirmDeleteOffline, RED);

        x = panelX + 12;
        // Seven buttons share the second row: 60 = 24 pixels of margins plus six gaps of 6.
        int secondW = Math.max(46, (panelW - 60) / 7);
        drawButton(context, mouseX, mouseY, x, secondY, secondW, 27, Translations.tr("manager.safe"), () -> exportClipboard(false));
        x += secondW + gap;
        drawButton(context, mouseX, mouseY, x, secondY, secondW, 27, Translations.tr("manager.auth"), () -> exportClipboard(true), YELLOW);
        x += secondW + gap;
        drawButton(context, mouseX, mouseY, x, secondY, secondW, 27, Translations.tr("manager.simulator"),
                () -> { if (field_22787 != null) field_22787.method_1507(new RuleSimulatorScreen(this)); }, ACCENT);
        x += secondW + gap;
        drawButton(context, mouseX, mouseY, x, secondY, secondW, 27, Translations.tr("manager.statistics"),
                () -> { if (field_22787 != null) field_22787.method_1507(new StatisticsScreen(this)); }, GREEN);
        x += secondW + gap;
        drawButton(context, mouseX, mouseY, x, secondY, secondW, 27, Translations.tr("manager.history"),
                () -> { if (field_22787 != null) field_22787.method_1507(new ConnectionHistoryScreen(this)); });
        x += secondW + gap;
        drawButton(context, mouseX, mouseY, x, secondY, secondW, 27, Translations.tr("manager.settings"),
                () -> { if (field_22787 != null) field_22787.method_1507(new ProxySettingsScreen(this)); });
        x += secondW + gap;
        drawButton(context, mouseX, mouseY, x, secondY, secondW, 27, Translations.tr("manager.debug"), this::copyDebugInfo);
    }

    private void toggleKillSwitch() {
        // The setting is flipped and saved straight away; the button label and colour follow it on
        // the next frame.
        manager.settings().killSwitch = !manager.settings().killSwitch;
        manager.save();
        message = manager.settings().killSwitch ? Translations.tr("kill_switch.enabled") : Translations.tr("kill_switch.disabled");
    }

    private List<ProxyEntry> filteredProxies() {
        // The search is case-insensitive: both the trimmed query and the searchable text are
        // lowercased before the contains check.
        String query = searchField == null ? "" : searchField.method_1882().trim().toLowerCase();
        return manager.proxies().stream()
                .filter(proxy -> switch (filter) {
                    case ALL -> true;
                    case FAVORITES -> proxy.favorite;
                    case ONLINE -> proxy.status == ProxyStatus.ONLINE;
                    case OFFLINE -> proxy.status == ProxyStatus.OFFLINE;
                    case UNKNOWN -> proxy.status == ProxyStatus.UNKNOWN || proxy.status == ProxyStatus.TESTING;
                })
                .filter(proxy -> query.isBlank() || searchable(proxy).contains(query))
                .sorted(sort.comparator())
                .toList();
    }

    private String searchable(ProxyEntry proxy) {
        // The host, username, group, type, location, resolved IP and status are joined with
        // spaces; String.join writes a null element as the text "null".
        return String.join(" ", proxy.host, proxy.username, proxy.group, proxy.type.name(),
                proxy.location, proxy.resolvedIp, proxy.status.name()).toLowerCase();
    }

    private void cycleFilter() {
        filter = filter.next();
        // Jumps back to the top, since the previous offset may point past the new, shorter list.
        scroll = 0;
        message = Translations.tr("message.filter_changed", filter.label());
    }

    private void cycleSort() {
        sort = sort.next();
        scroll = 0;
        message = Translations.tr("manager.sort", sort.label());
    }

    private void cycleImportPreset() {
        importPreset = importPreset.next();
        message = Translations.tr("message.import_preset", importPreset.label());
    }

    private void drawUpdateButton(class_332 context, int mouseX, int mouseY, int x, int y, int w, int h, String label) {
        // UpdateChecker picks the badge colour from the four colours passed in, so the palette
        // stays defined in this class.
        int color = UpdateChecker.badgeColor(GREEN, YELLOW, RED, TEXT_MUTED);
        boolean hovered = hit(mouseX, mouseY, x, y, w, h);
        context.method_25294(x, y, x + w, y + h, HEADER);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, hovered ? BUTTON_HOVER : BUTTON);
        context.method_25294(x + 1, y + 1, x + w - 1, y + 2, hovered ? color : OUTLINE);
        context.method_25300(field_22793, label, x + w / 2, y + 5, color);
        addButton(x, y, w, h, this::handleUpdateClick);
    }

    private void handleUpdateClick() {
        // A click opens the project page when an update is known, does nothing new while a check
        // is running, and otherwise starts a forced check.
        if (UpdateChecker.state() == UpdateChecker.State.UPDATE_AVAILABLE) {
            UpdateChecker.openModrinthPage();
            message = Translations.tr("message.opening_modrinth");
            return;
        }
        if (UpdateChecker.state() == UpdateChecker.State.CHECKING) {
            message = Translations.tr("message.update_in_progress");
            return;
        }
        message = Translations.tr("message.checking_updates");
        UpdateChecker.check(true, () -> {
            // The check's callback may arrive on another thread, so the message is set through the
            // client's execute, on the client thread.
            class_310.method_1551().execute(() -> message = UpdateChecker.summary());
        });
    }

    private void openDiscordInvite() {
        UpdateChecker.openDiscordInvite();
        message = Translations.tr("message.opening_discord");
    }

    private void importClipboard() {
        String clipboard = class_310.method_1551().field_1774.method_1460();
        // The preview parses the clipboard without changing the list; zero lines means there was
        // nothing to import.
        ProxyManager.ImportResult preview = manager.previewImport(clipboard, importPreset.forcedType());
        if (preview.lines() == 0) {
            message = Translations.tr("message.clipboard_empty");
            return;
        }
        confirmDialog = new ConfirmDialog(
                Translations.tr("message.import_preview"),
                preview.summary(),
                importPreset.confirmLine(),
                Translations.tr("message.import_action"),
                GREEN,
                () -> {
                    // The clipboard text captured for the preview is what gets imported; the
                    // preset is read again here, but it cannot change while the dialog holds all
                    // input.
                    ProxyManager.ImportResult result = manager.importText(clipboard, importPreset.forcedType());
                    message = result.summary();
                    ProxyManagerClient.notify(result.summary());
                });
    }

    private void exportClipboard(boolean includeCredentials) {
        String export = manager.exportText(includeCredentials);
        // An empty export leaves the clipboard untouched and only reports that there was nothing
        // to copy.
        if (export.isBlank()) {
            message = Translations.tr("message.export_empty");
            return;
        }
        class_310.method_1551().field_1774.method_1455(export);
        message = includeCredentials ? Translations.tr("message.exported_auth") : Translations.tr("message.exported_safe");
    }

    private void toggleFavorite(ProxyEntry proxy) {
        // Pinning is saved at once; pinned proxies are sorted ahead of unpinned ones within the
        // same enabled state.
        proxy.favorite = !proxy.favorite;
        manager.save();
        message = proxy.favorite ? Translations.tr("message.pinned") : Translations.tr("message.unpinned");
    }

    private void toggleEnabled(ProxyEntry proxy) {
        proxy.setEnabled(!proxy.isEnabled());
        // Disabling the active proxy also clears the active selection; in every other case the
        // changed entry is just saved.
        if (!proxy.isEnabled() && manager.isActive(proxy)) {
            manager.clearActive();
        } else {
            manager.save();
        }
        message = proxy.isEnabled() ? Translations.tr("manager.enabled") : Translations.tr("manager.disabled");
    }

    private void confirmDeleteOffline() {
        // The count is taken when the dialog opens, for its question text; the number actually
        // removed comes from removeOffline when the user confirms.
        long offline = manager.proxies().stream().filter(proxy -> proxy.status == ProxyStatus.OFFLINE).count();
        if (offline <= 0) {
            message = Translations.tr("message.no_offline");
            return;
        }
        confirmDialog = new ConfirmDialog(
                Translations.tr("message.delete_offline_title"),
                Translations.tr("message.remove_offline_question", offline),
                Translations.tr("message.rules_reset"),
                Translations.tr("manager.delete"),
                RED,
                () -> {
                    int removed = manager.removeOffline();
                    message = Translations.tr("message.removed_offline", removed);
                });
    }

    private void copyDebugInfo() {
        class_310 minecraft = class_310.method_1551();
        String version = PlatformCompat.modVersion(ProxyManagerClient.MOD_ID);
        // A plain-text summary of counts, settings and update state for pasting into a support
        // request; credentials are not included.
        String debug = "vProxyManager " + version + "\n"
                + "Minecraft: " + minecraft.method_1515() + "\n"
                + "Proxies: " + manager.proxies().size() + "\n"
                + "Pinned: " + manager.proxies().stream().filter(proxy -> proxy.favorite).count() + "\n"
                + "Online: " + manager.proxies().stream().filter(proxy -> proxy.status == ProxyStatus.ONLINE).count() + "\n"
                + "Offline: " + manager.proxies().stream().filter(proxy -> proxy.status == ProxyStatus.OFFLINE).count() + "\n"
                + "Groups: " + String.join(", ", manager.groups()) + "\n"
                + "Server rules: " + manager.serverRuleCount() + "\n"
                + "Badges: " + manager.settings().serverBadges + ", offset=" + manager.settings().badgeOffset + "\n"
                + "Join overlay: " + manager.settings().joinOverlay + "\n"
                + "Auto fallback: " + manager.settings().autoFallback + "\n"
                + "Kill switch: " + manager.settings().killSwitch + "\n"
                + "Auto refresh: " + manager.settings().autoRefreshMinutes + "m\n"
                + "Update checks: " + manager.settings().updateChecks + "\n"
                + "Update: " + UpdateChecker.summary() + "\n"
                + "Test target: " + manager.settings().testHost + ":" + manager.settings().testPort + "\n"
                + "Last active: " + manager.activeProxy().map(ProxyEntry::displayName).orElse("none");
        minecraft.field_1774.method_1455(debug);
        message = Translations.tr("message.debug_copied");
    }

    private void refreshAll() {
        // With no proxies, no tests start and only a notice is shown.
        if (manager.proxies().isEmpty()) {
            message = Translations.tr("message.no_refresh");
            return;
        }
        int total = manager.proxies().size();
        // The counters are atomics because they are created here and then updated from the test
        // callbacks.
        AtomicInteger done = new AtomicInteger();
        AtomicInteger online = new AtomicInteger();
        message = Translations.tr("message.refreshing", 0, total);
        // Every test starts at once, and completions may arrive in any order; each callback saves
        // and moves the progress text forward on the client thread.
        for (ProxyEntry proxy : manager.proxies()) {
            ProxyTester.test(proxy, () -> {
                class_310.method_1551().execute(() -> {
                    manager.save();
                    int finished = done.incrementAndGet();
                    if (proxy.status == ProxyStatus.ONLINE) {
                        online.incrementAndGet();
                    }
                    // Example: with 5 proxies, callbacks 1 to 4 show progress such as 3/5, and the
                    // fifth shows the final online count and also sends a notification.
                    message = finished >= total
                            ? Translations.tr("message.refresh_done", online.get(), total)
                            : Translations.tr("message.refreshing", finished, total);
                    if (finished >= total) {
                        ProxyManagerClient.notify(Translations.tr("message.refresh_done", online.get(), total));
                    }
                });
            });
        }
    }

    private void confirmDelete(ProxyEntry proxy) {
        // The rule count is taken when the dialog opens and is used both for the warning and for
        // the message after deletion.
        int rules = manager.serverRuleUses(proxy);
        String line2 = rules > 0
                ? Translations.tr("message.rule_warning", rules)
                : Translations.tr("message.irreversible");
        confirmDialog = new ConfirmDialog(
                Translations.tr("message.delete_proxy"),
                proxy.displayName(),
                line2,
                Translations.tr("manager.delete"),
                RED,
                () -> {
                    manager.remove(proxy);
                    message = rules > 0 ? Translations.tr("message.proxy_removed_rules", rules) : Translations.tr("message.proxy_removed");
                });
    }

    private void refresh(ProxyEntry proxy) {
        ProxyTester.test(proxy, () -> {
            class_310.method_1551().execute(() -> {
                manager.save();
                // An offline result with an error message shows that error; an online proxy that
                // has credentials but runs without auth gets its own hint; any other result shows
                // the short status.
                if (proxy.status == ProxyStatus.OFFLINE && !proxy.lastError.isBlank()) {
                    message = Translations.tr("message.test_offline", proxy.lastError);
                } else if (proxy.status == ProxyStatus.ONLINE && proxy.hasCredentials() && !proxy.useAuth) {
                    message = Translations.tr("message.no_auth_fallback");
                } else {
                    message = proxy.displayName() + ": " + statusLabel(proxy);
                }
                ProxyManagerClient.notify(proxy.displayName() + ": " + proxy.qualityLabel() + " " + statusLabel(proxy));
            });
        });
    }

    private void toggleProxy(ProxyEntry proxy) {
        // Disabled proxies cannot be activated; clicking an active proxy deactivates it instead.
        if (!proxy.isEnabled()) {
            message = Translations.tr("manager.disabled");
            return;
        }
        if (manager.isActive(proxy)) {
            manager.clearActive();
            message = Translations.tr("message.proxy_disabled");
            return;
        }
        // The proxy becomes active before its test finishes; the test result only changes the
        // message, not the selection.
        manager.setActive(proxy);
        message = Translations.tr("message.proxy_testing");
        ProxyTester.test(proxy, () -> {
            class_310.method_1551().execute(() -> {
                manager.save();
                message = proxy.status == ProxyStatus.ONLINE
                        ? Translations.tr("message.proxy_enabled")
                        : proxy.lastError.isBlank() ? Translations.tr("message.proxy_test_failed") : Translations.tr("message.proxy_test_detail", proxy.lastError);
                ProxyManagerClient.notify(proxy.displayName() + ": " + proxy.qualityLabel() + " " + statusLabel(proxy));
            });
        });
    }

    private void drawStatus(class_332 context, ProxyEntry proxy, int x, int y, int color) {
        // Short status text: latency in ms for online proxies with a measurement, an auth marker
        // when an offline error mentions "login", and "..." or "?" for testing or unknown.
        String text = switch (proxy.status) {
            case ONLINE -> proxy.latencyMs >= 0 ? proxy.latencyMs + "ms" : Translations.tr("status.online_short");
            case OFFLINE -> proxy.lastError.toLowerCase().contains("login") ? Translations.tr("status.auth_short") : Translations.tr("status.offline_short");
            case TESTING -> "...";
            case UNKNOWN -> "?";
        };
        context.method_25303(field_22793, text, x, y, color);
    }

    private int statusColor(ProxyEntry proxy) {
        // statusColor, badgeFill and statusLabel each switch over every ProxyStatus value without
        // a default, so adding a status makes each switch fail to compile until it is handled.
        return switch (proxy.status) {
            case ONLINE -> GREEN;
            case OFFLINE -> RED;
            case TESTING -> YELLOW;
            case UNKNOWN -> TEXT_MUTED;
        };
    }

    private void drawBox(class_332 context, int x, int y, int size, ProxyEntry proxy) {
        // The inner square is drawn only for the active proxy: green when online, yellow while
        // testing, and red for any other status.
        boolean checked = manager.isActive(proxy);
        context.method_25294(x, y, x + size, y + size, HEADER);
        context.method_25294(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF111821);
        context.method_25294(x + 2, y + 2, x + size - 2, y + 3, 0xFF273141);
        if (checked) {
            int color = proxy.status == ProxyStatus.ONLINE ? GREEN
                    : proxy.status == ProxyStatus.TESTING ? YELLOW : RED;
            context.method_25294(x + 5, y + 5, x + size - 5, y + size - 5, color);
        }
    }

    private void drawSmallButton(class_332 context, int mouseX, int mouseY, int x, int y, String label, Runnable action) {
        drawSmallButton(context, mouseX, mouseY, x, y, label, action, TEXT_PRIMARY);
    }

    private void drawSmallButton(class_332 context, int mouseX, int mouseY, int x, int y, String label, Runnable action, int textColor) {
        // Every small action button is 48x24; the rows space them 52 apart.
        drawButton(context, mouseX, mouseY, x, y, 48, 24, label, action, textColor);
    }

    private void drawDiscordInvite(class_332 context, int mouseX, int mouseY) {
        // Placed at the same y as the message box, which replaces it whenever a message is set.
        int y = panelY + panelH - 100;
        drawButton(context, mouseX, mouseY, panelX + 12, y, panelW - 24, 23,
                Translations.tr("message.discord"), this::openDiscordInvite, DISCORD);
    }

    private void drawButton(class_332 context, int mouseX, int mouseY, int x, int y, int w, int h,
                String label, Runnable action) {
        drawButton(context, mouseX, mouseY, x, y, w, h, label, action, TEXT_PRIMARY);
    }

    private void drawButton(class_332 context, int mouseX, int mouseY, int x, int y, int w, int h,
                String label, Runnable action, int textColor) {
        // The click area is registered even while an overlay covers the button, but the input
        // methods send clicks to the overlay first.
        boolean hovered = hit(mouseX, mouseY, x, y, w, h);
        context.method_25294(x, y, x + w, y + h, HEADER);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, hovered ? BUTTON_HOVER : BUTTON);
        context.method_25294(x + 1, y + 1, x + w - 1, y + 2, hovered ? ACCENT : OUTLINE);
        context.method_25294(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF06080C);
        // Labels wider than the button minus 6 pixels are cut off, with a 4-pixel floor; the y
        // offset (h - 8) / 2 gives y + 9 for the 27-pixel buttons.
        String shown = field_22793.method_27523(label, Math.max(4, w - 6));
        context.method_25300(field_22793, shown, x + w / 2, y + (h - 8) / 2, textColor);
        addButton(x, y, w, h, action);
    }

    private void addButton(int x, int y, int w, int h, Runnable action) {
        buttons.add(new RectButton(x, y, w, h, action));
    }

    private void drawTrimmed(class_332 context, String text, int x, int y, int maxWidth, int color) {
        // A width of zero or less draws nothing, which happens when neighbouring elements leave no
        // room.
        if (maxWidth <= 0) {
            return;
        }
        // Example: "abcdefgh" becomes "abcd...", then "abc...", and so on down to "a...", and at
        // most to "..." once the length reaches 3.
        String trimmed = text;
        // Shorten one character per step, keeping a trailing ellipsis
        while (field_22793.method_1727(trimmed) > maxWidth && trimmed.length() > 3) {
            trimmed = trimmed.substring(0, trimmed.length() - 4) + "...";
        }
        context.method_25303(field_22793, trimmed, x, y, color);
    }

    private void drawFrame(class_332 context, int x, int y, int w, int h, int light, int dark) {
        // One-pixel border with the top and left edges in the light colour and the bottom and
        // right edges in the dark colour.
        context.method_25294(x, y, x + w, y + 1, light);
        context.method_25294(x, y, x + 1, y + h, light);
        context.method_25294(x, y + h - 1, x + w, y + h, dark);
        context.method_25294(x + w - 1, y, x + w, y + h, dark);
    }

    private void drawStatusBadge(class_332 context, ProxyEntry proxy, int x, int y, int w, int h, int color) {
        context.method_25294(x, y, x + w, y + h, HEADER);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, badgeFill(proxy));
        // A thin bar in the status colour sits at the badge's left edge, so the label is centred 3
        // pixels right of the badge centre.
        context.method_25294(x + 3, y + 6, x + 6, y + h - 6, color);
        context.method_25300(field_22793, statusLabel(proxy), x + w / 2 + 3, y + 5, color);
    }

    private int badgeFill(ProxyEntry proxy) {
        return switch (proxy.status) {
            case ONLINE -> 0xFF0E2118;
            case OFFLINE -> 0xFF251018;
            case TESTING -> 0xFF27210E;
            case UNKNOWN -> 0xFF151920;
        };
    }

    private String statusLabel(ProxyEntry proxy) {
        return switch (proxy.status) {
            case ONLINE -> proxy.latencyMs >= 0 ? proxy.latencyMs + "ms" : Translations.tr("status.ready");
            case OFFLINE -> Translations.tr("status.offline");
            case TESTING -> Translations.tr("status.testing");
            case UNKNOWN -> Translations.tr("status.new");
        };
    }

    private String statusDetail(ProxyEntry proxy) {
        // The first matching case wins: disabled, locked password, cooldown, offline error, then
        // resolved IP and location, testing, online quality and latency, and finally a credentials
        // note.
        if (!proxy.isEnabled()) {
            return Translations.tr("manager.disabled");
        }
        if (proxy.credentialLocked) {
            return Translations.tr("manager.password_locked");
        }
        if (proxy.isCoolingDown()) {
            return Translations.tr("manager.cooldown", proxy.cooldownSeconds());
        }
        if (proxy.status == ProxyStatus.OFFLINE && !proxy.lastError.isBlank()) {
            return proxy.lastError;
        }
        // The group appears as a "group | " prefix only when it is set and not blank.
        String group = proxy.group == null || proxy.group.isBlank() ? "" : proxy.group + " | ";
        if (!proxy.resolvedIp.isBlank() && !proxy.location.isBlank()) {
            return group + proxy.resolvedIp + " - " + proxy.location;
        }
        if (!proxy.resolvedIp.isBlank()) {
            return group + proxy.resolvedIp + " - " + Translations.tr("status.location_pending");
        }
        if (proxy.status == ProxyStatus.TESTING) {
            return group + Translations.tr("status.testing_connection");
        }
        if (proxy.status == ProxyStatus.ONLINE) {
            String latency = proxy.latencyMs >= 0 ? Translations.tr("status.latency", proxy.latencyMs) : Translations.tr("status.ready");
            String reliability = proxy.reliabilityLabel();
            return group + proxy.qualityLabel() + " | " + latency + (reliability.isBlank() ? "" : " | " + reliability);
        }
        return group + proxy.qualityLabel() + " | " + (proxy.hasCredentials() ? Translations.tr("status.auth_saved") : Translations.tr("status.no_auth"));
    }

    private static boolean hit(int mouseX, int mouseY, int x, int y, int w, int h) {
        // The rectangle is half-open: x and y are inside, but x + w and y + h are not, so adjacent
        // rectangles never share a pixel.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private static int clamp(int value, int min, int max) {
        // When min is greater than max, the result is min; for example clamp(5, 0, -1) returns 0.
        return Math.max(min, Math.min(max, value));
    }

    private enum ProxySort {
        NAME("sort.name"),
        LATENCY("sort.latency"),
        QUALITY("sort.quality"),
        GROUP("sort.group"),
        TYPE("sort.type"),
        STATUS("sort.status");

        private final String key;

        ProxySort(String key) {
            this.key = key;
        }

        private String label() {
            return Translations.tr(key);
        }

        private Comparator<ProxyEntry> comparator() {
            // The primary key depends on the chosen sort; the wrapper below adds the shared
            // ordering around it.
            Comparator<ProxyEntry> primary = switch (this) {
                case NAME -> Comparator.comparing(proxy -> proxy.host, String.CASE_INSENSITIVE_ORDER);
                // Proxies with no latency measured (a negative value) are mapped to Long.MAX_VALUE
                // so they sort after every measured one.
                case LATENCY -> Comparator.comparingLong(proxy -> proxy.latencyMs >= 0 ? proxy.latencyMs : Long.MAX_VALUE);
                // Reversed so that the highest quality score comes first.
                case QUALITY -> Comparator.comparingInt(ProxyEntry::qualityScore).reversed();
                case GROUP -> Comparator.comparing(proxy -> proxy.group, String.CASE_INSENSITIVE_ORDER);
                case TYPE -> Comparator.comparing(proxy -> proxy.type.name());
                case STATUS -> Comparator.comparingInt(proxy -> proxy.status.ordinal());
            };
            // Enabled first, then pinned, then the chosen order, then host as tie-breaker
            return Comparator.comparing((ProxyEntry proxy) -> !proxy.isEnabled())
                    .thenComparing(proxy -> !proxy.favorite)
                    .thenComparing(primary)
                    .thenComparing(proxy -> proxy.host, String.CASE_INSENSITIVE_ORDER);
        }

        private ProxySort next() {
            // Wraps around, so STATUS goes back to NAME.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private enum ProxyFilter {
        ALL("filter.all", "filter.all"),
        FAVORITES("filter.favorites", "filter.favorites_short"),
        ONLINE("filter.online", "filter.online"),
        OFFLINE("filter.offline", "filter.offline"),
        UNKNOWN("filter.unknown", "filter.new");

        private final String label;
        private final String buttonLabel;

        ProxyFilter(String label, String buttonLabel) {
            this.label = label;
            this.buttonLabel = buttonLabel;
        }

        private String label() {
            return Translations.tr(label);
        }

        private String buttonLabel() {
            return Translations.tr(buttonLabel);
        }

        /**
         * Wraps around from UNKNOWN back to ALL.
         */
        private ProxyFilter next() {
            ProxyFilter[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    private enum ImportPreset {
        AUTO("Auto", "Preset: Auto", null),
        SOCKS5("S5", "Preset: SOCKS5", ProxyType.SOCKS5),
        HTTP("HTTP", "Preset: HTTP", ProxyType.HTTP),
        SOCKS4("S4", "Preset: SOCKS4", ProxyType.SOCKS4);

        private final String buttonLabel;
        private final String label;
        private final ProxyType forcedType;

        ImportPreset(String buttonLabel, String label, ProxyType forcedType) {
            this.buttonLabel = buttonLabel;
            this.label = label;
            this.forcedType = forcedType;
        }

        private String buttonLabel() {
            // Auto gets a translated button text; the forced types use the fixed short labels
            // given in their constants.
            return forcedType == null ? Translations.tr("import.auto") : buttonLabel;
        }

        private String label() {
            // The label is built from the translated preset text around either the auto label or
            // the forced type's own label.
            return Translations.tr("import.preset", forcedType == null ? Translations.tr("import.auto") : forcedType.label());
        }

        private ProxyType forcedType() {
            return forcedType;
        }

        private String confirmLine() {
            // The line shown in the import dialog states whether types are detected per line or
            // forced to one type.
            return forcedType == null ? Translations.tr("message.import_auto") : Translations.tr("message.import_forced", forcedType.label());
        }

        private ImportPreset next() {
            ImportPreset[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * A click rectangle plus the action to run, recorded while drawing and tested on the next
     * click.
     */
    private record RectButton(int x, int y, int w, int h, Runnable action) {
        boolean hit(int mouseX, int mouseY) {
            return ProxyManagerScreen.hit(mouseX, mouseY, x, y, w, h);
        }
    }

    /**
     * A modal confirmation with two text lines and Cancel and confirm buttons; the action runs
     * only when the user confirms by click or Enter.
     */
    private final class ConfirmDialog {
        private final String title;
        private final String line1;
        private final String line2;
        private final String confirmLabel;
        private final int confirmColor;
        private final Runnable confirmAction;

        private ConfirmDialog(String title, String line1, String line2, String confirmLabel,
                    int confirmColor, Runnable confirmAction) {
            this.title = title;
            this.line1 = line1;
            this.line2 = line2;
            this.confirmLabel = confirmLabel;
            this.confirmColor = confirmColor;
            this.confirmAction = confirmAction;
        }

        private void render(class_332 context, int mouseX, int mouseY) {
            // Darkens the whole screen so the panel behind the dialog reads as inactive.
            context.method_25294(0, 0, field_22789, field_22790, 0xCA000000);
            // This geometry is repeated in mouseClicked; the two copies must stay identical, or
            // clicks miss the drawn buttons.
            int w = Math.min(430, field_22789 - 24);
            int h = 146;
            int x = (field_22789 - w) / 2;
            int y = (field_22790 - h) / 2;
            context.method_25294(x, y, x + w, y + h, PANEL);
            drawFrame(context, x, y, w, h, OUTLINE, 0xFF030405);
            context.method_25294(x + 1, y + 1, x + w - 1, y + 35, HEADER);
            context.method_25294(x + 1, y + 35, x + w - 1, y + 36, ACCENT_DARK);
            context.method_25303(field_22793, title, x + 14, y + 13, TEXT_PRIMARY);
            drawTrimmed(context, line1, x + 16, y + 53, w - 32, TEXT_PRIMARY);
            drawTrimmed(context, line2, x + 16, y + 70, w - 32, TEXT_MUTED);
            // Example: w 430 gives buttonW (430 - 38) / 2 = 196, so Cancel covers x + 14..209 and
            // confirm covers x + 220..415, with 10 pixels between them.
            int buttonW = (w - 38) / 2;
            drawDialogButton(context, mouseX, mouseY, x + 14, y + h - 39, buttonW, 26,
                    Translations.tr("common.cancel"), TEXT_PRIMARY);
            drawDialogButton(context, mouseX, mouseY, x + 24 + buttonW, y + h - 39, buttonW, 26,
                    confirmLabel, confirmColor);
        }

        private boolean mouseClicked(int mouseX, int mouseY) {
            int w = Math.min(430, field_22789 - 24);
            int h = 146;
            int x = (field_22789 - w) / 2;
            int y = (field_22790 - h) / 2;
            int buttonW = (w - 38) / 2;
            // Cancel only closes the dialog, without running the action.
            if (hit(mouseX, mouseY, x + 14, y + h - 39, buttonW, 26)) {
                confirmDialog = null;
                return true;
            }
            if (hit(mouseX, mouseY, x + 24 + buttonW, y + h - 39, buttonW, 26)) {
                confirm();
                return true;
            }
            // A click inside the dialog but on neither button does nothing; the screen consumes
            // every click while the dialog is open in any case.
            return hit(mouseX, mouseY, x, y, w, h);
        }

        private void confirm() {
            // The action runs first and the dialog is closed afterwards, so the action sees the
            // dialog still set.
            confirmAction.run();
            confirmDialog = null;
        }

        private void drawDialogButton(class_332 context, int mouseX, int mouseY, int x, int y,
                    int w, int h, String label, int textColor) {
            // The top edge and the label use the colour passed in, so the confirm button can stand
            // out in red or green.
            boolean hovered = hit(mouseX, mouseY, x, y, w, h);
            context.method_25294(x, y, x + w, y + h, HEADER);
            context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, hovered ? BUTTON_HOVER : BUTTON);
            context.method_25294(x + 1, y + 1, x + w - 1, y + 2, hovered ? textColor : OUTLINE);
            context.method_25294(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF06080C);
            context.method_25300(field_22793, label, x + w / 2, y + (h - 8) / 2, textColor);
        }

    }

    /**
     * A modal form for one proxy with five text fields and a type toggle; each field keeps its own
     * caret, selection anchor and scroll position, and the editor owns its own hit testing and
     * text editing.
     */
    private final class ProxyEditor {
        private final ProxyEntry editing;
        /**
         * The field order is fixed and is relied on by index elsewhere: 0 host, 1 port (digits
         * only), 2 user, 3 password (masked), 4 group.
         */
        private final String[] labels = {Translations.tr("editor.host"), Translations.tr("editor.port"), Translations.tr("editor.user"), Translations.tr("editor.password"), Translations.tr("editor.group")};
        private final String[] values = new String[5];
        /**
         * The selection of a field is the range between its caret (cursors) and its anchor
         * (anchors); if the two are equal, there is no selection.
         */
        private final int[] cursors = new int[5];
        private final int[] anchors = new int[5];
        /**
         * Index of the first character shown in each field, moved by ensureCursorVisible so the
         * caret stays in view.
         */
        private final int[] viewStarts = new int[5];
        private ProxyType type;
        private int activeField;
        private boolean dragging;

        private ProxyEditor(ProxyEntry editing) {
            this.editing = editing;
            // A new proxy starts as SOCKS5 on port 1080 in the group "Default"; an existing one is
            // copied into the fields.
            this.type = editing == null ? ProxyType.SOCKS5 : editing.type;
            this.values[0] = editing == null ? "" : editing.host;
            this.values[1] = editing == null ? "1080" : Integer.toString(editing.port);
            this.values[2] = editing == null ? "" : editing.username;
            this.values[3] = editing == null ? "" : editing.password;
            this.values[4] = editing == null ? "Default" : editing.group;
            // Each field starts with the caret at the end of its text and no selection.
            for (int i = 0; i < values.length; i++) {
                cursors[i] = values[i].length();
                anchors[i] = cursors[i];
            }
        }

        private void render(class_332 context, int mouseX, int mouseY) {
            context.method_25294(0, 0, field_22789, field_22790, 0xC9000000);
            // The same width, height and centring are repeated in mouseClicked and mouseDragged,
            // and all three must stay identical.
            int w = Math.min(390, field_22789 - 24);
            int h = 244;
            int x = (field_22789 - w) / 2;
            int y = (field_22790 - h) / 2;
            context.method_25294(x, y, x + w, y + h, PANEL);
            drawFrame(context, x, y, w, h, OUTLINE, 0xFF030405);
            context.method_25294(x + 1, y + 1, x + w - 1, y + 34, HEADER);
            context.method_25294(x + 1, y + 34, x + w - 1, y + 35, ACCENT_DARK);
            context.method_25303(field_22793, editing == null ? Translations.tr("editor.new") : Translations.tr("editor.edit"), x + 14, y + 13, TEXT_PRIMARY);
            drawTypeButton(context, mouseX, mouseY, x + 12, y + 46, w - 24, 24);
            for (int i = 0; i < values.length; i++) {
                // Fields are stacked 25 pixels apart starting 79 pixels below the top, with labels
                // on the left and inputs starting 76 pixels in.
                int fieldY = y + 79 + i * 25;
                context.method_25303(field_22793, labels[i], x + 15, fieldY + 7, TEXT_MUTED);
                drawField(context, x + 76, fieldY, w - 91, 20, i);
            }
            // These buttons also add entries to buttons, but while the editor is open its own
            // mouseClicked handles clicks.
            drawButton(context, mouseX, mouseY, x + 12, y + h - 36, (w - 32) / 2, 26, Translations.tr("common.save"), this::save);
            drawButton(context, mouseX, mouseY, x + 20 + (w - 32) / 2, y + h - 36, (w - 32) / 2, 26, Translations.tr("common.cancel"), () -> editor = null);
        }

        private void drawTypeButton(class_332 context, int mouseX, int mouseY, int x, int y, int w, int h) {
            boolean hovered = hit(mouseX, mouseY, x, y, w, h);
            context.method_25294(x, y, x + w, y + h, 0xFF050608);
            context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, hovered ? BUTTON_HOVER : BUTTON);
            context.method_25294(x + 1, y + 1, x + w - 1, y + 2, hovered ? ACCENT : OUTLINE);
            context.method_25300(field_22793, Translations.tr("editor.type", type.label()), x + w / 2, y + 8, TEXT_PRIMARY);
        }

        private void drawField(class_332 context, int x, int y, int w, int h, int field) {
            // Only the active field gets the highlighted fill, the accent top edge, the selection
            // and the caret.
            boolean active = field == activeField;
            context.method_25294(x, y, x + w, y + h, 0xFF050608);
            context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, active ? FIELD_ACTIVE : FIELD);
            context.method_25294(x + 1, y + 1, x + w - 1, y + 2, active ? ACCENT : OUTLINE);

            String full = displayValue(field);
            // The view is scrolled before slicing so that the text shown always contains the
            // caret.
            ensureCursorVisible(field, w - 8);
            int viewStart = viewStarts[field];
            // The visible text starts at viewStart and is cut to the inner width (w - 8);
            // visibleEnd is its end index in the full string.
            String visible = field_22793.method_27523(full.substring(viewStart), w - 8);
            int visibleEnd = viewStart + visible.length();

            if (active && hasSelection(field)) {
                // Clamping the selection to the visible window keeps the highlight inside the
                // field when the selection extends past the edges.
                int start = clamp(selectionStart(field), viewStart, visibleEnd);
                int end = clamp(selectionEnd(field), viewStart, visibleEnd);
                if (end > start) {
                    int sx = x + 4 + field_22793.method_1727(full.substring(viewStart, start));
                    int ex = x + 4 + field_22793.method_1727(full.substring(viewStart, end));
                    context.method_25294(sx, y + 3, Math.min(ex, x + w - 4), y + h - 3, SELECTION);
                }
            }

            context.method_25303(field_22793, visible, x + 4, y + 5, TEXT_PRIMARY);

            // The caret is drawn only when its index is inside the visible window.
            if (active && cursors[field] >= viewStart && cursors[field] <= visibleEnd) {
                int cursorX = x + 4 + field_22793.method_1727(full.substring(viewStart, cursors[field]));
                context.method_25294(cursorX, y + 3, cursorX + 1, y + h - 3, 0xFFEDEFF3);
            }
        }

        private boolean mouseClicked(int mouseX, int mouseY) {
            int w = Math.min(390, field_22789 - 24);
            int h = 244;
            int x = (field_22789 - w) / 2;
            int y = (field_22790 - h) / 2;
            int buttonW = (w - 32) / 2;
            // Save, Cancel and the type toggle are checked before the fields; the type toggle
            // cycles through ProxyType values.
            if (hit(mouseX, mouseY, x + 12, y + h - 36, buttonW, 26)) {
                save();
                return true;
            }
            if (hit(mouseX, mouseY, x + 20 + buttonW, y + h - 36, buttonW, 26)) {
                editor = null;
                return true;
            }
            if (hit(mouseX, mouseY, x + 12, y + 46, w - 24, 24)) {
                type = type.next();
                return true;
            }
            for (int i = 0; i < values.length; i++) {
                int fieldX = x + 76;
                int fieldY = y + 79 + i * 25;
                if (hit(mouseX, mouseY, fieldX, fieldY, w - 91, 20)) {
                    activeField = i;
                    // A click activates the field, moves the caret to the clicked character,
                    // clears any selection and starts a drag.
                    setCursor(i, indexAt(i, mouseX, fieldX, w - 91), false);
                    dragging = true;
                    return true;
                }
            }
            // Missing every control still reports whether the click was inside the editor; the
            // screen consumes the click either way.
            return hit(mouseX, mouseY, x, y, w, h);
        }

        private boolean mouseDragged(int mouseX, int mouseY) {
            // Drags that did not start on a field are consumed without effect.
            if (!dragging) {
                return true;
            }
            int w = Math.min(390, field_22789 - 24);
            int x = (field_22789 - w) / 2;
            // The anchor stays where the click put it and only the caret follows the mouse, which
            // selects the text in between.
            setCursor(activeField, indexAt(activeField, mouseX, x + 76, w - 91), true);
            return true;
        }

        private void mouseReleased() {
            dragging = false;
        }

        private boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                editor = null;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                save();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_TAB) {
                // Shift+Tab steps backward, wrapping around: from field 0, (0 + 5 - 1) % 5 = 4
                // selects the group field.
                activeField = hasShift(modifiers) ? (activeField + values.length - 1) % values.length : (activeField + 1) % values.length;
                clearSelection(activeField);
                return true;
            }
            if (isSelectAll(keyCode, modifiers)) {
                // Select all puts the anchor at the start and the caret at the end of the active
                // field.
                anchors[activeField] = 0;
                cursors[activeField] = values[activeField].length();
                return true;
            }
            if (isCopy(keyCode, modifiers)) {
                copySelection();
                return true;
            }
            if (isCut(keyCode, modifiers)) {
                // Cut copies first and then removes the same range; with no selection, both steps
                // do nothing.
                copySelection();
                deleteSelection();
                return true;
            }
            if (isPaste(keyCode, modifiers) && field_22787 != null) {
                // Pasted text goes through insertText, so the port field keeps only the digits.
                insertText(field_22787.field_1774.method_1460());
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                backspace();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_DELETE) {
                delete();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_LEFT) {
                // Ctrl or Cmd jumps to the start; otherwise the caret moves one character left,
                // and setCursor keeps it at 0 or above; Shift extends the selection.
                int next = hasCtrlOrCmd(modifiers) ? 0 : cursors[activeField] - 1;
                setCursor(activeField, next, hasShift(modifiers));
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_RIGHT) {
                int next = hasCtrlOrCmd(modifiers) ? values[activeField].length() : cursors[activeField] + 1;
                setCursor(activeField, next, hasShift(modifiers));
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_HOME) {
                setCursor(activeField, 0, hasShift(modifiers));
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_END) {
                setCursor(activeField, values[activeField].length(), hasShift(modifiers));
                return true;
            }
            // Every other key is consumed, so nothing typed in the editor reaches the list behind
            // it.
            return true;
        }

        private void charTyped(char chr) {
            // Control characters are ignored; they are handled as key presses.
            if (Character.isISOControl(chr)) {
                return;
            }
            String text = Character.toString(chr);
            // Character.isDigit also accepts digits from other scripts; insertText then strips
            // anything outside 0-9, so such characters insert nothing.
            if (activeField == 1 && !text.chars().allMatch(Character::isDigit)) {
                return;
            }
            insertText(text);
        }

        private boolean hasCtrlOrCmd(int modifiers) {
            return (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 || (modifiers & GLFW.GLFW_MOD_SUPER) != 0;
        }

        private boolean hasShift(int modifiers) {
            return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        }

        private boolean isSelectAll(int keyCode, int modifiers) {
            return hasCtrlOrCmd(modifiers) && keyCode == GLFW.GLFW_KEY_A;
        }

        private boolean isCopy(int keyCode, int modifiers) {
            return hasCtrlOrCmd(modifiers) && keyCode == GLFW.GLFW_KEY_C;
        }

        private boolean isCut(int keyCode, int modifiers) {
            return hasCtrlOrCmd(modifiers) && keyCode == GLFW.GLFW_KEY_X;
        }

        private boolean isPaste(int keyCode, int modifiers) {
            return hasCtrlOrCmd(modifiers) && keyCode == GLFW.GLFW_KEY_V;
        }

        private void insertText(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            // The port field only accepts digits
            if (activeField == 1) {
                // Example: pasting "80a80" into the port field inserts "8080", and pasting "abc"
                // inserts nothing.
                text = text.replaceAll("[^0-9]", "");
                if (text.isEmpty()) {
                    return;
                }
            }
            // Any selected text is replaced: with "abcdef", anchor 1 and caret 4, "bcd" is
            // removed, giving "aef" with the caret at 1, and typing "X" then gives "aXef" with the
            // caret at 2.
            deleteSelection();
            int cursor = cursors[activeField];
            values[activeField] = values[activeField].substring(0, cursor) + text + values[activeField].substring(cursor);
            setCursor(activeField, cursor + text.length(), false);
        }

        private void backspace() {
            // With a selection, Backspace removes only the selection; otherwise it removes the
            // character before the caret, and does nothing at index 0.
            if (deleteSelection()) {
                return;
            }
            int cursor = cursors[activeField];
            if (cursor <= 0) {
                return;
            }
            values[activeField] = values[activeField].substring(0, cursor - 1) + values[activeField].substring(cursor);
            setCursor(activeField, cursor - 1, false);
        }

        private void delete() {
            if (deleteSelection()) {
                return;
            }
            int cursor = cursors[activeField];
            if (cursor >= values[activeField].length()) {
                return;
            }
            values[activeField] = values[activeField].substring(0, cursor) + values[activeField].substring(cursor + 1);
            // Delete removes the character after the caret, so the caret index stays where it was.
            setCursor(activeField, cursor, false);
        }

        private boolean deleteSelection() {
            // Returns whether text was removed, which lets backspace and delete skip their
            // single-character step.
            if (!hasSelection(activeField)) {
                return false;
            }
            int start = selectionStart(activeField);
            int end = selectionEnd(activeField);
            values[activeField] = values[activeField].substring(0, start) + values[activeField].substring(end);
            setCursor(activeField, start, false);
            return true;
        }

        private void copySelection() {
            if (field_22787 == null || !hasSelection(activeField)) {
                return;
            }
            // The copy is taken from the real value, not the masked one, so a selected password is
            // copied in clear text.
            field_22787.field_1774.method_1455(values[activeField].substring(selectionStart(activeField), selectionEnd(activeField)));
        }

        private void clearSelection(int field) {
            // Collapses the selection onto the caret, first clamping the caret in case the text
            // got shorter.
            int cursor = clamp(cursors[field], 0, values[field].length());
            cursors[field] = cursor;
            anchors[field] = cursor;
        }

        private void setCursor(int field, int cursor, boolean extend) {
            // Every caret move is clamped to 0..length; when extend is false the anchor follows
            // the caret, which clears the selection.
            cursor = clamp(cursor, 0, values[field].length());
            cursors[field] = cursor;
            if (!extend) {
                anchors[field] = cursor;
            }
        }

        private boolean hasSelection(int field) {
            return cursors[field] != anchors[field];
        }

        private int selectionStart(int field) {
            return Math.min(cursors[field], anchors[field]);
        }

        private int selectionEnd(int field) {
            return Math.max(cursors[field], anchors[field]);
        }

        private String displayValue(int field) {
            // The password field is masked
            return field == 3 && !values[field].isEmpty() ? "*".repeat(values[field].length()) : values[field];
        }

        private int indexAt(int field, int mouseX, int fieldX, int fieldW) {
            String full = displayValue(field);
            // The caret goes before the first character whose right edge is past the click, so a
            // click inside a character puts it on that character's left; for example, with 6-pixel
            // characters, a click 13 pixels in gives viewStart + 2.
            int viewStart = clamp(viewStarts[field], 0, full.length());
            int relativeX = clamp(mouseX - fieldX - 4, 0, fieldW - 8);
            int best = viewStart;
            for (int i = viewStart; i <= full.length(); i++) {
                int widthToIndex = field_22793.method_1727(full.substring(viewStart, i));
                if (relativeX < widthToIndex) {
                    return Math.max(viewStart, i - 1);
                }
                best = i;
            }
            return best;
        }

        private void ensureCursorVisible(int field, int width) {
            String full = displayValue(field);
            // Three steps: jump left if the caret is before the view, advance while the text from
            // the view to the caret is wider than width - 2, then step back while one more
            // character on the left still fits.
            int cursor = clamp(cursors[field], 0, full.length());
            viewStarts[field] = clamp(viewStarts[field], 0, full.length());

            if (cursor < viewStarts[field]) {
                viewStarts[field] = cursor;
            }

            // Example: a 40-character host with the caret at the end scrolls until the tail fits,
            // so the caret stays at the right edge.
            while (viewStarts[field] < cursor && field_22793.method_1727(full.substring(viewStarts[field], cursor)) > width - 2) {
                viewStarts[field]++;
            }

            // This step pulls the view back left after text is deleted, so no blank space is left
            // at the start of a scrolled field.
            while (viewStarts[field] > 0 && field_22793.method_1727(full.substring(viewStarts[field] - 1, cursor)) <= width - 2) {
                viewStarts[field]--;
            }
        }

        private void save() {
            try {
                // An empty port, or one beyond the int range, throws NumberFormatException and
                // leads to the port message below; a minus sign cannot be typed into the field.
                int port = Integer.parseInt(values[1]);
                // When validation fails the editor stays open and the entry is left unchanged.
                if (!new ProxyEntry(type, values[0].trim(), port, "", "").isValid()) {
                    message = Translations.tr("manager.proxy_invalid");
                    return;
                }
                // An existing entry is changed in place, so its position in the manager's list
                // stays the same.
                ProxyEntry proxy = editing == null ? new ProxyEntry() : editing;
                proxy.type = type;
                proxy.host = values[0].trim();
                proxy.port = port;
                proxy.username = values[2];
                // When the password is locked and the field is left empty, the stored password is
                // kept; typing anything replaces it.
                if (!proxy.credentialLocked || !values[3].isEmpty()) {
                    proxy.setPassword(values[3]);
                }
                proxy.group = values[4].trim();
                // Auth is turned on exactly when credentials are present after the update.
                proxy.useAuth = proxy.hasCredentials();
                // Old test results are cleared because the host, port or type may have changed;
                // the proxy shows as new until it is tested again.
                proxy.status = ProxyStatus.UNKNOWN;
                proxy.latencyMs = -1;
                proxy.lastError = "";
                proxy.sanitize();
                // A new entry is handed to the manager to add, while an edited one is only saved.
                if (editing == null) {
                    manager.add(proxy);
                } else {
                    manager.save();
                }
                message = editing == null ? Translations.tr("manager.proxy_added") : Translations.tr("manager.proxy_saved");
                editor = null;
            } catch (NumberFormatException ignored) {
                message = Translations.tr("manager.port_invalid");
            }
        }
    }
}
