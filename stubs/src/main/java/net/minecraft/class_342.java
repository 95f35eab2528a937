// Stand-in for Minecraft's class_342 (TextFieldWidget): a one-line text field with caret, selection and clipboard keys.
package net.minecraft;

import java.util.function.Predicate;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private final class_327 renderer;
    private String text = "";
    private int maxLength = 32;
    private Predicate<String> predicate = value -> true;
    private int cursor;
    private int anchor;
    private int firstVisible;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.renderer = renderer;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            setText(text.substring(0, maxLength));
        }
    }

    public void method_1852(String value) {
        if (!predicate.test(value)) {
            return;
        }
        setText(value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    public String method_1882() {
        return text;
    }

    public void method_1890(Predicate<String> predicate) {
        this.predicate = predicate;
    }

    private void setText(String value) {
        text = value;
        cursor = text.length();
        anchor = cursor;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !method_25405(mouseX, mouseY)) {
            return false;
        }
        int index = firstVisible;
        int textX = method_46426() + 4;
        while (index < text.length()
                && textX + renderer.method_1727(text.substring(firstVisible, index + 1)) <= mouseX) {
            index++;
        }
        cursor = index;
        anchor = index;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || !field_22764) {
            return false;
        }
        boolean ctrl = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if (ctrl && keyCode == GLFW.GLFW_KEY_A) {
            anchor = 0;
            cursor = text.length();
        } else if (ctrl && keyCode == GLFW.GLFW_KEY_C) {
            class_310.method_1551().field_1774.method_1455(selected());
        } else if (ctrl && keyCode == GLFW.GLFW_KEY_X) {
            class_310.method_1551().field_1774.method_1455(selected());
            write("");
        } else if (ctrl && keyCode == GLFW.GLFW_KEY_V) {
            write(class_310.method_1551().field_1774.method_1460());
        } else if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            erase(-1);
        } else if (keyCode == GLFW.GLFW_KEY_DELETE) {
            erase(1);
        } else if (keyCode == GLFW.GLFW_KEY_LEFT) {
            moveCursor(cursor > 0 ? cursor - 1 : 0, shift);
        } else if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            moveCursor(Math.min(text.length(), cursor + 1), shift);
        } else if (keyCode == GLFW.GLFW_KEY_HOME) {
            moveCursor(0, shift);
        } else if (keyCode == GLFW.GLFW_KEY_END) {
            moveCursor(text.length(), shift);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Only ISO control characters are refused here; Minecraft's own character check also
        // refuses the section sign.
        if (!method_25370() || !field_22764 || Character.isISOControl(chr)) {
            return false;
        }
        write(String.valueOf(chr));
        return true;
    }

    private String selected() {
        return text.substring(Math.min(cursor, anchor), Math.max(cursor, anchor));
    }

    private void moveCursor(int position, boolean select) {
        cursor = position;
        if (!select) {
            anchor = position;
        }
    }

    /** Replaces the selection with the given text, cut to the max length; ignored if the predicate refuses it. */
    private boolean write(String input) {
        StringBuilder clean = new StringBuilder();
        input.codePoints().filter(c -> !Character.isISOControl(c)).forEach(clean::appendCodePoint);
        int start = Math.min(cursor, anchor);
        int end = Math.max(cursor, anchor);
        int room = maxLength - (text.length() - (end - start));
        String inserted = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String value = text.substring(0, start) + inserted + text.substring(end);
        if (!predicate.test(value)) {
            return false;
        }
        text = value;
        cursor = start + inserted.length();
        anchor = cursor;
        return true;
    }

    private void erase(int direction) {
        if (cursor != anchor) {
            write("");
            return;
        }
        int other = cursor + direction;
        if (other >= 0 && other <= text.length()) {
            anchor = other;
            if (!write("")) {
                anchor = cursor;
            }
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int inner = field_22758 - 8;
        // Border and background are plain filled rectangles here, while Minecraft draws the text
        // field with its textures.
        context.method_25294(x, y, method_55442(), method_55443(), method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, method_55442() - 1, method_55443() - 1, 0xFF000000);

        // Scroll so that the caret stays visible.
        firstVisible = Math.min(firstVisible, text.length());
        if (cursor < firstVisible) {
            firstVisible = cursor;
        }
        while (firstVisible < cursor && renderer.method_1727(text.substring(firstVisible, cursor)) > inner) {
            firstVisible++;
        }
        String visible = renderer.method_27523(text.substring(firstVisible), inner);
        int textX = x + 4;
        int textY = y + (field_22759 - 8) / 2;
        int start = Math.max(Math.min(cursor, anchor), firstVisible);
        int end = Math.min(Math.max(cursor, anchor), firstVisible + visible.length());
        if (method_25370() && start < end) {
            context.method_25294(textX + renderer.method_1727(text.substring(firstVisible, start)), textY - 1,
                    textX + renderer.method_1727(text.substring(firstVisible, end)), textY + 10, 0xFF2850B0);
        }
        context.method_25303(renderer, visible, textX, textY, field_22763 ? 0xFFE0E0E0 : 0xFF707070);
        if (method_25370() && (System.currentTimeMillis() / 500) % 2 == 0 && cursor <= firstVisible + visible.length()) {
            int caretX = textX + renderer.method_1727(text.substring(firstVisible, cursor));
            context.method_25294(caretX, textY - 1, caretX + 1, textY + 10, 0xFFD0D0D0);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        // Nothing is narrated here; Minecraft's text field narrates its current text as an edit
        // box.
        method_37021(builder);
    }
}
