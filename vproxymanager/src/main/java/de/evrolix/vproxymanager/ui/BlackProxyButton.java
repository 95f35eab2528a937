/*
 * A clickable widget that draws its own bordered body and centred label and sends every click path
 * to one action. method_48579 picks the fill, top line and side stripe colours from field_22762,
 * and the bottom line and text colour from field_22763. method_25348, onClick and mouseClicked all
 * go through runAction, which runs the action only while field_22763 is true.
 */
package de.evrolix.vproxymanager.ui;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

public final class BlackProxyButton extends class_339 {
    /**
     * Given at construction; runAction is its only caller.
     */
    private final Runnable action;

    public BlackProxyButton(int x, int y, int width, int height, class_2561 message, Runnable action) {
        super(x, y, width, height, message);
        this.action = action;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        int x = method_46426();
        int y = method_46427();
        int right = method_55442();
        int bottom = method_55443();
        int fill = field_22762 ? 0xF01B2430 : 0xF011161D;
        int top = field_22762 ? 0xFF6EA8FF : 0xFF2D3440;
        int bottomLine = field_22763 ? 0xFF05070A : 0xFF080A0E;

        context.method_25294(x, y, right, bottom, 0xFF05070A);
        context.method_25294(x + 1, y + 1, right - 1, bottom - 1, fill);
        context.method_25294(x + 1, y + 1, right - 1, y + 2, top);
        context.method_25294(x + 1, bottom - 2, right - 1, bottom - 1, bottomLine);
        // The side stripe is 3 pixels wide between x+2 and x+5, inset 2 pixels from the top and
        // bottom.
        context.method_25294(x + 2, y + 2, x + 5, bottom - 2, field_22762 ? 0xFF47E58F : 0xFF18243A);

        int color = field_22763 ? 0xFFF3F5F7 : 0xFF7F8794;
        class_310 minecraft = class_310.method_1551();
        // The label is centred using an 8-pixel text height, so a 20-pixel-tall widget draws it at
        // y+6.
        context.method_27534(
                minecraft.field_1772,
                method_25369(),
                x + field_22758 / 2,
                y + (field_22759 - 8) / 2,
                color
        );
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        runAction();
    }

    public void onClick(double mouseX, double mouseY) {
        runAction();
    }

    /**
     * Only button 0 inside the bounds runs the action and returns true; any other button or a miss
     * returns false without running anything.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && hit(mouseX, mouseY)) {
            runAction();
            return true;
        }
        return false;
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }

    private void runAction() {
        if (field_22763) {
            action.run();
        }
    }

    /**
     * Half-open bounds, so a point at method_55442 or method_55443 counts as outside.
     */
    private boolean hit(double mouseX, double mouseY) {
        return mouseX >= method_46426()
                && mouseX < method_55442()
                && mouseY >= method_46427()
                && mouseY < method_55443();
    }
}
