// Stand-in for the app store's details page, which can't be reached here: a small HTTP server on
// 127.0.0.1 whose page shows the version it was started with as the app's current version.
// Start it with: java stubs/StorePage.java 2.0 8080
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StorePage {
    public static final String PATH = "/store/apps/details";

    /** Serves the page on the given port (0 picks a free one). */
    public static HttpServer start(String version, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            byte[] page = ("<html><body><h1>SmartRinger</h1><div><div>Current Version</div><span><div><span>"
                    + version + "</span></div></span></div></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
        return server;
    }

    /** The address to give the app in the system property smartringer.store.url. */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH + "?id=cn.com.sydator.smartringernew";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? args[0] : "1.0", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("store page at " + url(server));
    }
}
