/*
 * Stand-in for the deploy endpoint of a Ralsalor server, for the application deployer task.
 * POST /deploy?name=<file name> stores the body as that file in the folder given at start.
 * Start: DeployServer <port> <folder>
 */
package com.ralsalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DeployServer {

	public static HttpServer start(int port, File folder) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/deploy", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			if (!"POST".equals(exchange.getRequestMethod()) || query == null || !query.startsWith("name=")) {
				answer(exchange, 400, "POST /deploy?name=<file name> expected");
				return;
			}
			File file = new File(folder, new File(URLDecoder.decode(query.substring(5), "UTF-8")).getName());
			Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("Stored " + file);
			answer(exchange, 200, "Deployed " + file.getName());
		});
		server.start();
		return server;
	}

	public static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Deploy stand-in listening on http://localhost:" + args[0] + ", storing in " + args[1]);
	}
}
