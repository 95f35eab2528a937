/*
 * Adds a proxy picker button to the class_422 screen and stores the chosen proxy as a server rule
 * once method_2172 returns. The first run of the method_25426 hook loads the stored selection and
 * rule key for the current address, and later runs keep what the fields already hold. The button
 * opens ProxySelectScreen, whose callback writes the picked rule address and proxy id back into
 * this mixin and relabels the button. The save hook then asks the manager to replace the original
 * rule key with the chosen one.
 */
package de.evrolix.vproxymanager.mixin;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.ui.BlackProxyButton;
import de.evrolix.vproxymanager.ui.ProxySelectScreen;

import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_422;
import net.minecraft.class_437;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_422.class)
public abstract class AddServerScreenMixin extends class_437 {
    @Shadow @Final private class_642 field_2469;
    @Shadow private class_342 field_2474;
    @Unique private String proxyManager$selectedProxyId;
    @Unique private String proxyManager$selectedRuleAddress;
    /**
     * Set only during the first load, so the save hook can name the rule key that existed before
     * any edit, even after the picker or the address field changed it.
     */
    @Unique private String proxyManager$originalRuleAddress;
    @Unique private BlackProxyButton proxyManager$proxyButton;

    protected AddServerScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("RETURN"))
    private void proxyManager$addProxySelector(CallbackInfo ci) {
        // A non-blank id means a choice already exists, so a repeat run of this hook keeps it
        // instead of reloading the stored one.
        if (proxyManager$selectedProxyId == null || proxyManager$selectedProxyId.isBlank()) {
            String address = proxyManager$currentAddress();
            proxyManager$selectedProxyId = ProxyManagerClient.manager().serverSelection(address);
            // With no stored rule key, the address itself becomes the key.
            proxyManager$selectedRuleAddress = ProxyManagerClient.manager().serverRuleKey(address).orElse(address);
            proxyManager$originalRuleAddress = proxyManager$selectedRuleAddress;
        }
        // Centered 200-wide button: for a screen width of 400, x is 400 / 2 - 100 = 100.
        proxyManager$proxyButton = method_37063(new BlackProxyButton(
                field_22789 / 2 - 100,
                130,
                200,
                20,
                class_2561.method_43470(proxyManager$buttonLabel()),
                this::proxyManager$openProxyList
        ));
    }

    @Inject(method = "method_2172", at = @At("RETURN"))
    private void proxyManager$saveServerProxy(CallbackInfo ci) {
        String ruleAddress = proxyManager$selectedRuleAddress == null || proxyManager$selectedRuleAddress.isBlank()
                ? proxyManager$currentAddress()
                : proxyManager$selectedRuleAddress;
        // Only a wildcard key is kept as chosen; any other key is replaced by the address now in
        // the field, so "*.host" stays but "old.host" becomes the edited address.
        if (!ruleAddress.contains("*")) {
            ruleAddress = proxyManager$currentAddress();
        }
        ProxyManagerClient.manager().replaceServerRule(proxyManager$originalRuleAddress, ruleAddress, proxyManager$selectedProxyId);
    }

    @Unique
    private void proxyManager$openProxyList() {
        if (field_22787 != null) {
            field_22787.method_1507(new ProxySelectScreen(this, proxyManager$currentAddress(), proxyManager$selectedProxyId, (ruleAddress, selected) -> {
                proxyManager$selectedRuleAddress = ruleAddress;
                proxyManager$selectedProxyId = selected;
                if (proxyManager$proxyButton != null) {
                    proxyManager$proxyButton.method_25355(class_2561.method_43470(proxyManager$buttonLabel()));
                }
            }));
        }
    }

    @Unique
    private String proxyManager$currentAddress() {
        // Non-blank text in field_2474 wins; otherwise field_3761 of field_2469 is used.
        if (field_2474 != null && !field_2474.method_1882().isBlank()) {
            return field_2474.method_1882();
        }
        return field_2469.field_3761;
    }

    @Unique
    private String proxyManager$buttonLabel() {
        return Translations.tr("connection.proxy", ProxyManagerClient.manager().selectionLabel(proxyManager$selectedProxyId));
    }
}
