// Stand-in for Minecraft's class_639 (ServerAddress): host and port parsed from "host[:port]".
package net.minecraft;

public final class class_639 {
    private final String host;
    private final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    // "host" or "host:port"; a missing or invalid port gives 25565.
    public static class_639 method_2950(String address) {
        String text = address == null ? "" : address.trim();
        int colon = text.lastIndexOf(':');
        if (colon < 0 || text.indexOf(':') != colon) {
            return new class_639(text, 25565);
        }
        int port;
        try {
            port = Integer.parseInt(text.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            // The real parser gives its invalid placeholder address for a bad port, rather than
            // keeping the host as this stub does.
            port = 25565;
        }
        if (port < 1 || port > 65535) {
            port = 25565;
        }
        return new class_639(text.substring(0, colon).trim(), port);
    }

    public String method_2952() {
        return host;
    }

    public int method_2954() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
