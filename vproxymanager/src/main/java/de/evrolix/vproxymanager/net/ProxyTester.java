/*
 * Checks whether a configured proxy works by opening a tunnel through it to the configured test
 * host and timing it. If that succeeds, it asks a plain-HTTP echo service, through a second
 * tunnel, which public address the traffic leaves from, and geolocates that address via
 * GeoLocator. test marks the entry as testing and hands runTest to a small daemon pool; runTest
 * writes its results straight into the shared ProxyEntry fields, and the caller's callback runs
 * afterwards. Tunnels are built per proxy type (HTTP CONNECT, SOCKS4 or SOCKS5), and latency comes
 * from a Minecraft status ping through the tunnel when the target answers one, otherwise from the
 * tunnel setup time.
 */
package de.evrolix.vproxymanager.net;

import de.evrolix.vproxymanager.ProxyManagerClient;
import de.evrolix.vproxymanager.config.ProxyEntry;
import de.evrolix.vproxymanager.config.ProxyStatus;
import de.evrolix.vproxymanager.config.ProxyType;
import de.evrolix.vproxymanager.platform.ProxyEndpointResolver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProxyTester {
	/**
	 * At most three tests run at once and the rest queue; daemon threads keep pending tests from
	 * blocking JVM shutdown.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3,
			task -> {
				Thread thread = new Thread(task, "vProxyManager Tester");
				thread.setDaemon(true);
				return thread;
			});
	/**
	 * Used both as the connect timeout and the read timeout on every proxy socket.
	 */
	private static final int TIMEOUT_MS = 5000;

	private static final String EXIT_IP_HOST = "api.ipify.org";
	private static final int EXIT_IP_PORT = 80;
	/**
	 * Upper bound on the accumulated exit-IP body, so a proxy that streams an endless reply still
	 * ends the lookup.
	 */
	private static final int MAX_EXIT_RESPONSE_CHARS = 1024;

	private ProxyTester() {
	}

	public static void test(ProxyEntry entry, Runnable onDone) {
		// Reset before scheduling so the entry shows as in progress right away; runTest clears
		// further fields on the pool thread.
		entry.status = ProxyStatus.TESTING;
		entry.latencyMs = -1L;
		entry.lastError = "";
		CompletableFuture.runAsync(() -> runTest(entry), EXECUTOR).whenComplete((unused, throwable) -> {
			// runTest handles IOExceptions itself, so throwable is only set for exceptions
			// escaping it, such as runtime errors; these still count toward the cooldown. onDone
			// runs in both cases.
			if (throwable != null) {
				entry.status = ProxyStatus.OFFLINE;
				entry.lastError = throwable.getMessage() == null ? throwable.getClass().getSimpleName()
						: throwable.getMessage();
				entry.recordFailure(ProxyManagerClient.manager().settings().cooldownMinutes);
			}
			onDone.run();
		});
	}

	private static void runTest(ProxyEntry entry) {
		entry.resolvedIp = "";
		entry.location = "";
		// Cleared first so a failed run never leaves the previous run's exit identity in place.
		entry.exitIdentityVersion = 0;
		try {
			String testHost = ProxyManagerClient.manager().settings().testHost;
			int testPort = ProxyManagerClient.manager().settings().testPort;
			// The endpoint refresh happens before the timer starts, so its time is not counted as
			// latency.
			ProxyEndpointResolver.refreshForTest(entry);
			long started = System.nanoTime();
			try (Socket socket = openTunnel(entry, testHost, testPort)) {
				long tunnelLatency = elapsedMillis(started);
				// The tunnel handshake time is the fallback whenever the target does not answer a
				// Minecraft status exchange.
				entry.latencyMs = measureMinecraftPingOrFallback(socket, testHost, testPort, tunnelLatency);
			}
			entry.status = ProxyStatus.ONLINE;
			entry.lastError = "";
			entry.testsPassed++;
			entry.recordSuccess();
			// The exit-IP lookup is best-effort: if it fails, the proxy stays ONLINE with empty
			// resolvedIp and location and exitIdentityVersion 0.
			try {
				String exitIp = queryExitIp(entry);
				entry.resolvedIp = exitIp;
				entry.location = GeoLocator.lookup(exitIp);
				entry.exitIdentityVersion = 1;
			} catch (IOException ignored) {
			}
		} catch (IOException exception) {
			entry.status = ProxyStatus.OFFLINE;
			entry.latencyMs = -1L;
			entry.lastError = exception.getMessage() == null ? "connection failed" : exception.getMessage();
			entry.testsFailed++;
			entry.recordFailure(ProxyManagerClient.manager().settings().cooldownMinutes);
		} finally {
			entry.lastTestedAt = System.currentTimeMillis();
		}
	}

	private static Socket openProxySocket(ProxyEntry entry) throws IOException {
		Socket socket = new Socket();
		socket.setTcpNoDelay(true);
		// Connect and every later read share the same 5 s limit, so a silent proxy fails in
		// bounded time.
		socket.connect(ProxyEndpointResolver.cachedOrDefault(entry), TIMEOUT_MS);
		socket.setSoTimeout(TIMEOUT_MS);
		return socket;
	}

	/**
	 * Any type other than HTTP and SOCKS4 is handled as SOCKS5.
	 */
	private static Socket openTunnel(ProxyEntry entry, String targetHost, int targetPort) throws IOException {
		if (entry.type == ProxyType.HTTP) {
			return openHttpTunnel(entry, targetHost, targetPort);
		}
		if (entry.type == ProxyType.SOCKS4) {
			return openSocks4Tunnel(entry, targetHost, targetPort);
		}
		return openSocks5Tunnel(entry, targetHost, targetPort);
	}

	private static Socket openSocks5Tunnel(ProxyEntry entry, String targetHost, int targetPort) throws IOException {
		try {
			return openSocks5Tunnel(entry, targetHost, targetPort, entry.hasAuth());
		} catch (IOException exception) {
			// When the proxy rejects the credentials, the handshake is retried on a fresh
			// connection without login, and on success useAuth is cleared so later connections
			// skip it. The check matches the exact message thrown by writeSocks5Auth.
			if (entry.hasCredentials() && entry.hasAuth() && "SOCKS5 login rejected".equals(exception.getMessage())) {
				Socket socket = openSocks5Tunnel(entry, targetHost, targetPort, false);
				entry.useAuth = false;
				return socket;
			}
			throw exception;
		}
	}

	private static Socket openSocks5Tunnel(ProxyEntry entry, String targetHost, int targetPort, boolean useAuth)
			throws IOException {
		Socket socket = openProxySocket(entry);
		try {
			OutputStream out = socket.getOutputStream();
			// The login method is offered in the greeting only when useAuth is set; the server's
			// chosen method decides the branch below.
			byte[] methods = useAuth ? new byte[] { 5, 2, 0, 2 } : new byte[] { 5, 1, 0 };
			out.write(methods);
			out.flush();
			int version = socket.getInputStream().read();
			int method = socket.getInputStream().read();
			// 255 means none of the offered methods was acceptable; a closed stream returns -1 and
			// fails the version check.
			if (version != 5 || method == 255) {
				throw new IOException("SOCKS5 auth rejected");
			}
			if (method == 2) {
				writeSocks5Auth(entry, out, socket);
			} else if (method != 0) {
				throw new IOException("SOCKS5 method unsupported");
			}
			byte[] host = targetHost.getBytes(StandardCharsets.US_ASCII);
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			// The target goes by name with a one-byte length, so the proxy resolves it; the port
			// follows big-endian, for example 25565 becomes 0x63, 0xDD.
			packet.write(new byte[] { 5, 1, 0, 3, (byte) host.length });
			packet.write(host);
			packet.write((targetPort >> 8) & 0xff);
			packet.write(targetPort & 0xff);
			out.write(packet.toByteArray());
			out.flush();
			byte[] response = socket.getInputStream().readNBytes(4);
			// Byte 1 is the status, where 0 is success and anything else is reported with its
			// number; byte 3 is the address type of the bound address that follows.
			if (response.length < 4 || response[1] != 0) {
				throw new IOException("SOCKS5 connect rejected ("
						+ (response.length < 2 ? "short" : Byte.valueOf(response[1])) + ")");
			}
			// The bound address and port are drained so the next bytes read come from the target.
			consumeSocks5Address(socket, response[3]);
			return socket;
		} catch (IOException | RuntimeException exception) {
			closeSilently(socket);
			throw exception;
		}
	}

	/**
	 * The length follows the address type: 4 bytes, 16 bytes, or a length-prefixed name, always
	 * plus two port bytes; for example, type 3 with length 11 reads 13 more bytes.
	 */
	private static void consumeSocks5Address(Socket socket, byte addressType) throws IOException {
		int addressLength;
		if (addressType == 1) {
			addressLength = 4;
		} else if (addressType == 4) {
			addressLength = 16;
		} else if (addressType == 3) {
			int length = socket.getInputStream().read();
			if (length < 0) {
				throw new IOException("SOCKS5 response truncated");
			}
			addressLength = length;
		} else {
			throw new IOException("SOCKS5 address unsupported");
		}
		if (socket.getInputStream().readNBytes(addressLength + 2).length != addressLength + 2) {
			throw new IOException("SOCKS5 response truncated");
		}
	}

	private static void writeSocks5Auth(ProxyEntry entry, OutputStream out, Socket socket) throws IOException {
		byte[] user = entry.username.getBytes(StandardCharsets.UTF_8);
		byte[] pass = entry.password.getBytes(StandardCharsets.UTF_8);
		// Each field has a one-byte length prefix, so longer values cannot be encoded.
		if (user.length > 255 || pass.length > 255) {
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
			throw new IOException("SOCKS5 login rejected");
		}
	}

	private static Socket openSocks4Tunnel(ProxyEntry entry, String targetHost, int targetPort) throws IOException {
		Socket socket = openProxySocket(entry);
		try {
			OutputStream out = socket.getOutputStream();
			byte[] user = entry.username.getBytes(StandardCharsets.US_ASCII);
			byte[] host = targetHost.getBytes(StandardCharsets.US_ASCII);
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			// The port goes big-endian into the fixed header, followed by the NUL-terminated user
			// id and the NUL-terminated host name, leaving name resolution to the proxy.
			packet.write(new byte[] { 4, 1, (byte) ((targetPort >> 8) & 0xff), (byte) (targetPort & 0xff), 0, 0, 0, 1 });
			packet.write(user);
			packet.write(0);
			packet.write(host);
			packet.write(0);
			out.write(packet.toByteArray());
			out.flush();
			byte[] response = socket.getInputStream().readNBytes(8);
			// The reply is eight bytes, and only status 90 is accepted.
			if (response.length < 8 || response[1] != 90) {
				throw new IOException("SOCKS4 connect rejected");
			}
			return socket;
		} catch (IOException | RuntimeException exception) {
			closeSilently(socket);
			throw exception;
		}
	}

	private static Socket openHttpTunnel(ProxyEntry entry, String targetHost, int targetPort) throws IOException {
		Socket socket = openProxySocket(entry);
		try {
			OutputStream out = socket.getOutputStream();
			StringBuilder request = new StringBuilder()
					.append("CONNECT ").append(targetHost).append(':').append(targetPort).append(" HTTP/1.1\r\n")
					.append("Host: ").append(targetHost).append(':').append(targetPort).append("\r\n");
			if (entry.hasAuth()) {
				String token = Base64.getEncoder()
						.encodeToString((entry.username + ":" + entry.password).getBytes(StandardCharsets.UTF_8));
				request.append("Proxy-Authorization: Basic ").append(token).append("\r\n");
			}
			request.append("\r\n");
			out.write(request.toString().getBytes(StandardCharsets.US_ASCII));
			out.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			String statusLine = reader.readLine();
			// Any status line containing " 2" counts as success, for example "HTTP/1.1 200
			// Connection established".
			if (statusLine == null || !statusLine.contains(" 2")) {
				throw new IOException("HTTP CONNECT rejected");
			}
			String line;
			// Response headers are read and discarded up to the blank line that ends them.
			while ((line = reader.readLine()) != null && !line.isEmpty()) {
			}
			return socket;
		} catch (IOException | RuntimeException exception) {
			closeSilently(socket);
			throw exception;
		}
	}

	private static String queryExitIp(ProxyEntry entry) throws IOException {
		// A tunnel separate from the latency test carries a plain HTTP request to the address echo
		// service; Connection: close makes the server end the body by closing.
		try (Socket socket = openTunnel(entry, EXIT_IP_HOST, EXIT_IP_PORT)) {
			OutputStream out = socket.getOutputStream();
			String request = "GET / HTTP/1.1\r\n"
					+ "Host: " + EXIT_IP_HOST + "\r\n"
					+ "User-Agent: vproxymanager\r\n"
					+ "Accept: text/plain\r\n"
					+ "Connection: close\r\n"
					+ "\r\n";
			out.write(request.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			String statusLine = reader.readLine();
			// Accepts lines such as "HTTP/1.1 200 OK" or "HTTP/2 204"; unlike the CONNECT check,
			// the 2xx code must sit in the status position.
			if (statusLine == null || !statusLine.matches("HTTP/\\d(?:\\.\\d)? 2\\d\\d(?: .*)?")) {
				throw new IOException("Exit IP lookup rejected");
			}
			String line;
			while ((line = reader.readLine()) != null && !line.isEmpty()) {
			}
			StringBuilder body = new StringBuilder();
			// Body lines are trimmed and joined; the loop stops once more than 1024 chars are
			// collected, which then fails below.
			while ((line = reader.readLine()) != null && body.length() <= MAX_EXIT_RESPONSE_CHARS) {
				body.append(line.trim());
			}
			if (body.length() > MAX_EXIT_RESPONSE_CHARS) {
				throw new IOException("Exit IP response too large");
			}
			return validatePublicIp(body.toString());
		}
	}

	private static String validatePublicIp(String value) throws IOException {
		String candidate = value == null ? "" : value.trim();
		// The character filter rejects HTML or text error pages before the value reaches
		// getByName.
		if (candidate.isEmpty() || !candidate.matches("[0-9A-Fa-f:.]+")) {
			throw new IOException("Exit IP response invalid");
		}
		InetAddress address = InetAddress.getByName(candidate);
		// Wildcard, loopback, link-local, site-local and multicast addresses cannot be a public
		// exit address and are rejected.
		if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
				|| address.isSiteLocalAddress() || address.isMulticastAddress()) {
			throw new IOException("Exit IP is not public");
		}
		// Returns the address in the textual form InetAddress produces rather than the raw body
		// text.
		return address.getHostAddress();
	}

	private static long measureMinecraftPingOrFallback(Socket socket, String host, int port, long fallback) {
		try {
			OutputStream output = socket.getOutputStream();
			InputStream input = socket.getInputStream();
			ByteArrayOutputStream handshake = new ByteArrayOutputStream();
			// The handshake carries id 0, a protocol number, the host as a length-prefixed UTF-8
			// string, the port big-endian and next state 1, and is followed by an empty status
			// request with id 0.
			writeVarInt(handshake, 0x00);
			writeVarInt(handshake, 767);
			byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
			writeVarInt(handshake, hostBytes.length);
			handshake.write(hostBytes);
			handshake.write((port >>> 8) & 0xFF);
			handshake.write(port & 0xFF);
			writeVarInt(handshake, 1);
			writePacket(output, handshake.toByteArray());
			writePacket(output, new byte[] { 0x00 });
			output.flush();

			int responseLength = readVarInt(input);
			// The status reply's length, packet id and JSON length are checked against a 1 MiB cap
			// and against each other; the JSON is read only to reach the end of the packet.
			if (responseLength < 1 || responseLength > 1_048_576 || readVarInt(input) != 0x00) {
				return fallback;
			}
			int jsonLength = readVarInt(input);
			if (jsonLength < 0 || jsonLength > responseLength || input.readNBytes(jsonLength).length != jsonLength) {
				return fallback;
			}

			// The ping payload is an 8-byte big-endian value; the echoed bytes are read but not
			// compared.
			long payload = System.nanoTime();
			ByteArrayOutputStream ping = new ByteArrayOutputStream();
			writeVarInt(ping, 0x01);
			for (int shift = 56; shift >= 0; shift -= 8) {
				ping.write((byte) (payload >>> shift));
			}
			// Timing covers only the ping round trip, not the status exchange.
			long started = System.nanoTime();
			writePacket(output, ping.toByteArray());
			output.flush();
			// A pong has length 9: one id byte plus the 8-byte payload.
			if (readVarInt(input) != 9 || readVarInt(input) != 0x01 || input.readNBytes(8).length != 8) {
				return fallback;
			}
			return elapsedMillis(started);
		} catch (IOException | RuntimeException ignored) {
			// Any protocol mismatch or error keeps the tunnel-setup time instead of failing the
			// test.
			return fallback;
		}
	}

	private static void writePacket(OutputStream output, byte[] body) throws IOException {
		writeVarInt(output, body.length);
		output.write(body);
	}

	/**
	 * Little-endian base-128 with seven bits per byte and the high bit set while more bytes
	 * follow; for example, 300 writes 0xAC, 0x02. The unsigned shift makes negative values end
	 * after five bytes.
	 */
	private static void writeVarInt(OutputStream output, int value) throws IOException {
		do {
			int current = value & 0x7F;
			value >>>= 7;
			if (value != 0) {
				current |= 0x80;
			}
			output.write(current);
		} while (value != 0);
	}

	private static int readVarInt(InputStream input) throws IOException {
		int result = 0;
		// Stops after five bytes (positions 0 to 28), the most a 32-bit value needs; a fifth byte
		// that still has its continuation bit set is rejected.
		for (int position = 0; position < 35; position += 7) {
			int current = input.read();
			if (current < 0) {
				throw new IOException("Minecraft response truncated");
			}
			result |= (current & 0x7F) << position;
			if ((current & 0x80) == 0) {
				return result;
			}
		}
		throw new IOException("Minecraft response invalid");
	}

	private static long elapsedMillis(long startedNanos) {
		// Rounded to the nearest millisecond (1.6 ms gives 2) and clamped at zero.
		return Math.max(0L, Math.round((System.nanoTime() - startedNanos) / 1_000_000.0));
	}

	/**
	 * Lets the failure paths rethrow the original exception rather than one raised by close.
	 */
	private static void closeSilently(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
