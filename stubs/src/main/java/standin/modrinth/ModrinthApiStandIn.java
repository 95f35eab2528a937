// Stand-in for the Modrinth API (api.modrinth.com/v2): serves one project and its versions from a JSON
// file on 127.0.0.1, re-read on every request. Usage: <port> <data.json>
package standin.modrinth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ModrinthApiStandIn {
    private ModrinthApiStandIn() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Modrinth API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
    }

    /** Starts serving on 127.0.0.1 (port 0 picks a free one); stop it with server.stop(0). */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, data);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path data) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // "/v2/project/{slug}" splits into "", "v2", "project", slug (, "version").
        if (exchange.getRequestMethod().equals("GET") && parts.length >= 4 && parts.length <= 5
                && parts[1].equals("v2") && parts[2].equals("project")
                && (parts.length == 4 || parts[4].equals("version"))) {
            JsonObject file;
            try {
                file = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
            } catch (RuntimeException | IOException exception) {
                send(exchange, 500, error("bad_data", String.valueOf(exception.getMessage())));
                return;
            }
            JsonObject project = file.getAsJsonObject("project");
            if (matches(project, "slug", parts[3]) || matches(project, "id", parts[3])) {
                // Query parameters such as loaders and game_versions are ignored here and every
                // version is returned, unlike the real API, which filters by them.
                JsonElement body = parts.length == 4 ? project : file.get("versions");
                send(exchange, 200, body.toString());
                return;
            }
        }
        send(exchange, 404, error("not_found", "the requested route does not exist"));
    }

    private static String error(String code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        error.addProperty("description", description);
        return error.toString();
    }

    private static boolean matches(JsonObject project, String field, String value) {
        return project != null && project.has(field) && project.get(field).getAsString().equals(value);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
