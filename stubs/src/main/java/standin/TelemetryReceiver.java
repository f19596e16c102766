/*
 * Stands in for the usage-report endpoint: the maker's server, which cannot be had here. It is a
 * small HTTP receiver on loopback that takes a POST on any path, answers 204 and prints the body
 * it got on one line as "[receiver] <path> <body>". Start the plugin's server with
 * -Dmobpocalypse.telemetryUrl=http://127.0.0.1:<port>/<path> to have the reports sent here.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A loopback HTTP receiver that prints every report posted to it. */
public final class TelemetryReceiver {

    /** The port when none is given. */
    public static final int DEFAULT_PORT = 8765;

    private TelemetryReceiver() {
    }

    /** java standin.TelemetryReceiver [port] */
    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0].trim());
            } catch (NumberFormatException e) {
                System.err.println("[receiver] not a port: " + args[0]);
                System.exit(2);
            }
        }
        HttpServer server = start(port, System.out::println);
        System.out.println("[receiver] listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the receiver on 127.0.0.1 and returns it running; port 0 takes a free one, which
     * getAddress().getPort() then tells. Each POST body goes to out as one line. Stop it with
     * stop(0).
     */
    public static HttpServer start(int port, Consumer<String> out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The root context answers every path.
        server.createContext("/", exchange -> answer(exchange, out));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Consumer<String> out) throws IOException {
        try (exchange) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                // Only reports are taken; anything else is told which method is.
                exchange.getResponseHeaders().set("Allow", "POST");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // Line breaks are flattened so that one report is one line.
            String text = new String(body, StandardCharsets.UTF_8).replace("\r", " ").replace("\n", " ");
            out.accept("[receiver] " + exchange.getRequestURI().getPath() + " " + text);
            exchange.sendResponseHeaders(204, -1);
        }
    }
}
