/*
 * Stand-in for the ip-api.com server, which can't be reached here: an HTTP server on 127.0.0.1
 * that answers GET /json with the caller's public-address info, as far as this machine knows it.
 * Whoever starts it points http.proxyHost and http.proxyPort at its address.
 */
package com.ipapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IpApiServer {

	/** Starts the server on a free port; getAddress() tells which. */
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/json", exchange -> {
			String query = exchange.getRemoteAddress().getAddress().getHostAddress();
			// Only status and query are sent; ip-api.com's answer also carries fields such as
			// country and city.
			byte[] body = ("{\"status\":\"success\",\"query\":\"" + query + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
