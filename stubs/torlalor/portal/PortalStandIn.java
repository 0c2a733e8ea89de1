// Stand-in for the vendor's licensing and race portal (outside code): a loopback HTTP server that refuses every call.
package torlalor.portal;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Every POST under /api/ answers {"ok":false,"error":code,"message":text} with status 403;
 * GET /login, /store and /help answer a plain page. Start: {@code PortalStandIn [port]}.
 */
public final class PortalStandIn {

    public static final int DEFAULT_PORT = 8765;

    private PortalStandIn() {}

    /** Starts the stand-in on 127.0.0.1; port 0 picks a free port (see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", ex -> {
            ex.getRequestBody().readAllBytes();
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "text/plain", "POST only");
                return;
            }
            String path = ex.getRequestURI().getPath();
            String area = path.startsWith("/api/license/") ? "license"
                    : path.startsWith("/api/trial/") ? "trial"
                    : path.startsWith("/api/races/") ? "race"
                    : path.startsWith("/api/update/") ? "update" : "unknown";
            reply(ex, 403, "application/json", "{\"ok\":false,\"error\":\"" + area + "_refused\","
                    + "\"message\":\"The portal stand-in refuses every " + area + " request ("
                    + path.replace("\"", "") + ").\"}");
        });
        for (String page : new String[] { "/login", "/store", "/help" }) {
            server.createContext(page, ex -> reply(ex, 200, "text/html; charset=utf-8",
                    "<html><body><h1>Portal stand-in</h1><p>" + page.substring(1)
                    + ": this is a local stand-in for the vendor portal. There is nothing to sign in to "
                    + "or buy here.</p></body></html>"));
        }
        server.start();
        return server;
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Portal stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }
}
