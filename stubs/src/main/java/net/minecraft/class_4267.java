// Stand-in for Minecraft's class_4267 (MultiplayerServerListWidget): the multiplayer screen's server
// rows (class_504 entries; class_4270 holds one class_642).
package net.minecraft;

import java.util.List;

public class class_4267 extends class_350<class_4267.class_504> {
    private final class_500 screen;

    public class_4267(class_500 screen, class_310 client, int width, int height, int y, int itemHeight) {
        super(client, width, height, y, itemHeight);
        this.screen = screen;
    }

    /**
     * Only saved servers become rows in this stub, unlike the real list, which also shows servers
     * found on the local network.
     */
    public void setServers(List<class_642> servers) {
        method_25396().clear();
        for (class_642 server : servers) {
            method_25396().add(new class_4270(field_22740, server));
        }
    }

    @Override
    protected void renderEntry(class_332 context, class_504 entry, int x, int y, int width, int height, boolean hovered) {
        entry.render(context, x, y, width, height, hovered);
    }

    @Override
    protected void entryClicked(class_504 entry, boolean doubled) {
        if (entry instanceof class_4270 server) {
            screen.select(server.method_20133(), doubled);
        }
    }

    public abstract static class class_504 {
        abstract void render(class_332 context, int x, int y, int width, int height, boolean hovered);
    }

    public static class class_4270 extends class_504 {
        private final class_310 client;
        private final class_642 server;

        public class_4270(class_310 client, class_642 server) {
            this.client = client;
            this.server = server;
        }

        public class_642 method_20133() {
            return server;
        }

        @Override
        void render(class_332 context, int x, int y, int width, int height, boolean hovered) {
            if (hovered) {
                context.method_25294(x, y, x + width, y + height, 0x33FFFFFF);
            }
            class_327 tr = client.field_1772;
            context.method_25303(tr, tr.method_27523(server.field_3752, width - 6), x + 3, y + 3, 0xFFFFFFFF);
            context.method_25303(tr, tr.method_27523(server.field_3761, width - 6), x + 3, y + 16, 0xFF808080);
        }
    }
}
