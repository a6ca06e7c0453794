// Stand-in for the plug-in maker's update server (the address UpdateChecker calls): an HTTP server on a free local
// port that answers every GET with its own latest-version data as JSON ({"version": …, "updateRequired": …}).
// The data starts as -Dstandin.update.latest (default 1.19.0) and outlasts a restart of the console server.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class UpdateServer {

    private static volatile String latestVersion = System.getProperty("standin.update.latest", "1.19.0");
    private static volatile boolean updateRequired;

    private final HttpServer server;

    private UpdateServer(HttpServer server) {
        this.server = server;
    }

    public static UpdateServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            JsonObject latest = new JsonObject();
            latest.addProperty("version", latestVersion);
            latest.addProperty("updateRequired", updateRequired);
            byte[] body = latest.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new UpdateServer(server);
    }

    // The latest version it serves from now on.
    public static void setLatest(String version, boolean required) {
        latestVersion = version;
        updateRequired = required;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Plugins/EssentialsPlus/version.php";
    }

    public void stop() {
        server.stop(0);
    }
}
