/*
 * Binds every path on port 80 and answers each request with status 200 and the body given to the
 * constructor. The path and query of each request are kept in requests, and close stops the server
 * without waiting.
 */
package com.telnetra.ciubus;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers for bus-tracker.example, which the tests' hosts file points at this machine: it records
 * each request and answers the body it is given.
 */
public final class LocalServer implements Closeable {
    /**
     * It is a copy-on-write list because the server's handler thread adds entries while the test
     * thread reads them.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer(String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
