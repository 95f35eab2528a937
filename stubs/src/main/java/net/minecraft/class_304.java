// Stand-in for Minecraft's class_304 (KeyBinding): a key whose presses in game (no screen shown) are counted.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final int code;
    private int presses;

    public class_304(String id, class_3675.class_307 type, int code, String category) {
        this.code = code;
        ALL.add(this);
    }

    /** Called by the client on the game thread for a key pressed while no screen is shown. */
    static void onKeyPressed(int keyCode) {
        for (class_304 binding : ALL) {
            if (binding.code == keyCode) {
                binding.presses++;
            }
        }
    }

    public boolean method_1436() {
        if (presses > 0) {
            presses--;
            return true;
        }
        return false;
    }

    public class_2561 method_16007() {
        boolean printable = (code >= '0' && code <= '9') || (code >= 'A' && code <= 'Z');
        return class_2561.method_43470(printable ? String.valueOf((char) code) : "Key " + code);
    }
}
