// Stand-in for Minecraft's class_500 (MultiplayerScreen): the server list with Join, Add, Edit and
// Back. The list lives in memory for the whole run and starts empty.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_500 extends class_437 {
    private static final List<class_642> SERVERS = new ArrayList<>();

    private final class_437 parent;
    private class_642 selected;
    private class_4267 serverList;
    private class_4185 joinButton;
    private class_4185 editButton;

    public class_500(class_437 parent) {
        super(class_2561.method_43470("Play Multiplayer"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        serverList = method_37063(new class_4267(this, field_22787, field_22789, field_22790 - 96, 32, 36));
        serverList.setServers(SERVERS);
        for (class_4267.class_504 entry : serverList.method_25396()) {
            if (entry instanceof class_4267.class_4270 server && server.method_20133() == selected) {
                serverList.setSelected(entry);
            }
        }
        if (serverList.getSelected() == null) {
            selected = null;
        }
        int center = field_22789 / 2;
        // This stub has no Direct Connection, Delete or Refresh buttons, unlike the real screen.
        joinButton = method_37063(new class_4185(center - 154, field_22790 - 52, 150, 20, class_2561.method_43470("Join Server"), this::join));
        method_37063(new class_4185(center + 4, field_22790 - 52, 150, 20, class_2561.method_43470("Add Server"),
                () -> field_22787.method_1507(new class_422(this, new class_642("Minecraft Server", ""), true))));
        editButton = method_37063(new class_4185(center - 154, field_22790 - 28, 150, 20, class_2561.method_43470("Edit"),
                () -> {
                    if (selected != null) {
                        field_22787.method_1507(new class_422(this, selected, false));
                    }
                }));
        method_37063(new class_4185(center + 4, field_22790 - 28, 150, 20, class_2561.method_43470("Back"), this::method_25419));
        updateButtons();
    }

    void select(class_642 server, boolean doubled) {
        selected = server;
        updateButtons();
        if (doubled) {
            join();
        }
    }

    private void updateButtons() {
        joinButton.field_22763 = selected != null;
        editButton.field_22763 = selected != null;
    }

    private void join() {
        if (selected != null) {
            class_412.method_36877(this, field_22787, class_639.method_2950(selected.field_3761), selected, false, new class_9112());
        }
    }

    // Called by class_422's Done: a new entry is added to the list, an edited one is already in it.
    public void serverSaved(class_642 server, boolean added) {
        if (added) {
            // Appended as is in this stub, with nothing written to disk, unlike the real screen,
            // which saves its server list file.
            SERVERS.add(server);
        }
        selected = server;
        field_22787.method_1507(this);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFFFF);
        if (SERVERS.isEmpty()) {
            context.method_25300(field_22793, "No servers yet: Add Server adds one", field_22789 / 2, 60, 0xFFA0A0A0);
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
