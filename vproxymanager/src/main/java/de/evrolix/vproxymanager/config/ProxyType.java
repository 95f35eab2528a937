package de.evrolix.vproxymanager.config;

import java.util.Locale;

/**
 * Proxy protocols in editor cycling order.
 */
public enum ProxyType {
    SOCKS5("SOCKS5"),
    HTTP("HTTP"),
    SOCKS4("SOCKS4");

    private final String label;

    ProxyType(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public ProxyType next() {
        return values()[(ordinal() + 1) % values().length];
    }

    /**
     * Reads a URI scheme or a "(type)" prefix. Anything unknown is SOCKS5.
     */
    public static ProxyType parse(String value) {
        String type = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "http", "https" -> HTTP;
            case "socks4", "socks4a" -> SOCKS4;
            default -> SOCKS5;
        };
    }
}
