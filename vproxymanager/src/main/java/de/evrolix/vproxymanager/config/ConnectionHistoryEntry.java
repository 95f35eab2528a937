/*
 * Mutable record of one connection attempt: its time, duration, server, proxy id and proxy text,
 * and a result with detail. Field defaults keep every string non-null even when built with no
 * arguments, and sanitize restores the non-null, non-negative state the full constructor sets up.
 */
package de.evrolix.vproxymanager.config;

public final class ConnectionHistoryEntry {
    public long timestamp;
    public long durationMs;
    public String server = "";
    public String proxyId = "";
    public String proxy = "";
    public String result = "";
    public String detail = "";

    public ConnectionHistoryEntry() {
    }

    public ConnectionHistoryEntry(
            long timestamp,
            long durationMs,
            String server,
            String proxy,
            String result,
            String detail
    ) {
        // This form has no proxy id, so an empty proxyId is stored.
        this(timestamp, durationMs, server, "", proxy, result, detail);
    }

    public ConnectionHistoryEntry(
            long timestamp,
            long durationMs,
            String server,
            String proxyId,
            String proxy,
            String result,
            String detail
    ) {
        this.timestamp = timestamp;
        this.durationMs = durationMs;
        this.server = server == null ? "" : server;
        this.proxyId = proxyId == null ? "" : proxyId;
        this.proxy = proxy == null ? "" : proxy;
        this.result = result == null ? "" : result;
        this.detail = detail == null ? "" : detail;
    }

    /**
     * Clamps a negative duration to 0 and turns each null string into an empty one; timestamp is
     * kept as is.
     */
    public void sanitize() {
        this.durationMs = Math.max(0L, durationMs);
        this.server = this.server == null ? "" : this.server;
        this.proxyId = this.proxyId == null ? "" : this.proxyId;
        this.proxy = this.proxy == null ? "" : this.proxy;
        this.result = this.result == null ? "" : this.result;
        this.detail = this.detail == null ? "" : this.detail;
    }
}
