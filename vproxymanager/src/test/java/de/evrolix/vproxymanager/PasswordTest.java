/*
 * Drives the proxy editor with simulated keys and clicks to check how passwords are stored. The
 * first test checks that a typed password reaches the config only in encrypted form and that a
 * freshly loaded manager reads it back. The second test replaces the key file so the stored value
 * cannot be decrypted. It then checks that the entry loads locked, keeps its stored value through
 * saves and edits of other fields, and unlocks only when a new password is typed.
 */
package de.evrolix.vproxymanager;

import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyManager;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.config.Translations;
import de.evrolix.vproxymanager.ui.ProxyManagerScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static de.evrolix.vproxymanager.ManagerScreenTest.call;
import static de.evrolix.vproxymanager.ManagerScreenTest.clickBottom;
import static de.evrolix.vproxymanager.ManagerScreenTest.clickEditorField;
import static de.evrolix.vproxymanager.ManagerScreenTest.clickRow;
import static de.evrolix.vproxymanager.ManagerScreenTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

class PasswordTest {
    /**
     * The config JSON and the key file are both read from this directory, so the tests see exactly
     * what a restart would load.
     */
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir();

    @BeforeEach
    void setUp() {
        // Each test starts from a fresh game state, so the proxy list begins empty and get(0) is
        // the single entry the test added.
        Game.fresh();
    }

    /** A new manager reading the config dir, as the next start does. */
    private static ProxyEntry afterRestart() {
        // Only the first entry is returned, which is enough because each test here adds exactly
        // one proxy.
        return Game.call(() -> {
            ProxyManager manager = new ProxyManager();
            manager.load();
            return manager.proxies().get(0);
        });
    }

    private static String configText() throws Exception {
        return Files.readString(CONFIG.resolve("vproxymanager.json"));
    }

    @Test
    void passwordSavedInTheEditorIsEncryptedAndBackAfterRestart() throws Exception {
        open();
        // Opens the editor for a new proxy. Tab moves focus from field to field and Enter saves,
        // so host, user and password each land in their own field.
        clickBottom(0, 0);
        Game.type("127.0.0.1");
        Game.key(GLFW_KEY_TAB, 0);
        Game.key(GLFW_KEY_TAB, 0);
        Game.type("alice");
        Game.key(GLFW_KEY_TAB, 0);
        Game.type("p:a@ss");
        Game.key(GLFW_KEY_ENTER, 0);

        String stored = Game.manager().proxies().get(0).storedPassword;
        assertFalse(stored.isBlank());
        assertTrue(configText().contains(stored.replace("=", "\\u003d")));
        assertFalse(configText().contains("p:a@ss"));
        ProxyEntry restarted = afterRestart();
        // A new manager using the same key file decrypts the stored value, so the entry comes back
        // unlocked with the typed password.
        assertEquals("p:a@ss", restarted.password);
        assertFalse(restarted.credentialLocked);
    }

    @Test
    void entryLockedByAReplacedKeyKeepsItsStoredValueUntilANewPasswordIsTyped() throws Exception {
        Game.run(() -> Game.manager().add(new ProxyEntry(ProxyType.SOCKS5, "127.0.0.1", 1080, "alice", "seed")));
        Path keyFile = CONFIG.resolve("vproxymanager.key");
        // The original key bytes are kept in memory so the finally block can put them back even if
        // the second manager's save throws.
        byte[] key = Files.readAllBytes(keyFile);
        String stored;
        try {
            // The password is saved under another key, then the key file is put back.
            Files.writeString(keyFile, Base64.getEncoder().encodeToString(new byte[32]));
            // The second manager loads the entry and encrypts "old" under the replaced key. Its
            // stored value is what the locked entry must keep from now on.
            stored = Game.call(() -> {
                ProxyManager other = new ProxyManager();
                other.load();
                other.proxies().get(0).setPassword("old");
                other.save();
                return other.proxies().get(0).storedPassword;
            });
        } finally {
            Files.write(keyFile, key);
        }
        // With the original key back, the stored value cannot be decrypted. The entry loads locked
        // with an empty password instead of failing.
        ProxyEntry restarted = afterRestart();
        assertTrue(restarted.credentialLocked);
        assertEquals("", restarted.password);
        assertTrue(configText().contains(stored.replace("=", "\\u003d")), "the save after loading keeps it");

        // The shared manager is reloaded so the screen shows the locked entry rather than the one
        // added before the key swap.
        Game.run(() -> Game.manager().load());
        ProxyEntry entry = Game.manager().proxies().get(0);
        ProxyManagerScreen screen = open();
        assertEquals(Translations.tr("manager.password_locked"), call(screen, "statusDetail", entry));

        clickRow(0, 2);
        // Editing field 4, which is not the password, and saving must leave both the stored value
        // and the lock untouched.
        clickEditorField(4);
        Game.type("x");
        Game.key(GLFW_KEY_ENTER, 0);
        assertEquals(stored, entry.storedPassword);
        assertTrue(entry.credentialLocked);

        clickRow(0, 2);
        // Typing into the password field, field 3, replaces the unreadable value. It is encrypted
        // under the current key, the lock clears, and a restart reads it back.
        clickEditorField(3);
        Game.type("new");
        Game.key(GLFW_KEY_ENTER, 0);
        assertFalse(entry.credentialLocked);
        assertNotEquals(stored, entry.storedPassword);
        assertEquals("new", afterRestart().password);
    }
}
