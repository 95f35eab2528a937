// Stand-in for Minecraft's class_437 (Screen): a full-window screen with children, focus, Escape and Tab handling.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public abstract class class_437 implements class_4069, class_4068 {
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    protected final class_2561 field_22785;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Called by the client when the screen is shown: sets the size, drops old children and runs method_25426. */
    public void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        drawables.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        if (child instanceof class_4068 drawable) {
            drawables.add(drawable);
        }
        return child;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // A solid fill in this stub, unlike the real screen's background.
        context.method_25294(0, 0, field_22789, field_22790, 0xFF101010);
        for (class_4068 drawable : List.copyOf(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    @Override
    public List<? extends class_364> method_25396() {
        return children;
    }

    @Override
    public class_364 method_25399() {
        return focused;
    }

    @Override
    public void method_25395(class_364 element) {
        if (focused == element) {
            return;
        }
        if (focused != null) {
            focused.method_25365(false);
        }
        focused = element;
        if (element != null) {
            element.method_25365(true);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            return cycleFocus((modifiers & GLFW.GLFW_MOD_SHIFT) != 0);
        }
        return class_4069.super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Tab moves only among visible text fields in this stub, unlike the real screen, which moves
     * through every focusable widget, buttons included.
     */
    private boolean cycleFocus(boolean backwards) {
        List<class_342> fields = new ArrayList<>();
        for (class_364 child : children) {
            if (child instanceof class_342 field && field.field_22764) {
                fields.add(field);
            }
        }
        if (fields.isEmpty()) {
            return false;
        }
        int index = fields.indexOf(focused);
        int next = index < 0 ? (backwards ? fields.size() - 1 : 0)
                : Math.floorMod(index + (backwards ? -1 : 1), fields.size());
        method_25395(fields.get(next));
        return true;
    }
}
