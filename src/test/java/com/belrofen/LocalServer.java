package com.belrofen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HTTP server on 127.0.0.1 for the tests and the example: it keeps each request as
 * "METHOD uri body" and answers with the status and body it is given. As the game's server it is
 * reached through the JVM's http.proxyHost and http.proxyPort.
 */
public final class LocalServer implements HttpHandler {
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public volatile int status = 200;
	public volatile byte[] body = new byte[0];
	private final HttpServer server;

	public LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public void answer(int status, String body) {
		this.status = status;
		this.body = body.getBytes();
	}

	/** The last request, as "METHOD uri body". */
	public String lastRequest() {
		return requests.get(requests.size() - 1);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Sends the plugin's requests for the game's server (services.example) here. */
	public void serveGameServer() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) received.write(buffer, 0, n);
		byte[] answer = body;
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + received);
	}
}
