// Stand-in for Minecraft's class_422 (AddServerScreen): edits a server's name and address; Done
// stores them and hands the entry back to the multiplayer screen (y 130-150 is left to the mod).
package net.minecraft;

public class class_422 extends class_437 {
    private final class_437 parent;
    private final class_642 field_2469;
    private final boolean adding;
    private class_342 nameField;
    private class_342 field_2474;

    public class_422(class_437 parent, class_642 server, boolean adding) {
        super(class_2561.method_43470(adding ? "Add Server Info" : "Edit Server Info"));
        this.parent = parent;
        this.field_2469 = server;
        this.adding = adding;
    }

    @Override
    protected void method_25426() {
        // A second run (back from another screen) keeps what was typed.
        String name = nameField == null ? field_2469.field_3752 : nameField.method_1882();
        String address = field_2474 == null ? field_2469.field_3761 : field_2474.method_1882();
        int left = field_22789 / 2 - 100;
        nameField = new class_342(field_22793, left, 66, 200, 20, class_2561.method_43470("Server Name"));
        nameField.method_1880(128);
        nameField.method_1852(name);
        method_37063(nameField);
        field_2474 = new class_342(field_22793, left, 106, 200, 20, class_2561.method_43470("Server Address"));
        field_2474.method_1880(128);
        field_2474.method_1852(address);
        method_37063(field_2474);
        // Done stays enabled whatever is typed, unlike the real screen, which disables it while
        // the address does not parse or the name is empty.
        method_37063(new class_4185(left, 170, 98, 20, class_2561.method_43470("Done"), this::method_2172));
        method_37063(new class_4185(left + 102, 170, 98, 20, class_2561.method_43470("Cancel"), this::method_25419));
        method_25395(nameField);
    }

    private void method_2172() {
        field_2469.field_3752 = nameField.method_1882();
        field_2469.field_3761 = field_2474.method_1882();
        // This stub calls the multiplayer screen directly, unlike the real screen, which reports
        // the result through a callback it is given.
        if (parent instanceof class_500 multiplayer) {
            multiplayer.serverSaved(field_2469, adding);
        } else {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 17, 0xFFFFFFFF);
        context.method_25303(field_22793, "Server Name", field_22789 / 2 - 100, 54, 0xFFA0A0A0);
        context.method_25303(field_22793, "Server Address", field_22789 / 2 - 100, 94, 0xFFA0A0A0);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
