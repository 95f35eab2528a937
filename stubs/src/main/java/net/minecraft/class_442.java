// Stand-in for Minecraft's class_442 (TitleScreen): the title with Multiplayer, Mods and Quit buttons.
package net.minecraft;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    protected void method_25426() {
        // Centered column; the top-right corner stays free for buttons that mods add.
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        method_37063(new class_4185(x, y, 200, 20, class_2561.method_43470("Multiplayer"),
                () -> field_22787.method_1507(new class_500(this))));
        method_37063(new class_4185(x, y + 24, 200, 20, class_2561.method_43470("Mods"), this::openModConfig));
        method_37063(new class_4185(x, y + 48, 200, 20, class_2561.method_43470("Quit Game"), () -> field_22787.stop()));
    }

    /** Shows the config screen of the first "modmenu" entrypoint that has one. */
    private void openModConfig() {
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            ConfigScreenFactory<?> factory = api.getModConfigScreenFactory();
            class_437 screen = factory == null ? null : factory.create(this);
            if (screen != null) {
                field_22787.method_1507(screen);
                return;
            }
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.drawScaledCentered(field_22793, "MINECRAFT", field_22789 / 2, field_22790 / 4 - 24, 4, 0xFFE0E0E0);
        context.method_25303(field_22793, "Minecraft " + field_22787.method_1515() + " (stand-in)", 2, field_22790 - 10,
                0xFFFFFFFF);
    }
}
