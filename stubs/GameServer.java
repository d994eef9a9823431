/*
 * Stand-in for the game's server: its web service and its CDN. The real ones
 * are not rebuilt here; this plain one lets the launcher's code run against
 * this machine.
 *   POST /tools/api/server-service/get-server-game  (form body spid=...)
 *        -> {"data":{"cdn":"<base>/clientFormal/","server_url":"<base>/server/<spid>"}}
 *   GET  /clientFormal/<path>  -> that file of the CDN folder, 404 when missing
 * Run: java stubs/GameServer.java [cdnFolder (default stubs/cdn)] [port (default 8080)]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GameServer {

    public static final String SERVICE = "/tools/api/server-service/get-server-game";
    public static final String CDN = "/clientFormal/";

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port), serving the CDN from cdnDir. */
    public static HttpServer start(int port, Path cdnDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = baseUrl(server);
        Path root = cdnDir.toAbsolutePath().normalize();
        server.createContext(SERVICE, exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod()) || !form.startsWith("spid=")) {
                send(exchange, 400, new byte[0]);
                return;
            }
            String spid = URLDecoder.decode(form.substring("spid=".length()), StandardCharsets.UTF_8);
            String json = "{\"data\":{\"cdn\":\"" + base + CDN + "\",\"server_url\":\"" + base + "/server/" + spid + "\"}}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(CDN, exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(CDN.length())).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                Paths.get(args.length > 0 ? args[0] : "stubs/cdn"));
        System.out.println("Game server stand-in: " + baseUrl(server) + SERVICE);
    }
}
