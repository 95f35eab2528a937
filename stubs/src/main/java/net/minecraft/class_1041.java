// Stand-in for Minecraft's class_1041 (Window): the fixed 854x480 game window at GUI scale 1.
package net.minecraft;

public class class_1041 {
    private final int width;
    private final int height;

    class_1041(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_4486() {
        return width;
    }

    public int method_4502() {
        return height;
    }
}
