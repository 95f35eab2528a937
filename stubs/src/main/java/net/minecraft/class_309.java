// Stand-in for Minecraft's class_309 (Keyboard): the clipboard, through AWT or an in-memory string when headless.
package net.minecraft;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

public class class_309 {
    private volatile String memory = "";

    public String method_1460() {
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                return data == null ? "" : data.toString();
            } catch (Exception | Error e) {
                // no text on the clipboard or no clipboard: fall back to the last string set here
            }
        }
        return memory;
    }

    public void method_1455(String text) {
        memory = text == null ? "" : text;
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                StringSelection selection = new StringSelection(memory);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
            } catch (Exception | Error e) {
                // the in-memory copy is used
            }
        }
    }
}
