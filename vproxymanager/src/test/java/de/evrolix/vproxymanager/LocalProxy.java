/*
 * Serves one loopback listener for a chosen protocol. A daemon accept loop starts one thread per
 * client, and serve() parses the SOCKS5, SOCKS4 or HTTP CONNECT handshake, checks the login,
 * records the target, dials it and then relays bytes both ways. The relay threads write targets
 * and tunnelPorts while the test reads them, so both are copy-on-write lists. Only loopback
 * targets are dialled; any other host gets the protocol's failure reply. close() ends the accept
 * loop but leaves running tunnels on their own sockets.
 */
package de.evrolix.vproxymanager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small SOCKS5 / SOCKS4 / HTTP CONNECT proxy on 127.0.0.1 for tests. It records the local port of
 * every tunnel it opens, so a test can tell that a server was reached through it.
 */
final class LocalProxy implements AutoCloseable {
    enum Kind { SOCKS5, SOCKS4, HTTP }

    private final Kind kind;
    private final String user;
    private final String pass;
    /** SOCKS5 only: asks for a login when one is offered, rejects it, and accepts no-auth. */
    private final boolean rejectLogin;
    private final ServerSocket server;
    /**
     * Local ports of the upstream sockets, which equal the remote ports LocalServer records for
     * the same connections.
     */
    final List<Integer> tunnelPorts = new CopyOnWriteArrayList<>();
    /**
     * host:port of every request that got past authentication. It is added before the loopback
     * check, so refused and blocked targets are counted too.
     */
    final List<String> targets = new CopyOnWriteArrayList<>();

    LocalProxy(Kind kind, String user, String pass, boolean rejectLogin) throws IOException {
        this.kind = kind;
        this.user = user;
        this.pass = pass;
        this.rejectLogin = rejectLogin;
        // Port 0 picks a free ephemeral port, with a backlog of 50, bound to loopback only.
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "test proxy");
        thread.setDaemon(true);
        thread.start();
    }

    static LocalProxy open(Kind kind) throws IOException {
        // With no user, SOCKS5 answers with no-auth, SOCKS4 accepts any id, and HTTP accepts only
        // a request that carries no Proxy-Authorization header.
        return new LocalProxy(kind, null, null, false);
    }

    int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        // Closing the listener makes accept throw, which ends acceptLoop; relays already running
        // keep their own sockets.
        server.close();
    }

    private void acceptLoop() {
        // Each connection gets its own daemon thread, so a stalled client never blocks the next
        // accept.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> serve(client), "test proxy connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ignored) {
                // An accept failure, such as the one close() causes, ends the loop.
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String host;
            int port;
            if (kind == Kind.SOCKS5) {
                // The first byte is the version. The method count is read only when the version is
                // 5; otherwise no method bytes are read. Example: the greeting 05 02 00 02 yields
                // the methods {0, 2}.
                byte[] methods = in.readNBytes(in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0);
                // ISO-8859-1 maps each byte to the char of the same value, so indexOf(2) finds the
                // username/password method code.
                boolean offersLogin = new String(methods, StandardCharsets.ISO_8859_1).indexOf(2) >= 0;
                if (user != null && offersLogin) {
                    // Selects method 2, then reads the sub-negotiation: a version byte that is
                    // skipped, followed by a length-prefixed name and password.
                    out.write(new byte[] {5, 2});
                    in.readUnsignedByte();
                    String name = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
                    String word = new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
                    boolean ok = !rejectLogin && name.equals(user) && word.equals(pass);
                    // Status 0 accepts the login. Any other value rejects it and the connection
                    // closes.
                    out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
                    if (!ok) {
                        return;
                    }
                } else if (user != null && !rejectLogin) {
                    // 0xFF means no acceptable method, sent when a login is required but the
                    // client offered none. With rejectLogin set, the client instead falls through
                    // to no-auth.
                    out.write(new byte[] {5, (byte) 0xFF});
                    return;
                } else {
                    out.write(new byte[] {5, 0});
                }
                // Skips the version, command and reserved bytes of the request; the command is not
                // checked.
                in.readNBytes(3);
                int type = in.readUnsignedByte();
                // Address type 3 is a length-prefixed domain name and type 1 a 4-byte IPv4
                // address. Any other type is read as a 16-byte IPv6 address.
                host = type == 3 ? new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.US_ASCII)
                        : InetAddress.getByAddress(in.readNBytes(type == 1 ? 4 : 16)).getHostAddress();
                port = in.readUnsignedShort();
            } else if (kind == Kind.SOCKS4) {
                // Skips the version and command bytes.
                in.readNBytes(2);
                port = in.readUnsignedShort();
                byte[] ip = in.readNBytes(4);
                String id = readZeroTerminated(in);
                // An address of 0.0.0.x marks a host name sent after the user id; only the first
                // three bytes are tested.
                host = ip[0] == 0 && ip[1] == 0 && ip[2] == 0 ? readZeroTerminated(in) : InetAddress.getByAddress(ip).getHostAddress();
                // The user id is the only credential SOCKS4 carries, so pass plays no part here.
                if (user != null && !user.equals(id)) {
                    // Reply code 91 rejects the request.
                    out.write(new byte[] {0, 91, 0, 0, 0, 0, 0, 0});
                    return;
                }
            } else {
                String request = readLine(in);
                String auth = "";
                // Reads headers up to the blank line. readLine also returns an empty string at end
                // of stream, which stops the loop.
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    // The header name is matched case-insensitively, and the value is everything
                    // after the first colon, trimmed.
                    if (line.toLowerCase().startsWith("proxy-authorization:")) {
                        auth = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                // Without a user the expectation is empty, so any Proxy-Authorization header earns
                // a 407.
                String expected = user == null ? "" : "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
                if (!auth.equals(expected)) {
                    out.write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                String target = request.split(" ")[1];
                host = target.substring(0, target.lastIndexOf(':'));
                port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
            }
            targets.add(host + ":" + port);
            Socket upstream;
            try {
                // Tests reach nothing but this machine.
                if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
                    throw new IOException("outside target refused: " + host);
                }
                upstream = new Socket(host, port);
            } catch (IOException refused) {
                // Failure replies: SOCKS5 code 5 (connection refused) with an all-zero IPv4 bound
                // address, SOCKS4 code 91, and HTTP 502.
                out.write(kind == Kind.SOCKS5 ? new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0}
                        : kind == Kind.SOCKS4 ? new byte[] {0, 91, 0, 0, 0, 0, 0, 0}
                        : "HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (upstream) {
                // Recorded before the success reply, so a test that has seen the reply can already
                // find the port.
                tunnelPorts.add(upstream.getLocalPort());
                out.write(kind == Kind.SOCKS5 ? new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 0}
                        : kind == Kind.SOCKS4 ? new byte[] {0, 90, 0, 0, 0, 0, 0, 0}
                        : "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread back = new Thread(() -> pipe(upstream, client), "test proxy relay");
                back.setDaemon(true);
                back.start();
                // This thread relays from the client to upstream while back relays the other way.
                pipe(client, upstream);
                // Waits up to 2 s for the reverse relay before try-with-resources closes upstream
                // and then the client.
                back.join(2000);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            // Half-closes the destination once the source ends, so the peer sees end of stream
            // while the opposite direction can still flow.
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static String readZeroTerminated(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Stops at a zero byte or at end of stream; the terminator is consumed and not returned.
        for (int b = in.read(); b > 0; b = in.read()) {
            bytes.write(b);
        }
        return bytes.toString(StandardCharsets.US_ASCII);
    }

    private static String readLine(InputStream in) throws IOException {
        String line = readZeroTerminatedUntil(in, '\n');
        // Drops a trailing carriage return, so CRLF and bare LF lines read the same.
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    private static String readZeroTerminatedUntil(InputStream in, char end) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Stops at the end character or at end of stream; zero bytes, despite the name, are kept.
        for (int b = in.read(); b >= 0 && b != end; b = in.read()) {
            bytes.write(b);
        }
        return bytes.toString(StandardCharsets.US_ASCII);
    }
}
