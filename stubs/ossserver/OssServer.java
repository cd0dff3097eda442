/*
 * Stand-in for the OSS service (it cannot be reached here; the upload client is the real one).
 * A small HTTP server on this machine: it keeps the body of each PUT under the request's path and
 * serves it back on GET, 404 when there is none. Run it with its port, then pass
 * "http://localhost:PORT" to OssUploader.setOssParams as the endpoint.
 */
package ossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OssServer {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    public OssServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        int status = 200;
        // No signature is checked here, while OSS refuses unsigned or badly signed requests with
        // 403.
        if ("PUT".equals(exchange.getRequestMethod())) {
            objects.put(path, exchange.getRequestBody().readAllBytes());
        } else if ("GET".equals(exchange.getRequestMethod())) {
            body = objects.get(path);
            status = body == null ? 404 : 200;
        } else {
            status = 405;
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        OssServer server = new OssServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("OSS stand-in on http://localhost:" + server.getPort());
    }
}
