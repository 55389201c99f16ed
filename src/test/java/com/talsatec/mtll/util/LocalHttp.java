/*
 * Serves the HTTP helper tests from the JDK's built-in HttpServer: the constructor binds and
 * starts it, url builds addresses against the bound port, handle records each request and answers
 * it, and stop shuts it down, which callers do in a finally block. The last* fields are written on
 * the server's handler thread and read by the test thread, so they are volatile.
 */
package com.talsatec.mtll.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A small HTTP server on a free local port for the helpers' tests: "/ok/..." answers body, others 404. */
public class LocalHttp implements HttpHandler {

    public final HttpServer server;
    public final byte[] body;
    public volatile String lastQuery;
    public volatile String lastBody;
    public volatile String lastMethod;

    public LocalHttp(byte[] body) throws IOException {
        this.body = body;
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        // The port is only known after binding, so every address must come from this method.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void handle(HttpExchange exchange) throws IOException {
        lastMethod = exchange.getRequestMethod();
        lastQuery = exchange.getRequestURI().getRawQuery();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // The body is drained fully before answering so lastBody holds the whole form.
        while ((n = in.read(buffer)) != -1)
            request.write(buffer, 0, n);
        lastBody = request.toString("UTF-8");
        boolean ok = exchange.getRequestURI().getPath().startsWith("/ok/");
        // A length of -1 sends no body, so a 404 carries only headers; the stream is still closed
        // to end the exchange.
        exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
        OutputStream out = exchange.getResponseBody();
        if (ok)
            out.write(body);
        out.close();
    }

    public void stop() {
        server.stop(0);
    }
}
