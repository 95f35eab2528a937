/*
 * Lists four proxy states: unknown, testing, online and offline.
 */
package de.evrolix.vproxymanager.config;

public enum ProxyStatus {
    UNKNOWN,
    TESTING,
    ONLINE,
    OFFLINE
}
