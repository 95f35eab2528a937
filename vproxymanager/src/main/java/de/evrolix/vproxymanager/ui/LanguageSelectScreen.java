/*
 * Lets the user choose the interface language from Translations.LANGUAGES, shown as a two-column
 * grid in a fixed-height centered panel. Each method_25394 call rebuilds the buttons list from the
 * rectangles it has just drawn. method_25402 tests clicks against that list, so a click only picks
 * a language once a frame has been drawn. choose applies the code to Translations, writes it into
 * the manager's settings together with languageSelectionVersion 1, saves, and returns to the
 * parent screen.
 */
package de.evrolix.vproxymanager.ui;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.Translations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class LanguageSelectScreen extends class_437
{
    private static final int PANEL = 0xF307090D;
    private static final int SURFACE = 0xFF0E1218;
    private static final int HOVER = 0xFF192331;
    private static final int OUTLINE = 0xFF2D3440;
    private static final int TEXT = 0xFFF3F5F7;
    private static final int MUTED = 0xFF9AA3B2;
    private static final int ACCENT = 0xFF6EA8FF;
    private final class_437 parent;
    /**
     * Click areas from the latest frame, in Translations.LANGUAGES order. They are cleared and
     * refilled on every draw.
     */
    private final List<LanguageButton> buttons = new ArrayList<>();
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public LanguageSelectScreen(class_437 parent)
    {
        // Fixed multilingual text that does not depend on the active language.
        super(class_2561.method_43470("Language / Sprache / Язык"));
        this.parent = parent;
    }

    @Override
    public boolean method_25421()
    {
        return false;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta)
    {
        this.layout();
        this.buttons.clear();
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xD0000000);
        graphics.method_25294(this.panelX, this.panelY, this.panelX + this.panelW, this.panelY + this.panelH, PANEL);
        this.frame(graphics, this.panelX, this.panelY, this.panelW, this.panelH, OUTLINE);
        graphics.method_25300(this.field_22793, "Choose your language · Sprache auswählen · Выберите язык", this.field_22789 / 2, this.panelY + 20, TEXT);
        graphics.method_25300(this.field_22793, Translations.tr("language.subtitle"), this.field_22789 / 2, this.panelY + 38, MUTED);

        int gap = 10;
        // Two columns share the panel width minus 34 margin pixels and one gap. For example,
        // panelW 510 gives (510 - 34 - 10) / 2 = 233 per button.
        int buttonW = (this.panelW - 34 - gap) / 2;
        int buttonH = 36;

        for (int i = 0; i < Translations.LANGUAGES.size(); i++)
        {
            Translations.Language language = Translations.LANGUAGES.get(i);
            int x = this.panelX + 12 + (i % 2) * (buttonW + gap);
            // Even indices go in the left column and odd ones in the right, with rows 45 pixels
            // apart. Rows after the third, meaning more than six languages, extend past the fixed
            // 216-pixel panel.
            int y = this.panelY + 62 + (i / 2) * (buttonH + 9);
            boolean hovered = hit(mouseX, mouseY, x, y, buttonW, buttonH);
            // Marks the button whose code equals the one Translations reports as active, with
            // ACCENT on both frame and label.
            boolean selected = language.code().equals(Translations.language());
            graphics.method_25294(x, y, x + buttonW, y + buttonH, hovered ? HOVER : SURFACE);
            this.frame(graphics, x, y, buttonW, buttonH, selected ? ACCENT : OUTLINE);
            graphics.method_25300(this.field_22793, language.name(), x + buttonW / 2, y + 14, selected ? ACCENT : TEXT);
            this.buttons.add(new LanguageButton(x, y, buttonW, buttonH, language.code()));
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button)
    {
        int mx = (int) mouseX;
        int my = (int) mouseY;

        for (LanguageButton languageButton : this.buttons)
        {
            // The buttons never overlap, so at most one of them matches a click.
            if (hit(mx, my, languageButton.x, languageButton.y, languageButton.w, languageButton.h))
            {
                this.choose(languageButton.code);
                return true;
            }
        }

        // Clicks that miss every button are still reported as handled.
        return true;
    }

    private void choose(String code)
    {
        Translations.setLanguage(code);
        ProxyManagerClient.manager().settings().language = code;
        // languageSelectionVersion is set before save() so that it is written in the same save as
        // the code.
        ProxyManagerClient.manager().settings().languageSelectionVersion = 1;
        ProxyManagerClient.manager().save();
        if (this.field_22787 != null)
        {
            this.field_22787.method_1507(this.parent);
        }
    }

    private void layout()
    {
        // Width is screen width minus 40, held between 360 and 510. Height stays at 216 whatever
        // the screen height.
        this.panelW = Math.min(510, Math.max(360, this.field_22789 - 40));
        this.panelH = 216;
        this.panelX = (this.field_22789 - this.panelW) / 2;
        this.panelY = (this.field_22790 - this.panelH) / 2;
    }

    private static void frame(class_332 graphics, int x, int y, int w, int h, int color)
    {
        graphics.method_25294(x, y, x + w, y + 1, color);
        graphics.method_25294(x, y, x + 1, y + h, color);
        graphics.method_25294(x, y + h - 1, x + w, y + h, color);
        graphics.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    private static boolean hit(int mx, int my, int x, int y, int w, int h)
    {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Snapshot of one drawn button's bounds and the language code it selects.
     */
    private record LanguageButton(int x, int y, int w, int h, String code) {}
}
