package com.taltetor.kumpulansholawatterbaik2017;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1, at the port the track arrays name, for the app's URL entries. */
public final class TestServer implements AutoCloseable {
    public static final String BASE = "http://127.0.0.1:8917";
    private final HttpServer server;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8917), 0);
        server.start();
    }

    /** Answers GETs of path with the body and content type; handler runs first when given. */
    public TestServer serve(String path, String contentType, byte[] body, Runnable before) {
        server.createContext(path, (HttpExchange exchange) -> {
            if (before != null) before.run();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
