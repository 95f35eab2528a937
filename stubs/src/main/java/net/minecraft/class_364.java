// Stand-in for Minecraft's class_364 (Element): mouse, key and focus callbacks, all doing nothing by default.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25402(class_11909 click, boolean doubled) {
        return method_25402(click.comp_4798(), click.comp_4799(), click.button());
    }

    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    default boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return method_25403(click.comp_4798(), click.comp_4799(), click.button(), deltaX, deltaY);
    }

    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25406(class_11909 click) {
        return method_25406(click.comp_4798(), click.comp_4799(), click.button());
    }

    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    default void method_25365(boolean focused) {
    }

    default boolean method_25370() {
        return false;
    }

    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }
}
