/*
 * Builds the HTTP server that serve starts: the JDK's HttpServer on the given port with one
 * context, /mcp, whose exchanges McpStreamable.handle answers. The caller starts it.
 */
package com.gardavio.integration.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** The host's HTTP routes. */
public final class HttpRoutes {
  private HttpRoutes() {}

  public static HttpServer create(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/mcp", McpStreamable::handle);
    return server;
  }
}
