/*
 * Gives Mod Menu a factory that builds ProxyManagerScreen from the parent screen Mod Menu passes
 * in, which makes it this mod's config screen.
 */
package de.evrolix.vproxymanager;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import de.evrolix.vproxymanager.ui.ProxyManagerScreen;

public final class ProxyManagerModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return ProxyManagerScreen::new;
    }
}
