// Stand-in for Minecraft's class_4068 (Drawable): something a screen draws each frame.
package net.minecraft;

public interface class_4068 {
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
