// Stand-in for Minecraft's class_350 (EntryListWidget): a scrollable list of rows, 220 wide and
// centred; a click selects a row, a second click on it within 300 ms counts as a double click.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_350<E> extends class_339 {
    private static final int ROW_WIDTH = 220;

    protected final class_310 field_22740;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private int scroll;
    private E lastClicked;
    private long lastClickTime;

    public class_350(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43470(""));
        this.field_22740 = client;
        this.itemHeight = itemHeight;
    }

    protected abstract void renderEntry(class_332 context, E entry, int x, int y, int width, int height, boolean hovered);

    protected void entryClicked(E entry, boolean doubled) {
    }

    public List<E> method_25396() {
        return entries;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    // Left edge of the rows.
    protected int rowLeft() {
        return method_46426() + method_25368() / 2 - ROW_WIDTH / 2;
    }

    // Right edge of the rows.
    public int method_31383() {
        return rowLeft() + ROW_WIDTH;
    }

    protected int method_25337(int index) {
        return method_46427() + 4 + (index - scroll) * itemHeight;
    }

    protected int method_25319(int index) {
        return method_25337(index) + itemHeight - 4;
    }

    private int maxScroll() {
        int visibleRows = Math.max(1, (method_25364() - 4) / itemHeight);
        return Math.max(0, entries.size() - visibleRows);
    }

    private boolean inside(double x, double y) {
        return x >= method_46426() && x < method_55442() && y >= method_46427() && y < method_55443();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        scroll = Math.min(scroll, maxScroll());
        context.method_25294(method_46426(), method_46427(), method_55442(), method_55443(), 0x66000000);
        int left = rowLeft();
        int right = method_31383();
        for (int i = scroll; i < entries.size(); i++) {
            int top = method_25337(i);
            int bottom = method_25319(i);
            // Rows that would pass the bottom edge are left out; Minecraft's list instead clips
            // partly visible rows and also draws a scrollbar.
            if (bottom > method_55443()) {
                break;
            }
            E entry = entries.get(i);
            if (entry == selected) {
                context.method_25294(left - 2, top - 2, right + 2, bottom + 2, 0xFFA0A0A0);
                context.method_25294(left - 1, top - 1, right + 1, bottom + 1, 0xFF000000);
            }
            boolean hovered = mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
            renderEntry(context, entry, left, top, ROW_WIDTH, bottom - top, hovered);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        if (button != 0 || !field_22764 || !inside(x, y) || x < rowLeft() || x >= method_31383()) {
            return false;
        }
        for (int i = scroll; i < entries.size(); i++) {
            if (method_25319(i) > method_55443()) {
                break;
            }
            if (y >= method_25337(i) && y < method_25319(i)) {
                E entry = entries.get(i);
                long now = System.currentTimeMillis();
                boolean doubled = entry == lastClicked && now - lastClickTime < 300;
                lastClicked = doubled ? null : entry;
                lastClickTime = now;
                selected = entry;
                entryClicked(entry, doubled);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        if (!inside(x, y) || vertical == 0) {
            return false;
        }
        // Scrolls by one whole row per wheel event, whatever its amount; Minecraft's list scrolls
        // by pixels, half a row height times the wheel amount.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(vertical)));
        return true;
    }
}
