package de.evrolix.vproxymanager.ui;

/**
 * The server list badge kinds. key builds the translation keys "badge.<key>" and
 * "badge.<key>_short". Kept outside the mixin package: Mixin refuses to load a mixin's own nested
 * classes by name.
 */
public enum BadgeType {
    ACTIVE("active"),
    ROTATE("rotate"),
    FASTEST("fastest"),
    PROXY("proxy");

    public final String key;

    BadgeType(String key) {
        this.key = key;
    }
}
