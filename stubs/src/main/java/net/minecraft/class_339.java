// Stand-in for Minecraft's class_339 (ClickableWidget): a rectangle with a message that can be clicked and drawn.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {
    private int x;
    private int y;
    protected int field_22758;
    protected int field_22759;
    protected boolean field_22762;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private class_2561 message;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            return;
        }
        field_22762 = mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected abstract void method_47399(class_6382 builder);

    /**
     * Empty here; in Minecraft this adds the widget's title and usage hints to the narration
     * builder.
     */
    protected void method_37021(class_6382 builder) {
    }

    public void method_25348(class_11909 click, boolean doubled) {
    }

    /**
     * Unlike Minecraft's ClickableWidget, a left click here plays no button sound before calling
     * method_25348.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && field_22763 && method_25405(mouseX, mouseY)) {
            method_25348(new class_11909(mouseX, mouseY, button), false);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_55442() {
        return x + field_22758;
    }

    public int method_55443() {
        return y + field_22759;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public void method_25358(int width) {
        this.field_22758 = width;
    }

    public int method_25368() {
        return field_22758;
    }

    public int method_25364() {
        return field_22759;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }
}
