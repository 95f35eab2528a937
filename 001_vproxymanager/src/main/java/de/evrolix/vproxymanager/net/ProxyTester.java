/*
 * Checks whether a proxy works by opening a socket to it and asking it, in the proxy's own
 * protocol, to reach the configured test host and port. test marks the entry TESTING on the
 * caller's thread, then runs the check on a pool thread. The check writes the status, latency,
 * error text, resolved IP, location, counters and cooldown straight into the ProxyEntry, and
 * onDone then runs on that same pool thread. Both connect and reads share a 5-second timeout.
 */
package de.evrolix.vproxymanager.net;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyStatus;
import de.evrolix.vproxymanager.config.ProxyType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProxyTester {
    /**
     * A cached pool starts a thread per concurrent test and reuses idle ones; daemon threads keep
     * a hanging test from blocking JVM exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "vProxyManager Tester");
        thread.setDaemon(true);
        return thread;
    });
    private static final int TIMEOUT_MS = 5_000;

    private ProxyTester() {
    }

    public static void test(ProxyEntry entry, Runnable onDone) {
        entry.status = ProxyStatus.TESTING;
        entry.latencyMs = -1;
        entry.lastError = "";

        // runTest already handles IOException itself, so this branch only sees other exceptions.
        // It marks the proxy OFFLINE and starts the failure cooldown without touching the
        // pass/fail counts.
        CompletableFuture.runAsync(() -> runTest(entry), EXECUTOR).whenComplete((unused, throwable) -> {
            if (throwable != null) {
                entry.status = ProxyStatus.OFFLINE;
                entry.lastError = throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
                entry.recordFailure(ProxyManagerClient.manager().settings().cooldownMinutes);
            }
            onDone.run();
        });
    }

    private static void runTest(ProxyEntry entry) {
        // The timer starts before the connect, so latencyMs also covers the TCP connect, the
        // GeoLocator lookup inside openProxySocket, and the full handshake.
        long started = System.currentTimeMillis();
        try {
            if (entry.type == ProxyType.HTTP) {
                testHttp(entry);
            } else if (entry.type == ProxyType.SOCKS4) {
                testSocks4(entry);
            } else {
                testSocks5(entry);
            }
            entry.status = ProxyStatus.ONLINE;
            entry.latencyMs = System.currentTimeMillis() - started;
            entry.lastError = "";
            entry.testsPassed++;
            entry.recordSuccess();
        } catch (IOException exception) {
            entry.status = ProxyStatus.OFFLINE;
            entry.latencyMs = -1;
            entry.lastError = exception.getMessage() == null ? "connection failed" : exception.getMessage();
            entry.testsFailed++;
            entry.recordFailure(ProxyManagerClient.manager().settings().cooldownMinutes);
        } finally {
            // Set after either outcome, and also when an unchecked exception leaves runTest.
            entry.lastTestedAt = System.currentTimeMillis();
        }
    }

    private static Socket openProxySocket(ProxyEntry entry) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(entry.host, entry.port), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
        // Records the address that was actually connected to, which can differ from a host name in
        // entry.host.
        entry.resolvedIp = socket.getInetAddress().getHostAddress();
        entry.location = GeoLocator.lookup(entry.resolvedIp);
        return socket;
    }

    private static void testSocks5(ProxyEntry entry) throws IOException {
        try {
            testSocks5(entry, entry.hasAuth());
            return;
        } catch (IOException exception) {
            // The retry happens only for a login failure from writeSocks5Auth, detected by its
            // exact message text, so changing that text disables this path.
            if (!entry.hasCredentials() || !entry.hasAuth() || !"SOCKS5 login rejected".equals(exception.getMessage())) {
                throw exception;
            }
        }

        // Login was rejected: retry without authentication and remember that it works without
        testSocks5(entry, false);
        // Reached only if the retry without auth succeeded, because a failing retry throws first.
        // After that, hasAuth is false, so later connections made by the mixin also skip the
        // login.
        entry.useAuth = false;
    }

    private static void testSocks5(ProxyEntry entry, boolean useAuth) throws IOException {
        try (Socket socket = openProxySocket(entry)) {
            OutputStream out = socket.getOutputStream();
            // The greeting is version 5, then the number of offered methods, then the methods
            // themselves: 0x00 for no auth and 0x02 for username/password.
            byte[] methods = useAuth ? new byte[]{0x05, 0x02, 0x00, 0x02} : new byte[]{0x05, 0x01, 0x00};
            out.write(methods);
            out.flush();
            int version = socket.getInputStream().read();
            int method = socket.getInputStream().read();
            // 0xff from the server means none of the offered methods was accepted.
            if (version != 5 || method == 0xff) {
                throw new IOException("SOCKS5 auth rejected");
            }
            if (method == 0x02) {
                writeSocks5Auth(entry, out, socket);
            } else if (method != 0x00) {
                throw new IOException("SOCKS5 method unsupported");
            }

            String testHost = ProxyManagerClient.manager().settings().testHost;
            int testPort = ProxyManagerClient.manager().settings().testPort;
            byte[] host = testHost.getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            // A CONNECT request made of version 5, command 1, a reserved 0 and address type 3
            // (domain name), followed by a one-byte length and the name. The port follows in
            // big-endian order, so 443 becomes 0x01, 0xBB.
            packet.write(new byte[]{5, 1, 0, 3, (byte) host.length});
            packet.write(host);
            packet.write((testPort >> 8) & 0xff);
            packet.write(testPort & 0xff);
            out.write(packet.toByteArray());
            out.flush();

            // Only the first four reply bytes are read, and byte 1 must be 0 for success; the rest
            // of the reply is not needed because the socket is closed right after.
            byte[] response = socket.getInputStream().readNBytes(4);
            if (response.length < 4 || response[1] != 0) {
                throw new IOException("SOCKS5 connect rejected (" + (response.length < 2 ? "short" : response[1]) + ")");
            }
        }
    }

    /**
     * Sends the username/password sub-negotiation: version 1, then each field prefixed by a
     * one-byte length, which is why either field is limited to 255 bytes.
     */
    private static void writeSocks5Auth(ProxyEntry entry, OutputStream out, Socket socket) throws IOException {
        byte[] user = entry.username.getBytes(StandardCharsets.UTF_8);
        byte[] pass = entry.password.getBytes(StandardCharsets.UTF_8);
        if (user.length > 0xff || pass.length > 0xff) {
            throw new IOException("SOCKS5 auth too long");
        }

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(1);
        packet.write(user.length);
        packet.write(user);
        packet.write(pass.length);
        packet.write(pass);
        out.write(packet.toByteArray());
        out.flush();

        byte[] authResponse = socket.getInputStream().readNBytes(2);
        if (authResponse.length < 2 || authResponse[1] != 0) {
            // This message text is matched by testSocks5(entry) to decide on the retry without
            // auth.
            throw new IOException("SOCKS5 login rejected");
        }
    }

    private static void testSocks4(ProxyEntry entry) throws IOException {
        try (Socket socket = openProxySocket(entry)) {
            OutputStream out = socket.getOutputStream();
            // The user id is encoded as US-ASCII and, like the host that follows, ends with a zero
            // byte.
            byte[] user = entry.username.getBytes(StandardCharsets.US_ASCII);
            String testHost = ProxyManagerClient.manager().settings().testHost;
            int testPort = ProxyManagerClient.manager().settings().testPort;
            byte[] host = testHost.getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            // SOCKS4a: address 0.0.0.1 tells the proxy that a host name follows the user id
            packet.write(new byte[]{4, 1, (byte) ((testPort >> 8) & 0xff), (byte) (testPort & 0xff), 0, 0, 0, 1});
            packet.write(user);
            packet.write(0);
            packet.write(host);
            packet.write(0);
            out.write(packet.toByteArray());
            out.flush();

            byte[] response = socket.getInputStream().readNBytes(8);
            // A SOCKS4 reply is always 8 bytes, and byte 1 equal to 90 means the request was
            // granted.
            if (response.length < 8 || response[1] != 90) {
                throw new IOException("SOCKS4 connect rejected");
            }
        }
    }

    private static void testHttp(ProxyEntry entry) throws IOException {
        try (Socket socket = openProxySocket(entry)) {
            OutputStream out = socket.getOutputStream();
            String testHost = ProxyManagerClient.manager().settings().testHost;
            int testPort = ProxyManagerClient.manager().settings().testPort;
            StringBuilder request = new StringBuilder()
                    .append("CONNECT ").append(testHost).append(':').append(testPort).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(testHost).append(':').append(testPort).append("\r\n");
            if (entry.hasAuth()) {
                // Basic auth sends Base64 of "username:password" in UTF-8.
                String token = Base64.getEncoder().encodeToString((entry.username + ":" + entry.password).getBytes(StandardCharsets.UTF_8));
                request.append("Proxy-Authorization: Basic ").append(token).append("\r\n");
            }
            request.append("\r\n");
            out.write(request.toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String statusLine = reader.readLine();
            // Only the status line is checked: any line with " 2" passes, such as "HTTP/1.1 200
            // Connection established". The response headers are never read.
            if (statusLine == null || !statusLine.contains(" 2")) {
                throw new IOException("HTTP CONNECT rejected");
            }
        }
    }
}
