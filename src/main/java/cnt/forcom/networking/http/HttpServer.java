/*
 * Wraps the JDK HTTP server with a port check, a backlog of 50 and a fixed pool of 50 threads that
 * runs the handlers. Contexts are added through createContext, and then start is called.
 */
package cnt.forcom.networking.http;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class HttpServer {

    private int port;
    private com.sun.net.httpserver.HttpServer server;

    public HttpServer(int port) throws IOException {
        // Ports 1 to 65534 are used as given; anything else, including 0 and 65535, falls back to
        // 8080.
        if (port > 0 && port < 65535)
            this.port = port;
        else
            this.port = 8080;

        server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(this.port), 50);
        server.setExecutor(Executors.newFixedThreadPool(50));
    }

    public HttpContext createContext(String string, HttpHandler hh) {
        if (server != null)
            return server.createContext(string, hh);
        else
            return null;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // Waits up to one second for running exchanges before stopping.
        server.stop(1);
    }
}
