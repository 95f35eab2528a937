// Stand-in for Minecraft's class_4185 (ButtonWidget): a plain grey button that runs an action when clicked.
package net.minecraft;

public class class_4185 extends class_339 {
    private final Runnable onPress;

    public class_4185(int x, int y, int width, int height, class_2561 message, Runnable onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        // Flat filled rectangles in this stub, unlike the real button, which draws a textured
        // sprite.
        context.method_25294(x, y, method_55442(), method_55443(), field_22762 && field_22763 ? 0xFFFFFFFF : 0xFF000000);
        context.method_25294(x + 1, y + 1, method_55442() - 1, method_55443() - 1,
                !field_22763 ? 0xFF2C2C2C : field_22762 ? 0xFF7A7A7A : 0xFF5C5C5C);
        context.method_27534(class_310.method_1551().field_1772, method_25369(), x + field_22758 / 2,
                y + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        onPress.run();
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
