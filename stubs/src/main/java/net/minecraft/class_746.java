// Stand-in for Minecraft's class_746 (ClientPlayerEntity): the player in game; chat and overlay messages.
package net.minecraft;

public class class_746 {
    volatile String message;
    volatile boolean overlay;
    volatile long messageUntil;

    public class_746(class_310 client) {
    }

    public void method_7353(class_2561 text, boolean overlay) {
        String shown = text.getString();
        System.out.println((overlay ? "[OVERLAY] " : "[CHAT] ") + shown);
        this.overlay = overlay;
        this.message = shown;
        this.messageUntil = System.currentTimeMillis() + 5000L;
    }
}
