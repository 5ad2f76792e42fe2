package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the update server that MainActivity asks for the latest version: on this machine,
 * it answers every request with the JSON {"versionShort": VERSION}.
 *
 * Run: java -cp target/classes standin.UpdateServerStandIn PORT VERSION
 */
public class UpdateServerStandIn {

    private final HttpServer server;

    public UpdateServerStandIn(int port, String version) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("update server: " + exchange.getRequestURI());
            byte[] body = ("{\"versionShort\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new UpdateServerStandIn(Integer.parseInt(args[0]), args[1]);
    }
}
